package com.velnodor.suregna.controler.repository;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Help center page; its host activity implements the interaction callback.
 */
public class HelpCenterNewFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
