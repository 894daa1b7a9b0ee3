/*
 * Builds a translucent, title-less alert dialog from values fixed at construction. The constructor
 * only stores them, and onCreate inflates the layout, fills in the texts and decides which parts
 * are shown. A null title or a null button label hides that part. A button that has a label but no
 * listener is wired to cancel the dialog. The isCancel flag controls both back-key cancelling and
 * cancelling by a touch outside the dialog.
 */
package com.velnodor.suregna.controler.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodor.suregna.R;

/**
 * 自定义对话框
 */
public class CustomDialog extends Dialog implements DialogInterface {

	/**
	 * Used only to load the rotation animation in onCreate.
	 */
	private Context context;
	private boolean isShowImage;// 是否显示动画界面
	private boolean isCancel;// 是否可以取消 dialog显示
	private String title;// dialog标题
	private String message;// dialog显示内容
	private String negativeButtonMsg;// 取消按钮名字
	private String positiveButtonMsg;// 确定按钮名字

	private View.OnClickListener negativeButtonOnClickListender;// 取消按钮点击后事件
	private View.OnClickListener positiveButtonOnClickListender;// 确定按钮点击后事件

	public CustomDialog(Context context, boolean isShowImage,
			boolean isCancel, String title, String message,
			String negativeButtonMsg,
			View.OnClickListener negativeButtonOnClickListender,
			String positiveButtonMsg,
			View.OnClickListener positiveButtonOnClickListender) {
		super(context, R.style.Translucent_NoTitle);
		this.context = context;
		this.isShowImage = isShowImage;
		this.isCancel = isCancel;
		this.title = title;
		this.message = message;
		this.negativeButtonMsg = negativeButtonMsg;
		this.negativeButtonOnClickListender = negativeButtonOnClickListender;
		this.positiveButtonMsg = positiveButtonMsg;
		this.positiveButtonOnClickListender = positiveButtonOnClickListender;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setCancelable(isCancel);// 是否可以取消显示
		this.setCanceledOnTouchOutside(isCancel);// 点击dialog以外地方，是否取消dialog
		Window window = this.getWindow();
		// The content is set on the dialog's window, so every findViewById below relies on this
		// layout having been set first.
		window.setContentView(R.layout.activity_custom_dialog);
		ImageView iv = (ImageView) window.findViewById(R.id.dialog_iv);
		TextView titleView = (TextView) window.findViewById(R.id.dialog_title);
		TextView messageView = (TextView) window.findViewById(R.id.dialog_msg);
		Button positiveButton = (Button) window.findViewById(R.id.OK_Button);
		Button negativeButton = (Button) window.findViewById(R.id.other_Button);
		// These first assignments are replaced further down for any button that has a label, so a
		// null listener here matters only for a hidden button.
		positiveButton.setOnClickListener(positiveButtonOnClickListender);
		negativeButton.setOnClickListener(negativeButtonOnClickListender);
		// 加载动画
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.dialog_rotate);
		// The rotation starts before the visibility check, so it runs whatever isShowImage is.
		iv.startAnimation(animation);

		// 初始化显示内容
		titleView.setText(title);
		messageView.setText(message);
		positiveButton.setText(positiveButtonMsg);
		negativeButton.setText(negativeButtonMsg);

		// 是否显示图片
		if (!isShowImage) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
		}

		// 是否显示标题
		if (title == null) {
			// Only null hides the title; an empty string keeps the title row visible.
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}

		// 取消按钮
		if (negativeButtonMsg != null) {// 如果设置按钮的文字
			negativeButton.setVisibility(View.VISIBLE);
			// Example: a label "OK" with a null listener gives a button that simply cancels the
			// dialog.
			if (negativeButtonOnClickListender != null) {// 监听有值，点击取消
				negativeButton
						.setOnClickListener(negativeButtonOnClickListender);
			} else {// 没有值，直接取消dialog
				setCancelThisButtonClick(negativeButton);
			}
		} else {
			// A null label removes the button from the layout, so no listener on it can be
			// reached.
			negativeButton.setVisibility(View.GONE);
		}

		// 确定按钮
		if (positiveButtonMsg != null) {// 如果设置按钮的文字
			positiveButton.setVisibility(View.VISIBLE);
			if (positiveButtonOnClickListender != null) {// 监听有值，点击确定
				positiveButton
						.setOnClickListener(positiveButtonOnClickListender);
			} else {// 没有值，直接取消dialog
				setCancelThisButtonClick(positiveButton);
			}
		} else {
			positiveButton.setVisibility(View.GONE);
		}

	}

	/**
	 * button点击取消dialog
	 */
	private void setCancelThisButtonClick(Button button) {
		// cancel() also fires any cancel listener registered on the dialog before dismissing it.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

}
