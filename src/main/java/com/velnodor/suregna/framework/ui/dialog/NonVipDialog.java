/*
 * Offers a non-member several ways forward in a dialog that the back key cannot close. Every
 * button routes to onClick, which dismisses the dialog first. The shop and 99 buttons both open
 * the customer service screen through UnicornUtil, the device button opens the VIP activation
 * screen through VipUtil, and the close button only dismisses.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velnodor.suregna.R;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.VipUtil;

public class NonVipDialog extends Dialog implements View.OnClickListener {

    private ImageButton btnClose;
    private Button btnShop;
    private Button btnDevice;
    private Button btn99;

    public NonVipDialog(Context context) {
        super(context);

        setContentView(R.layout.dialog_non_vip_2_6_8);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        btnClose = findViewById(R.id.btnClose);
        // The btnShop field is bound to the view with id btnDeviceNone, so the layout id and the
        // field name differ.
        btnShop = findViewById(R.id.btnDeviceNone);
        btnDevice = findViewById(R.id.btnDevice);
        btn99 = findViewById(R.id.btn99);

        btnClose.setOnClickListener(this);
        btnShop.setOnClickListener(this);
        btnDevice.setOnClickListener(this);
        btn99.setOnClickListener(this);

        setCancelable(false);


    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v == btnShop) {
            gotoQiYu();

        } else if (v == btn99) {
            gotoQiYu();
        } else if (v == btnDevice) {
            VipUtil.gotoVipActiveActivity(getContext());
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    void showToast(){
        Toast.makeText(getContext(), "购买会员请联系客服 ", Toast.LENGTH_LONG)
                .show();
    }

    void gotoQiYu(){
        UnicornUtil.gotoUnicornActivity(getContext());
    }
}
