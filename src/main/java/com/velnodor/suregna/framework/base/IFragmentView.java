/*
 * View contract for fragments that adds a way to return the fragment itself.
 */
package com.velnodor.suregna.framework.base;

import androidx.fragment.app.Fragment;

public interface IFragmentView extends IView{
    Fragment myself();
}
