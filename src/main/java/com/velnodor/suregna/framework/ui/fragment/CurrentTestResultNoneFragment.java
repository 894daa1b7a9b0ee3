/*
 * Shows an error screen when a test yields no usable result, picking the message from an
 * "ErrorCode" int and an optional TestFinishVo in the arguments. Its only button returns to the
 * home screen and finishes the host activity, whatever the arguments hold.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.framework.base.BaseVcFragment;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;

public class CurrentTestResultNoneFragment extends BaseVcFragment {

    /**
     * ERROR_INVALID_RESULT and ERROR_INVALID_RESULT1 share the value 2, so a single case handles
     * both, while ERROR_OTHER_RESULT (4) reaches the default.
     */
    public static final int ERROR_INVALID_RESULT = 2;
    public static final int ERROR_NO_RESULT = 1;
    public static final int ERROR_INVALID_RESULT1 = 2;
    public static final int ERROR_INVALID_RESULT2 = 3;
    public static final int ERROR_OTHER_RESULT = 4;

    private ImageView imageViewError;
    private TextView textTitle;
    private TextView textMsg;
    private Button buttonYes;

    BaseCurrentTestResultActivity activity;

    public CurrentTestResultNoneFragment() {
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_test_error_2_6_0;
    }

    @Override
    protected void initView(View view) {
        imageViewError = view.findViewById(R.id.imageTestError);
        textTitle = view.findViewById(R.id.textErrorTitle);
        textMsg = view.findViewById(R.id.textErrorMsg);
        buttonYes = view.findViewById(R.id.btnYes);
    }

    public static Fragment newInstance(Bundle bundle) {
        Fragment fragment = new CurrentTestResultNoneFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a BaseCurrentTestResultActivity, or this cast throws.
        activity = (BaseCurrentTestResultActivity) getActivity();

        // Attached before the argument checks, so the button works even when there are no
        // arguments.
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.gotoNextActivity(activity.getClass().getName(), TestHomeActivity.class.getName());
                activity.finish();
            }
        });


        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // A missing key reads as 0, which falls to the default and keeps the layout's message.
        int errorCode = bundle.getInt("ErrorCode");
        TestFinishVo testFinishVo = (TestFinishVo) bundle.getSerializable("testFinishVo");
        switch (errorCode) {
            case ERROR_INVALID_RESULT1:
                // Code 2 shows the result's comment only when both the VO and its comment exist;
                // otherwise the layout text stays.
                if (testFinishVo != null && testFinishVo.getComment() != null)
                    textMsg.setText(testFinishVo.getComment());
                break;
            case ERROR_NO_RESULT:
                // Code 1 clears the message entirely.
                textMsg.setText("");
                break;
            case ERROR_INVALID_RESULT2:
                // Code 3 always shows a fixed resource text.
                textMsg.setText(R.string.test_result_detail_text_3);
                break;
            default:
                break;
        }

        if (testFinishVo != null) {
            testFinishVo.getTestType().getTestTypeEnName().equalsIgnoreCase("embryo");
        }

    }
}
