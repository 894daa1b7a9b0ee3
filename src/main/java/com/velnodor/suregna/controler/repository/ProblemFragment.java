package com.velnodor.suregna.controler.repository;

import androidx.fragment.app.Fragment;

/**
 * Help center tab: 常见问题.
 */
public class ProblemFragment extends Fragment {
}
