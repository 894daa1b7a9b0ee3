package com.velnodor.suregna.framework.wigdet;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the floating customer-service button in QiYuView.
 */
public class QMUIRadiusImageView2 extends AppCompatImageView {
    public QMUIRadiusImageView2(Context context) {
        super(context);
    }
}
