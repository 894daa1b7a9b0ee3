/*
 * Pairs a presenter that loads data once with a view that receives the test type and the test
 * result to display.
 */
package com.velnodor.suregna.framework.ui.presenter;

import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.base.IView;

public interface ITestResultContract {

    interface P {

        void initData();
    }

    interface V extends IView{

        void onLoadData(BaseTestType baseTestType, TestDataResult dataResult);
    }
}
