/*
 * Shows elapsed test time as mm:ss. On construction it registers an IOnTimer callback with the
 * TestManager singleton, and each onTimeChange call rewrites the text through setTimer. The dialog
 * cannot be cancelled by back or an outside touch, so closing it depends on the listener a caller
 * passes to setOnClickListener for the hide button.
 */
package com.velnodor.suregna.culab.view;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.test.TestManager;

import velnodor.suregna.test.IOnTimer;

/**
 * Shows the time since the test's start that TestManager pushes through IOnTimer.
 */
public class TimerDialog extends Dialog {
    private Context context;
    private TextView textViewMin ;
    private TextView textViewSec ;
    private Button hideBtn;
    private TestManager testManager;

    public TimerDialog(Context context){
        super(context);
        this.context = context;
        this.setContentView(R.layout.dialog_timer);
        textViewMin = (TextView) this.findViewById(R.id.textView_min);
        textViewSec = (TextView) this.findViewById(R.id.textView_second);
        hideBtn = (Button) this.findViewById(R.id.dialog_dismiss);

        testManager = TestManager.getInstance(this.context);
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

        this.setCancelable(false);
    }

    public void setOnClickListener(View.OnClickListener listener){
        hideBtn.setOnClickListener(listener);
    }


    /**
     * Pads each part to two digits: min 5 and sec 7 give "05:07". Values of 100 or more are
     * printed in full, so min 125 and sec 0 give "125:00".
     */
    private void setTimer(final int min, final int sec){
        String minStr = (min<10?"0":"") + min;
        String secStr = (sec<10?"0":"") + sec;
        textViewSec.setText(minStr + ":" + secStr);
    }

}
