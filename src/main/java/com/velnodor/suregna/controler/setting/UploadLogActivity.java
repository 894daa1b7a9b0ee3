/*
 * Error-report screen that zips the app's logs and uploads them when the user taps the report
 * area. onCreate creates one ApiRest client and one callback, both reused for every upload. Each
 * tap shows a blocking progress dialog, hands it to the callback and starts the upload with the
 * current user's token. The callback holds the activity only through a weak reference; it
 * dismisses the dialog and shows a success or failure alert, and does nothing if the activity is
 * gone or finishing.
 */
package com.velnodor.suregna.controler.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.utils.FileUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

public class UploadLogActivity extends BaseActivity{
	private TitleFragment titleFragment;
	private ImageButton cancelButton;
	private ImageButton morebutton;
	private ApiRest apiRest;
	private UploadDeviceLogCallback uploadDeviceLogCallback;
	private ProgressDialog progressDialog;
	
	private LinearLayout errorRelayout;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_reporting);
		errorRelayout=(LinearLayout) findViewById(R.id.error_relayout);
		
		titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.erro_report));
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
		morebutton = (ImageButton) findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);
		
		apiRest = new ApiRest(this);
		uploadDeviceLogCallback = new UploadDeviceLogCallback(this);
	}
	
	public void onResume() {
		super.onResume();
		errorRelayout.setOnClickListener(buildErrorRelayoutClick());
	}
	
	/**
	 * Builds a fresh listener on each resume.
	 */
	private View.OnClickListener buildErrorRelayoutClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is indeterminate (true) and not cancelable (false), so it stays until
				// a callback dismisses it.
				progressDialog = ProgressDialog.show(UploadLogActivity.this, getString(R.string.dialog_title_process),
						getString(R.string.dialog_text_2), true,false);
				// The dialog is kept both in the activity field, which the callback methods read
				// back, and on the callback itself.
				uploadDeviceLogCallback.setProgressDialog(progressDialog);
				// getUser_2() is not null-checked, so this needs a logged-in user; the settings
				// screen opens this activity only in that case.
				apiRest.buildUploadDeviceLog(BaseApplication.getUser_2().getToken(), FileUtil.zipLog(UploadLogActivity.this),uploadDeviceLogCallback);
			}
		};
	}
	
	/**
	 * Static with a WeakReference, so a pending upload does not keep a closed activity in memory.
	 */
	private static class UploadDeviceLogCallback extends ApiRestCallBack<Map<String, String>> {
		private WeakReference<UploadLogActivity> activity;
		public UploadDeviceLogCallback(UploadLogActivity activity) {
			super(activity);
			this.activity = new WeakReference<UploadLogActivity>(activity);
		}
		@Override
		public void onSucceed(BaseResBean<Map<String, String>> baseResBean) {
			UploadLogActivity current = activity.get();
			// Stops when the activity has been collected or is finishing, since showing a dialog
			// on it would fail.
			if(current == null || current.isFinishing()) return;
			// The field is set to null after dismissal, so a later tap starts from a new dialog.
			if(activity.get().progressDialog != null && activity.get().progressDialog.isShowing()){
				activity.get().progressDialog.dismiss();
				activity.get().progressDialog = null;
			}
			ToolUtil.buildAlertDialog((Context) activity.get(), activity.get().getString(R.string.dialog_title_hint),activity.get().getString(R.string.dialog_text_3)).show();
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
			UploadLogActivity current = activity.get();
			if(current == null || current.isFinishing()) return;
			// Same cleanup as onSucceed, followed by the failure text instead of the success text.
			if(activity.get().progressDialog != null && activity.get().progressDialog.isShowing()){
				activity.get().progressDialog.dismiss();
				activity.get().progressDialog = null;
			}
			ToolUtil.buildAlertDialog((Context) activity.get(), activity.get().getString(R.string.dialog_title_hint),activity.get().getString(R.string.dialog_text_4)).show();
		}
	}
}
