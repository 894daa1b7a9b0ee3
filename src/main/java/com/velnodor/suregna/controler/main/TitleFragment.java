/*
 * Shows a title bar with a back button, a title and a more button, which the host configures once
 * the view exists. onResume wires the back button either to a listener given through
 * setCancleButton or, when none is given, to this fragment's onClick, which calls the activity's
 * onBackPressed. The setters write to views found in onCreateView, so they must run after it.
 */
package com.velnodor.suregna.controler.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnodor.suregna.R;
import com.velnodor.suregna.db.entity.BaseTestType;

public class TitleFragment extends Fragment implements View.OnClickListener{

	private View view;
	private ImageButton titleCancleButton;
	private TextView titleText;
	private ImageButton moreButton;
	private RelativeLayout backLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_personlogin_title, container, false);
		titleCancleButton = (ImageButton) view.findViewById(R.id.cancelButton);
		titleText = (TextView) view.findViewById(R.id.persionText);
		moreButton = (ImageButton) view.findViewById(R.id.morebutton);
		backLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
		return view;
	}
	
	public ImageButton getTitleMoreButton() {
		return moreButton;
	}
	
	/**
	 * The listener is chosen here, so a listener set through setCancleButton after this point
	 * takes effect from the next resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(cancelListener!=null)
			titleCancleButton.setOnClickListener(cancelListener);
		else
			titleCancleButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(R.id.cancelButton == v.getId())
			getActivity().onBackPressed();
	}
	
    public void setTitleContent(String titleString){
        titleText.setText(titleString);
    }
    public void setTitleColor(int color){
    	titleText.setTextColor(color);
    }
    private View.OnClickListener cancelListener;
    public void setCancleButton(View.OnClickListener cancle){
        cancelListener = cancle;
    }

    /**
     * The same resource goes on the layout and on both buttons, and the title turns white.
     */
    public void setBackground(int resId) {
    	backLayout.setBackgroundResource(resId);
    	titleCancleButton.setBackgroundResource(resId);
    	moreButton.setBackgroundResource(resId);
    	setTitleColor(Color.WHITE);
    }

	/**
	 * Unlike setBackground, this leaves the more button's background as it is.
	 */
	public void hideBackground() {
		backLayout.setBackground(null);
		titleCancleButton.setBackground(null);
		setTitleColor(Color.WHITE);
	}

	/**
	 * Maps the test type's English name to a colour; null or any other name leaves the background
	 * unchanged, and "milk" uses the egg_quality colour.
	 */
	public void setBackground(BaseTestType testType) {
		if(testType == null) return;
		if("layegg".equals(testType.getTestTypeEnName())){
			setBackground(R.color.layegg);

		}else if("pregnant".equals(testType.getTestTypeEnName())){
			setBackground(R.color.pregnant);

		}else if("embryo".equals(testType.getTestTypeEnName())){
			setBackground(R.color.embryo);

		}else if("milk".equals(testType.getTestTypeEnName())){
			setBackground(R.color.egg_quality);
		}
	}

}
