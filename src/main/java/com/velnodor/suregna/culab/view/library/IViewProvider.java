package com.velnodor.suregna.culab.view.library;

import android.view.View;

/**
 * Supplies the item layout for data of type T; onBindView fills it, and updateView restyles it
 * when selection changes.
 */
public interface IViewProvider<T> {

    /**
     * 获取子项View布局资源ID
     *
     * @return 子项View布局资源ID
     */
    int resLayout();

    /**
     * 绑定这个子项对应的数据源
     *
     * @param view 子项对应的View
     * @param data 子项对应的Data
     */
    void onBindView(View view, T data);

    /**
     * 更新View, 包括Text, TextColor, TextFont, Transparency
     *
     * @param view    当前View
     * @param selected 当前View是否一个处于被选中状态的View
     */
    void updateView(View view, boolean selected);
}
