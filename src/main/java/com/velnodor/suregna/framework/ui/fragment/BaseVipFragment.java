/*
 * A base for fragments hosted by WeChatOAuthActivity. It holds the host only from onAttach to
 * onDetach, wires the return button to the host's back handling, and opens the customer service
 * screen through UnicornUtil.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.framework.base.BaseVcFragment;
import com.velnodor.suregna.framework.ui.activity.WeChatOAuthActivity;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;

public abstract class BaseVipFragment extends BaseVcFragment{
    protected WeChatOAuthActivity activity;
    private ImageView btnReturn;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity.
        activity = (WeChatOAuthActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The return button and gotoQiYu use this field, so they only work while the fragment is
        // attached.
        activity = null;
    }

    @Override
    protected void initView(View cView) {
        btnReturn = cView.findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    void gotoQiYu(){
        UnicornUtil.gotoUnicornActivity(activity);
    }



}
