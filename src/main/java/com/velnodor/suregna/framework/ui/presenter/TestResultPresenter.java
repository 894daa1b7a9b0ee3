/*
 * Reads the serialized test result passed to the detail screen and hands it to the view, together
 * with the test type taken from the result's stored stage.
 */
package com.velnodor.suregna.framework.ui.presenter;

import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.base.BasePresenter;
import com.velnodor.suregna.framework.ui.activity.BaseResultDetailActivity;

public class TestResultPresenter extends BasePresenter<ITestResultContract.V> implements ITestResultContract.P {

    @Override
    public void initData() {

        // The view must be a BaseResultDetailActivity whose launching intent carries extras, with
        // the result stored under the key "result".
        TestDataResult testDataResult = (TestDataResult)
                ((BaseResultDetailActivity)mView.self()).getIntent().getExtras().getSerializable("result");
        BaseTestType baseTestType = null;
        if(testDataResult != null)
        {
            baseTestType = testDataResult.getStorgeTestDataStage().getBaseTestType();
        }
        // A missing result still reaches the view, with null for both the type and the result.
        mView.onLoadData(baseTestType,testDataResult);
    }

}
