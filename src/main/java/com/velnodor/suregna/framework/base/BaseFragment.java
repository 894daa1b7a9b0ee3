/*
 * Fragment base that inflates the subclass layout without attaching it to the container, makes and
 * attaches a presenter, then hands the view to initView; the presenter is detached again when the
 * view is destroyed.
 */
package com.velnodor.suregna.framework.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the framework fragments: inflates layoutId(), attaches the presenter from
 * createPresenter() (which may be null), then calls initView() with the new view.
 */
public abstract class BaseFragment extends Fragment implements IFragmentView {
    protected BasePresenter mPresenter;

    protected abstract int layoutId();

    protected abstract void initView(View view);

    protected abstract BasePresenter createPresenter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId(), container, false);
        // A fresh presenter is made each time the view is created, so a fragment whose view is
        // rebuilt gets a new one.
        mPresenter = createPresenter();
        if (mPresenter != null) {
            mPresenter.attachView(this);
        }
        // initView runs after attachView, so it can already call into mPresenter when there is
        // one.
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }

    @Override
    public Context self() {
        // Returns the host activity, which is null while the fragment is not attached.
        return getActivity();
    }

    @Override
    public Fragment myself() {
        return this;
    }
}
