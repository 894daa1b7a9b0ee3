/*
 * Shows a home card while a test result is pending, titled with the current test paper's title,
 * and opens the waiting screen on tap. The title is refreshed in onResume from the shared record
 * in TestRecordManager, so it follows the latest record whenever the fragment returns to the
 * foreground. The screen to open is chosen at click time by BaseApplication.isEsp32(), between the
 * ESP32 waiting activity and the other one.
 */
package com.velnodor.suregna.controler.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.Esp32.activity.TestWaitingResultEsp32Activity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.activity.TestWaitingResultActivity;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

public class HomeTestStatusResult extends Fragment implements View.OnClickListener {

    private RelativeLayout relativeLayout;

    private TextView textViewTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View x = inflater.inflate(
                R.layout.fragment_home_status_getting_result, null);

        relativeLayout = (RelativeLayout) x.findViewById(R.id.layout);

        textViewTitle = (TextView) x.findViewById(R.id.textView_title);

        relativeLayout.setOnClickListener(this);
        return x;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When there is no record, or the record has no reagent response, the title keeps its
        // previous text or the one from the layout.
        TestRecord testingParam = TestRecordManager.getTestRecord();
        if (testingParam != null) {

            ReagentResponse reagentResponse = testingParam.getReagentResponse();
            if (reagentResponse != null) {

                textViewTitle.setText(reagentResponse.getPaperInfo().getTitle());
            }

        }

    }

    @Override
    public void onClick(View v) {
        // Compared by identity, because the whole layout is the only view registered with this
        // listener.
        if (v == relativeLayout) {
            Intent intent = new Intent();
            // Decided on every tap rather than once, so the target follows the current value of
            // the flag.
            if (BaseApplication.isEsp32()) {
                intent.setClass(getActivity(), TestWaitingResultEsp32Activity.class);
            } else {
                intent.setClass(getActivity(), TestWaitingResultActivity.class);
            }

            startActivity(intent);
        }
    }
}
