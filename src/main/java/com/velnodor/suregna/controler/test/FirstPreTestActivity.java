/*
 * First screen before a test. It reads a TestingParamVo from the "testingParam" extra and takes
 * the test type from it to style the title and the scan button. Pressing the button passes the
 * same parameters, plus an "isGoNext" flag, on to the zxing CaptureActivity and closes this
 * screen.
 */
package com.velnodor.suregna.controler.test;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.zxing.activity.CaptureActivity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.entity.vo.TestingParamVo;

/**
 * 检测前准备的第一个页面
 */
public class FirstPreTestActivity extends BaseActivity implements View.OnClickListener {

    // 试纸类型
    private BaseTestType testType;

    // 检测参数
    private TestingParamVo testingParamVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_pre_test);
        // Must run before the title and button setup, which read testType.
        initParam();
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.test_first_pre_title));
        // The title background follows the test type taken from the parameters.
        titleFragment.setBackground(testType);

        ImageButton imageButton = (ImageButton)findViewById(R.id.morebutton);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setImageResource(R.drawable.test_more);

        Button button = (Button) findViewById(R.id.button_scan);
        button.setOnClickListener(this);

        // The button colour is chosen by the type's English name; a name other than these three
        // keeps the layout's default background.
        if("layegg".equals(testType.getTestTypeEnName())){
            button.setBackgroundResource(R.color.layegg_down);
        }else if("pregnant".equals(testType.getTestTypeEnName())){
            button.setBackgroundResource(R.color.pregnant_down);
        }else if("embryo".equals(testType.getTestTypeEnName())){
            button.setBackgroundResource(R.color.embryo_down);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_scan: {
                Bundle bundle = new Bundle();
                bundle.putSerializable("testingParam", testingParamVo);
                bundle.putBoolean("isGoNext", true);  // 标记这个参数是为下一个页面预留的
                // The base class helper receives this class's name as the origin and the capture
                // screen as the target, together with the bundle.
                gotoNextActivity(this.getClass().getName(), CaptureActivity.class.getName(), bundle);
                // Finishing here means back navigation from the scanner skips this screen.
                finish();
                break;
            }
        }
    }

    /**
     * 初始化检测的参数
     */
    private void initParam(){
        Bundle bundle = getIntent().getExtras();
        // testType stays null if the bundle carries no parameters object.
        testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
        if(testingParamVo != null){
            testType = testingParamVo.getTestType();
        }
    }

}
