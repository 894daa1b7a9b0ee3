/*
 * Shows the countdown of a running test. onResume registers a listener on the shared
 * TestEsp32Manager singleton that writes each tick as two-digit minutes and seconds, and fills the
 * tip and title from the current TestRecord. onPause clears that listener, so ticks reach the
 * views only between resume and pause. A tap on the root layout reopens the test screen with the
 * record's testing parameters and reagent response.
 */
package com.velnodor.suregna.Esp32.activity;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.Esp32.test.TestEsp32Manager;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

import velnodor.suregna.test.IOnTimer;

public class HomeTestStatusEsp32Timer extends Fragment implements View.OnClickListener {
    private BaseActivity activity;

    private RelativeLayout relativeLayout;

    private TextView textViewTitle;
    private TextView textViewMin;
    private TextView textViewSec;
    private TextView textViewTip;

    private TestEsp32Manager testManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // The cast requires the host to be a BaseActivity, otherwise it throws ClassCastException;
        // onClick relies on it for navigation.
        this.activity = (BaseActivity)getActivity();

        View view = inflater.inflate(R.layout.fragment_home_status_testing, null);
        this.relativeLayout = view.findViewById(R.id.layout);

        textViewTitle = view.findViewById(R.id.textView_title);
        textViewMin = view.findViewById(R.id.textView_min);
        textViewSec = view.findViewById(R.id.textView_second);
        textViewTip = view.findViewById(R.id.textView_tip);
        this.relativeLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        testManager = TestEsp32Manager.getInstance(getActivity().getApplicationContext());
        // Set again on every resume because onPause removes it; onTimeChange only forwards to
        // setTimer, and asBinder returns null since no binder is handed out.
        testManager.setOnTimerListener(new IOnTimer() {

            @Override
            public void onTimeChange(int minute, int second) throws RemoteException {
                setTimer(minute, second);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });

        final TestRecord testRecord = TestRecordManager.getTestRecord();
        if(testRecord != null){
            // Integer division drops leftover seconds, so a total of 150 gives 2 minutes in the
            // tip.
            final int min = testRecord.getTotalTestTime() / 60;
            final String ms = String.format(getString(R.string.home_text_test_waiting_2), min);
            textViewTip.setText(ms);
            // The title stays as inflated when the record has no reagent response.
            final ReagentResponse reagentResponse = testRecord.getReagentResponse();
            if(reagentResponse != null){
                textViewTitle.setText(reagentResponse.getPaperInfo().getTitle());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detach from the singleton so it no longer holds this fragment; onResume sets it again.
        if (testManager != null) {
            testManager.setOnTimerListener(null);
        }
    }

    /**
     * 设置倒计时
     *
     * @param min
     * @param second
     */
    private void setTimer(int min, int second) {
        // Pads single digits with a leading zero, so 5 becomes "05" while 12 stays "12"; values of
        // 100 or more are shown unchanged.
        String minStr;
        if (min < 10) {
            minStr = "0" + min;
        } else {
            minStr = "" + min;
        }

        String secStr;
        if (second < 10) {
            secStr = "0" + second;
        } else {
            secStr = "" + second;
        }

        this.textViewMin.setText(minStr);
        this.textViewSec.setText(secStr);
    }

    @Override
    public void onClick(View view) {
        // Only the root layout is registered as clickable, and with no current test record the tap
        // does nothing.
        if(view == relativeLayout){
            final TestRecord testRecord = TestRecordManager.getTestRecord();
            if(testRecord != null){
                Bundle bundle = new Bundle();
                // Both values go in as Serializable under the keys "testingParam" and
                // "reagentResponse", which the receiving screen must read by the same names.
                bundle.putSerializable("testingParam", testRecord.getTestingParamVo());
                bundle.putSerializable("reagentResponse", testRecord.getReagentResponse());

                activity.gotoNextActivity(TestHomeActivity.class.getName(), TestManagerEsp32Activity.class.getName(), bundle);
            }
        }
    }
}
