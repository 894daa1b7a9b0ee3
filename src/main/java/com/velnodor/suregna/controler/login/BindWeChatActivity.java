/*
 * Lets a user start registration through WeChat. Tapping the bind button checks that the WeChat
 * app is installed, then hands a one-off broadcast receiver to WxFactory.login. When that receiver
 * gets a "wechat" action, it copies the open id and union id from the intent into a new
 * PersonRegisterVo and moves on to the registration screens. Any other result shows an error
 * dialog.
 */
package com.velnodor.suregna.controler.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.entity.vo.PersonRegisterVo;
import com.velnodor.suregna.util.ToolUtil;
import com.velnodor.suregna.wxapi.WxFactory;

public class BindWeChatActivity extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_wechat);
		TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.register_title));
		ImageButton cancelButton=(ImageButton)this.findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
		ImageButton morebutton=(ImageButton)this.findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);
		
		// Only the bind button gets a click handler here; the return button just gets its icon and
		// the more button is hidden.
		findViewById(R.id.button_bind_wechat).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_bind_wechat){
			// A new receiver is built on each tap, and it is used only if WeChat is installed.
			BroadcastReceiver receiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					if ((intent != null) && intent.getAction().equals("wechat")) {
						String open_id = intent.getStringExtra("bundle_key_openid_info");
						String union_id = intent.getStringExtra("bundle_key_unionid_info");
						Log.i("WEIXIN", "open_id:" + open_id);
						Log.i("WEIXIN", "union_id:" + union_id);
						
						Bundle bundle = new Bundle();
						PersonRegisterVo vo = new PersonRegisterVo();
						vo.setWechat(open_id);
						vo.setWechatUnionID(union_id);
						bundle.putSerializable("personRegisterVo", vo);
						// The VO travels in the bundle under the key "personRegisterVo", and both
						// activity class names go to the BaseActivity navigation helper.
						gotoNextActivity(RegisterInfoActivity.class.getName(), RegisterActivity.class.getName(), bundle);
						
					} else{
						// Both a null intent and an intent with any other action end up here and
						// show the error dialog.
						ToolUtil.buildAlertDialog(BindWeChatActivity.this, getString(R.string.dialog_title_error),
								getString(R.string.setting_vip_text_2)).show();
					}
				}
			};
			WxFactory wxFactory = new WxFactory(this);
			if(wxFactory.isWXAppInstalled()){
				wxFactory.login(receiver);
			}else{
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
						getString(R.string.setting_vip_text_1)).show();
			}			
		}
	}
}
