/*
 * Hosts the test result screen. onCreate sets the layout, then initParam reads the TestFinishVo
 * from the launching intent, configures the title fragment and adds a TestFinishFragmentNew for
 * it. The back press, the title's cancel button and onClickFinish each go to TestHomeActivity and
 * finish this activity.
 */
package com.velnodor.suregna.controler.test;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.entity.vo.TestFinishVo;

public class TestFinishResultActivity extends BaseActivity implements View.OnClickListener, TestFinishFragmentNew.OnTestFinishFragmentListener {

    private TextView textType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_finish_result);
        initView();
        initParam();
    }

    /**
     * The intent must carry extras; a missing VO finishes the activity before anything is shown.
     */
    private void initParam() {
        Bundle bundle = getIntent().getExtras();
        TestFinishVo testFinishVo = (TestFinishVo) bundle.getSerializable("testFinishVo");
        if (testFinishVo == null) {
            finish();
            return;
        }
        // The title fragment is declared in the layout, so it exists once setContentView has run.
        TitleFragment fragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        fragment.setTitleContent(getString(R.string.result_test_title));

        fragment.setBackground(testFinishVo.getTestType());
        fragment.setCancleButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextActivity(TestFinishResultActivity.class.getName(), TestHomeActivity.class.getName());
                finish();
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();// 开启一个碎片事务
        // Always true here, because a null VO returned earlier.
        if (testFinishVo != null) {
            // 添加Fragment
            fragmentTransaction.add(R.id.countdown_fragment, TestFinishFragmentNew.newInstance(testFinishVo), null);
        }
        fragmentTransaction.commit();
    }

    private void initView() {

    }


    @Override
    public void onBackPressed() {
        gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName());
        finish();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onClickFinish() {
        gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName());
        finish();
    }


}
