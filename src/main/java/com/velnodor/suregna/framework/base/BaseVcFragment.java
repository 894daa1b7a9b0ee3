/*
 * Base fragment for screens with no presenter; createPresenter returns null.
 */
package com.velnodor.suregna.framework.base;

public abstract class BaseVcFragment extends BaseFragment {
    @Override
    protected BasePresenter createPresenter() {
        return null;
    }
}
