package com.velnodor.suregna.culab.view.library;

import android.view.View;

/**
 * What a picker view asks of its host: highlight offset, divider colour, visible rows, and
 * restyling of an item when its selection changes.
 */
public interface IPickerViewOperation {

    /**
     * 获取高亮条目的偏移量
     *
     * @return 偏移量
     */
    int getSelectedItemOffset();

    /**
     * 获取线条颜色
     *
     * @return 线条颜色
     */
    int getLineColor();

    /**
     * 获取显示的条目数目
     *
     * @return 显示的条目数目
     */
    int getVisibleItemNumber();

    /**
     * 更新View, 包括Text, TextColor, TextFont, Transparency
     *
     * @param view    当前View
     * @param isSelected 当前View是否一个处于被选中状态的View
     */
    void updateView(View view, boolean isSelected);

}
