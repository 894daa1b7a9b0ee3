/*
 * Shows the outcome of a just-finished test by putting exactly one fragment into the
 * countdown_fragment container. initView reads a TestFinishVo from the launching intent's extras.
 * If it is absent, or its test state is one of a set of codes, a result-none fragment gets the
 * same bundle with an ErrorCode added. Otherwise the result fragment gets the bundle as is. The
 * title cancel action and back press both go to TestHomeActivity and finish. enableReturn(false)
 * blocks back press and hides the cancelButton view.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.ui.fragment.CurrentTestResultFragment;
import com.velnodor.suregna.framework.ui.fragment.CurrentTestResultNoneFragment;

public class BaseCurrentTestResultActivity extends BaseNewVcActivity {

    private TitleFragment titleFragment;

    private ImageButton cancelButton;
    private boolean canReturn = true;

    /**
     * Cancel action: opens TestHomeActivity through gotoNextActivity, passing this class name as
     * the source, then closes this screen.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gotoNextActivity(BaseCurrentTestResultActivity.this.getClass().getName(), TestHomeActivity.class.getName());
            finish();
        }
    };

    private View.OnClickListener listenerNone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    protected void initView() {

        titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.result_test_title));
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        titleFragment.setCancleButton(listener);
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras, or this call throws. The bundle is reused, so the
        // ErrorCode written below reaches the fragment together with testFinishVo.
        TestFinishVo testFinishVo = (TestFinishVo) bundle.getSerializable("testFinishVo");
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // No test data at all maps to ErrorCode 1.
        if(testFinishVo == null){
            bundle.putInt("ErrorCode", 1);
            Fragment resultNoneFragment = CurrentTestResultNoneFragment
                    .newInstance(bundle);
            fragmentTransaction.add(R.id.countdown_fragment, resultNoneFragment, null);
        } else {
            titleFragment.setBackground(testFinishVo.getTestType());
            int testState = testFinishVo.getTestState();
            // States 500, 501, 502 and 504 get ErrorCode 2, the same code that state 201 gets in
            // the next branch.
            if (testState == 501
                    || testState == 500
                    || testState == 502
                    || testState == 504) {
                bundle.putInt("ErrorCode", 2);
                Fragment resultNoneFragment = CurrentTestResultNoneFragment
                        .newInstance(bundle);
                fragmentTransaction.add(R.id.countdown_fragment, resultNoneFragment, null);
            } else if (testState == 201) {
                bundle.putInt("ErrorCode", 2);
                Fragment resultNoneFragment = CurrentTestResultNoneFragment
                        .newInstance(bundle);
                fragmentTransaction.add(R.id.countdown_fragment, resultNoneFragment, null);
            } else if (testState == 301) {
                bundle.putInt("ErrorCode", 3);
                Fragment resultNoneFragment = CurrentTestResultNoneFragment
                        .newInstance(bundle);
                fragmentTransaction.add(R.id.countdown_fragment, resultNoneFragment, null);
            } else {
                Fragment resultFragment = CurrentTestResultFragment
                        .newInstance(bundle);
                fragmentTransaction.add(R.id.countdown_fragment, resultFragment, null);
            }
        }

        // A single commit adds the one fragment chosen above.
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // While canReturn is false, back press does nothing. The title cancel listener does not
        // check this flag; enableReturn only hides the button.
        if(!canReturn) {
            return;
        }
        gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName());
        finish();
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_test_finish_result;
    }

    /**
     * Must be called after initView, which assigns cancelButton. INVISIBLE keeps the button's
     * layout space, so the title does not shift.
     */
    public void enableReturn(boolean flag) {
        canReturn = flag;
        if(canReturn) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.INVISIBLE);
        }
    }
}
