package com.velnodor.suregna.framework.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velnodor.suregna.controler.BaseActivity;

/**
 * Base of the framework screens: sets the layout from layoutId(), attaches the presenter from
 * createPresenter() (which may be null), then calls initView().
 */
public abstract class BaseNewActivity<P extends BasePresenter> extends BaseActivity implements IView {
    protected P mPresenter;

    protected abstract int layoutId();

    protected abstract void initView();

    protected abstract P createPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        mPresenter = createPresenter();
        if (mPresenter != null) {
            mPresenter.attachView(this);
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }

    @Override
    public Context self() {
        return this;
    }

    /** Puts fragment into the container in place of what it holds. */
    public void replaceFragment(int containerId, Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commit();
    }
}
