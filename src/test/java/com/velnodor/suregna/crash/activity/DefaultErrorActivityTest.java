/*
 * Checks the crash path end to end. The test makes CAOC's init provider install its
 * uncaught-exception handler, lets a runnable posted on the About screen throw, and passes that
 * exception to the handler. It then follows the error screen the handler opens through its details
 * dialog and its restart button to the splash. Because CAOC ends with System.exit, NO_EXIT turns
 * each exit into a SecurityException that the test catches. The @After method removes NO_EXIT and
 * puts back the handler that was installed before.
 */
package com.velnodor.suregna.crash.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.controler.SplashScreenActivity;
import com.velnodor.suregna.framework.ui.activity.AboutActivity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

/**
 * Unlike the other screen tests, this class uses no database base class and no server rule: it
 * only needs an activity to crash.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultErrorActivityTest {

    /** CAOC ends the process with System.exit: here that only ends the call. */
    @SuppressWarnings("removal")
    private static final SecurityManager NO_EXIT = new SecurityManager() {
        // Every check other than exit passes, so installing this manager changes nothing else the
        // test does.
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Carries the exit status in the message.
            throw new SecurityException("exit " + status);
        }
    };

    /**
     * The handler that was in place before the test, saved so allowExit can restore it for later
     * tests.
     */
    private Thread.UncaughtExceptionHandler before;

    @After
    @SuppressWarnings("removal")
    public void allowExit() {
        // Removes NO_EXIT first, so nothing that runs after the test can have its exit refused.
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    @SuppressWarnings("removal")
    public void crashInAScreenShowsTheErrorScreenWhoseRestartGoesToTheSplash() throws Exception {
        // Android creates the manifest's providers as the process starts, Robolectric only on first use:
        // a new process has no handler yet, then CaocInitProvider installs CAOC's.
        before = Thread.getDefaultUncaughtExceptionHandler();
        // With no handler left, any handler found afterwards can only have come from the provider.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Acquiring a client by the provider's authority makes Robolectric create the provider
        // now, and closing releases it again.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.velnodor.suregna.customactivityoncrashinitprovider").close();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("cat.ereza.customactivityoncrash"));
        Activity screen = AppDriver.launch(AboutActivity.class, new Intent());
        // The runnable throws only when the main looper runs it. Idling rethrows the exception
        // here, where it is caught and kept.
        screen.getWindow().getDecorView().post(() -> {
            throw new IllegalStateException("broken screen");
        });
        Throwable crash = null;
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalStateException e) {
            crash = e;
        }
        // NO_EXIT is installed only after the looper has run, just before the handler call that
        // ends in exit.
        System.setSecurityManager(NO_EXIT);
        try {
            // The exception is handed to CAOC as if it came from the main thread. CAOC finishes
            // the screen and starts its error activity before it tries to exit.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
        } catch (SecurityException expected) {
        }
        assertTrue(screen.isFinishing());
        Intent errorIntent = AppDriver.nextStarted();
        assertEquals(DefaultErrorActivity.class.getName(), errorIntent.getComponent().getClassName());
        // The error intent carries the stack trace, so the thrown message is in it.
        assertTrue(CustomActivityOnCrash.getStackTraceFromIntent(errorIntent).contains("broken screen"));

        Activity error = AppDriver.follow(errorIntent);
        // tap finds the button by its visible text and reports whether it found one.
        assertTrue(AppDriver.tap(error.getWindow().getDecorView(), "Error details"));
        assertTrue(AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains("broken screen"));
        AppDriver.dialog().dismiss();
        try {
            // Restarting also ends in System.exit, so the SecurityException is expected here too.
            // The splash start is queued before it.
            AppDriver.tap(error.getWindow().getDecorView(), "Restart app");
        } catch (SecurityException expected) {
        }
        assertTrue(error.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }
}
