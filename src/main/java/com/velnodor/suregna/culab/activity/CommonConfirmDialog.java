/*
 * A dialog with a title, a message and one confirm button that only becomes usable after a delay.
 * show() schedules a message on the Handler for timeout seconds later, and only then does
 * buttonInit give the button its background and click handler. A click dismisses the dialog and
 * then calls the listener supplied by the caller. The nested Builder collects text and background
 * resources and applies them in build, and its shared static instance keeps values from earlier
 * calls until they are overwritten.
 */
package com.velnodor.suregna.culab.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class CommonConfirmDialog extends Dialog implements View.OnClickListener {
	private TextView textTitle;
	private TextView textMsg;
	private Button button;
	private RelativeLayout layout;

	private View.OnClickListener onClickListener;
	private int timeout;

	private int textConfirmColor;

	public CommonConfirmDialog(Context context, int timeout) {
		super(context);
		this.timeout = timeout;

		setContentView(R.layout.dialog_common_confirm);
		textTitle = (TextView) findViewById(R.id.textTitle);
		textMsg = (TextView) findViewById(R.id.textMsg);
		button = (Button) findViewById(R.id.btnYes);
		layout = (RelativeLayout) findViewById(R.id.layoutDialog);
		// Touching outside cannot close the dialog, so it stays up at least until the button is
		// enabled.
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void show() {
		super.show();
		// The delay is in milliseconds, so a timeout of 3 waits 3000 ms; the message is sent on
		// every show, so showing the dialog again reschedules the enable step.
		handler.sendEmptyMessageDelayed(0, timeout * 1000);
	}

	/**
	 * Created with no Looper argument, so it runs on the thread that created the dialog, normally
	 * the UI thread, where buttonInit may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			buttonInit();
		}
	};

	private void buttonInit() {
		if (Build.VERSION.SDK_INT >= 21) {
			// A value of 0 means no custom background was set, so the default drawable is used; a
			// background set after show but before the timeout is still picked up here.
			if (textConfirmColor > 0) {
				button.setBackground(getContext().getDrawable(textConfirmColor));
			} else {
				button.setBackground(getContext().getDrawable(R.drawable.button_starttest_con));
			}
		} else {
			if (textConfirmColor > 0) {
				button.setBackgroundResource(textConfirmColor);
			} else {
				button.setBackgroundResource(R.drawable.button_starttest_con);
			}
		}

		// Until this runs the button has no click handler from this class, so tapping it before
		// the timeout does nothing here.
		button.setOnClickListener(this);
	}

	public void setDialogBackground(int resid) {
		if (Build.VERSION.SDK_INT >= 21) {
			layout.setBackground(getContext().getDrawable(resid));
		} else {
			layout.setBackgroundResource(resid);
		}
	}

	public void setTextTitle(CharSequence text) {
		this.textTitle.setText(text);
	}

	public void setTextMsg(CharSequence text) {
		this.textMsg.setText(text);
	}

	public void setButtonText(CharSequence text) {
		this.button.setText(text);
	}

	public void setButtonBackground(int res) {
		// Only stored here; it takes effect when buttonInit runs after the delay.
		this.textConfirmColor = res;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public void onClick(View v) {
		// Dismisses before calling back, so the listener runs with the dialog already closed.
		dismiss();
		if (onClickListener != null) onClickListener.onClick(v);
	}

	/**
	 * One Builder shared by all callers, and its fields are never reset between builds, so a
	 * background set once carries over to later dialogs.
	 */
	public static Builder builder = new Builder();

	public static class Builder {
		private CharSequence title;
		private CharSequence msg;
		private CharSequence confirmText;
		private int confirmTextColor;

		private int background;


		public Builder asConfirm(CharSequence title, CharSequence msg, CharSequence confirmText) {
			this.title = title;
			this.confirmText = confirmText;
			this.msg = msg;
			return this;
		}

		public Builder setBackground(int res) {
			this.background = res;
			return this;
		}

		public Builder setButtonBackground(int colors) {
			this.confirmTextColor = colors;
			return this;
		}

		public CommonConfirmDialog build(Context context, int timeout, View.OnClickListener onClickListener) {
			CommonConfirmDialog dialog = new CommonConfirmDialog(context, timeout);
			dialog.setTextTitle(title);
			dialog.setTextMsg(msg);
			dialog.setButtonText(confirmText);
			dialog.setOnClickListener(onClickListener);

			// 0 means unset, so build leaves the default button background in place.
			if (confirmTextColor > 0) {
				dialog.setButtonBackground(confirmTextColor);
			}

			if (background > 0) {
				dialog.setDialogBackground(background);
			}

			return dialog;
		}

	}
}
