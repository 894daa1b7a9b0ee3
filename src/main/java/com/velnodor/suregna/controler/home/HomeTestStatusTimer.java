/*
 * Shows a running test's countdown on the home screen and opens the test manager screen on tap.
 * While resumed, the fragment sets a timer listener on the TestManager singleton that writes
 * minutes and seconds into two text views. onPause clears that listener, so ticks arriving while
 * the fragment is paused are not shown. onResume also reads the shared TestRecord to fill the
 * total-time tip and the paper title. A tap sends the record's testing VO and reagent response to
 * TestManagerActivity through the host activity.
 */
package com.velnodor.suregna.controler.home;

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
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.activity.TestManagerActivity;
import com.velnodor.suregna.test.TestManager;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

import velnodor.suregna.test.IOnTimer;

public class HomeTestStatusTimer extends Fragment implements View.OnClickListener {

    private RelativeLayout relativeLayout;

    private TextView     textViewTitle;
    private TextView     textViewMin;
    private TextView     textViewSec;

    private TextView     textViewTip;
    /**
     * Host activity, needed for its gotoNextActivity navigation on tap.
     */
    private BaseActivity activity;

    private TestManager  testManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        View x = inflater.inflate(R.layout.fragment_home_status_testing, null);

        relativeLayout = (RelativeLayout) x.findViewById(R.id.layout);

        textViewTitle = (TextView) x.findViewById(R.id.textView_title);
        textViewMin = (TextView) x.findViewById(R.id.textView_min);
        textViewSec = (TextView) x.findViewById(R.id.textView_second);
        textViewTip = (TextView) x.findViewById(R.id.textView_tip);

        relativeLayout.setOnClickListener(this);
        return x;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application context is passed to the singleton, not the activity.
        testManager = TestManager.getInstance(getActivity()
                .getApplicationContext());
        // In-process listener, not backed by a Binder
        testManager.setOnTimerListener(new IOnTimer() {

            @Override
            public void onTimeChange(int min, int sec) throws RemoteException {
                // Each tick is handed to setTimer for two-digit formatting.
                setTimer(min, sec);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
        TestRecord testRecord = TestRecordManager.getTestRecord();
        if (testRecord != null) {

            int totalTestTime = testRecord.getTotalTestTime();
            // Integer division by 60 truncates, so both 1500 and 1519 become 25 before filling the
            // tip template.
            totalTestTime /= 60;
            String tipStr = String
                    .format(getString(R.string.home_text_test_waiting_2),
                            totalTestTime);

            textViewTip.setText(tipStr);

            ReagentResponse reagentResponse = testRecord.getReagentResponse();
            if (reagentResponse != null) {
                textViewTitle.setText(reagentResponse.getPaperInfo().getTitle());
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (testManager != null) {
            // Removes the listener set in onResume so the manager stops writing into these views;
            // the next onResume installs a fresh one.
            testManager.setOnTimerListener(null);
        }
    }

    private void setTimer(int min, int sec) {
        // Pads single digits with a leading zero: 7 becomes "07" while 12 stays "12".
        String minStr = min < 10 ? ("0" + min) : ("" + min);
        String secStr = sec < 10 ? ("0" + sec) : ("" + sec);
        textViewMin.setText(minStr);
        textViewSec.setText(secStr);
    }

    @Override
    public void onClick(View v) {
        if (v == relativeLayout) {

            TestRecord testingParam = TestRecordManager.getTestRecord();
            // With no current record the tap does nothing.
            if (testingParam != null) {

                Bundle bundle = new Bundle();
                // The VO goes under "testingParam" and the reagent response under
                // "reagentResponse" for the test manager screen.
                bundle.putSerializable("testingParam",
                        testingParam.getTestingParamVo());
                bundle.putSerializable("reagentResponse", testingParam.getReagentResponse());


                activity.gotoNextActivity(TestHomeActivity.class.getName(),
                        TestManagerActivity.class.getName(), bundle);
            }
        }
    }
}
