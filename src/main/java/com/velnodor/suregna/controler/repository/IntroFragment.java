package com.velnodor.suregna.controler.repository;

import androidx.fragment.app.Fragment;

/**
 * Help center tab: 产品介绍.
 */
public class IntroFragment extends Fragment {
}
