/*
 * Non-cancelable dialog that shows the running countdown of the ESP32 test, fed by a timer
 * listener the constructor registers on the shared test manager. Each tick is formatted as
 * two-digit mm:ss, and the owner wires the hide button through setOnClickListener.
 */
package com.velnodor.suregna.Esp32.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.Esp32.test.TestEsp32Manager;
import com.velnodor.suregna.R;

import velnodor.suregna.test.IOnTimer;

public class TimerEsp32Dialog extends Dialog {

    private TestEsp32Manager testManager;
    private TextView textViewMin;
    private TextView textViewSec;
    private Button hideBtn;
    private Context context;

    public TimerEsp32Dialog(Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.dialog_timer);

        textViewMin = (TextView) findViewById(R.id.textView_min);
        textViewSec = (TextView) findViewById(R.id.textView_second);
        hideBtn = (Button) findViewById(R.id.dialog_dismiss);

        testManager = TestEsp32Manager.getInstance(this.context);
        // Each timer tick from the manager is forwarded to setTimer.
        testManager.setOnTimerListener(new IOnTimer() {
            @Override
            public void onTimeChange(int min, int sec) throws RemoteException {
                setTimer(min, sec);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });

        // The back key does not dismiss it; only code or the hide button's listener can close it.
        setCancelable(false);
    }

    public void setOnClickListener(View.OnClickListener l) {
        hideBtn.setOnClickListener(l);
    }

    private void setTimer(int min, int sec) {
        String m, s;
        // Values below 10 get a leading zero, e.g. 5 min 7 sec shows 05:07 and 12 min 30 sec shows
        // 12:30.
        m = min < 10 ? "0" + min : "" + min;
        s = sec < 10 ? "0" + sec : "" + sec;
        textViewSec.setText(m + ":" + s);
    }

}
