/*
 * Base activity for screens with no presenter; createPresenter returns null.
 */
package com.velnodor.suregna.framework.base;

public abstract class BaseNewVcActivity extends BaseNewActivity{
    @Override
    protected BasePresenter createPresenter() {
        return null;
    }
}
