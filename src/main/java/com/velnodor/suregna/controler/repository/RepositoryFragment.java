package com.velnodor.suregna.controler.repository;

import androidx.fragment.app.Fragment;

/**
 * Help center tab: 知识库.
 */
public class RepositoryFragment extends Fragment {
}
