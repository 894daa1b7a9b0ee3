package com.velnodor.suregna.framework.base;

/**
 * Presenter side of a screen: the screen attaches itself as mView when created and detaches when
 * destroyed.
 */
public abstract class BasePresenter<V extends IView> {
    protected V mView;

    public void attachView(V view) {
        mView = view;
    }

    public void detachView() {
        mView = null;
    }
}
