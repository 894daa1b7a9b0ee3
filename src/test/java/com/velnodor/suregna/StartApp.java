package com.velnodor.suregna;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.velnodor.suregna.controler.SplashScreenActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandIn;

/**
 * The README's start command: creates the Application, launches the manifest's launcher activity under
 * Robolectric and prints, step by step, what each screen and dialog shows, answering as a new user would
 * (agree to the privacy terms, decline an update), until the home screen's three tabs. The backend stand-in
 * runs beside it, with the stand-in boxes that -Dboxes names (ESP32, BLE30, SPP, QR; all of them when unset),
 * and the app's services are bound as Android would bind them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void start() throws Exception {
        for (String kind : System.getProperty("boxes", "ESP32,BLE30,SPP,QR").split(",")) {
            Boxes.Kind k = Boxes.Kind.valueOf(kind.trim());
            // the app finds an SPP box only by a name holding adx, ads or cx
            Box box = Boxes.install(k, (k == Boxes.Kind.SPP ? "adx" : k.name()) + k.connType + "001");
            box.insertStrip("6938444900027");
            System.out.println("box " + box.name() + " is on");
        }
        BoxDriver.bindServices();
        Activity screen = AppDriver.launch(SplashScreenActivity.class, new Intent());
        show(screen);
        Dialog seen = null;
        for (int step = 0; step < 12 && !(screen instanceof TestHomeActivity); step++) {
            Dialog before = seen;
            final Intent[] next = new Intent[1];
            AppDriver.waitUntil(() -> (next[0] = AppDriver.nextStarted()) != null
                    || (AppDriver.dialog() != null && AppDriver.dialog() != before), 30000);
            if (next[0] != null) {
                screen = AppDriver.follow(next[0]);
                show(screen);
            } else if ((seen = AppDriver.dialog()) != null) {
                System.out.println("== dialog ==\n" + AppDriver.text(seen.getWindow().getDecorView()));
                answer(seen);
            } else {
                System.out.println("== nothing more happens ==");
                break;
            }
        }
        if (screen instanceof TestHomeActivity) {
            Dialog mustRead = AppDriver.dialog();
            if (mustRead != null && mustRead != seen) {
                System.out.println("== dialog ==\n" + AppDriver.text(mustRead.getWindow().getDecorView()));
                answer(mustRead);
            }
            androidx.fragment.app.FragmentManager fm = ((TestHomeActivity) screen).getSupportFragmentManager();
            for (int tab : new int[]{R.id.egu, R.id.help, R.id.my}) {
                screen.findViewById(tab).performClick();
                AppDriver.idle(500);
                System.out.println("== home tab " + screen.getResources().getResourceEntryName(tab) + " ==");
                for (androidx.fragment.app.Fragment f : fm.getFragments()) {
                    if (f.getUserVisibleHint() && f.getView() != null && f.getView().getParent() == screen.findViewById(R.id.pager)) {
                        System.out.println(AppDriver.text(f.getView()));
                    }
                }
            }
        }
    }

    private static void show(Activity a) {
        AppDriver.idle(300);
        System.out.println("== " + a.getClass().getSimpleName() + " ==\n" + AppDriver.screen(a));
    }

    /** Agrees to the privacy terms, declines an update offer, confirms anything else. */
    private static void answer(Dialog d) {
        View agree = d.findViewById(R.id.btnAgree);
        if (agree != null) {
            System.out.println("-> 同意");
            agree.performClick();
        } else if (d instanceof AlertDialog) {
            AlertDialog a = (AlertDialog) d;
            View no = a.getButton(AlertDialog.BUTTON_NEGATIVE);
            View button = no != null && no.getVisibility() == View.VISIBLE ? no : a.getButton(AlertDialog.BUTTON_POSITIVE);
            System.out.println("-> " + AppDriver.text(button).trim());
            button.performClick();
        } else {
            d.dismiss();
        }
    }
}
