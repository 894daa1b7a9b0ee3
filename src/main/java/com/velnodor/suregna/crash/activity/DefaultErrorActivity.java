/*
 * Shows the crash screen that is launched with a crash config in its intent. It falls back to an
 * AppCompat theme when needed, then uses that config to wire the restart-or-close button and the
 * optional details button, shows an optional image and logs the full error details. The details
 * button opens a dialog whose neutral button copies the same details to the clipboard. The dialog,
 * the copy and the log each read the details afresh from the launching intent, so nothing is
 * cached between them.
 */
package com.velnodor.suregna.crash.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

public final class DefaultErrorActivity extends AppCompatActivity {

    private static final String TAG = "DefaultErrorActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the attributes of the current theme
        final TypedArray themeAttributes = obtainStyledAttributes(R.styleable.AppCompatTheme);
        //if the theme doesn't have the attribute
	    //we use this theme to style our activity
        if (!themeAttributes.hasValue(115)) {
            // setTheme must run before setContentView so the layout below is inflated with the
            // fallback theme; setting it afterwards would not restyle views already inflated.
            setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        }
        // The styled attribute array has to be recycled once read, and it is only needed for the
        // check above.
        themeAttributes.recycle();

        setContentView(R.layout.customactivityoncrash_default_error_activity);

        final Button restartButton = findViewById(R.id.customactivityoncrash_error_activity_restart_button);
        // Everything below depends on this config, so it is read before any button is wired.
        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());

        if (config == null) {
            //This should never happen - Just finish the activity to avoid a recursive crash.
            finish();
            return;
        }

        // Restart is offered only when the config both enables it and names an activity to
        // restart; otherwise the same button keeps its layout text and closes the app instead.
        if (config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            restartButton.setText(R.string.customactivityoncrash_error_activity_restart_app);
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActivityOnCrash.restartApplication(DefaultErrorActivity.this, config);
                }
            });
        } else {
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActivityOnCrash.closeApplication(DefaultErrorActivity.this, config);
                }
            });
        }

        final Button moreInfoButton = findViewById(R.id.customactivityoncrash_error_activity_more_info_button);

        if (config.isShowErrorDetails()) {
            moreInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showErrorDetailsDialog();
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            moreInfoButton.setVisibility(View.GONE);
        }

        final Integer defaultErrorActivityDrawableId = config.getErrorDrawable();
        final ImageView errorImageView = findViewById(R.id.customactivityoncrash_error_activity_image);

        // A null drawable id leaves whatever image the layout declares.
        if (defaultErrorActivityDrawableId != null) {
            errorImageView.setImageDrawable(ResourcesCompat.getDrawable(
                    getResources(),
                    defaultErrorActivityDrawableId,
                    getTheme()
            ));
        }

        // Logged on every creation, including when a configuration change recreates the activity.
        LogUtil.e(TAG, CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent()));
    }

    /**
     * Builds and shows a dialog with the full error details as its message, a close button that
     * only dismisses, and a copy button that hands off to copyErrorToClipboard.
     */
    private void showErrorDetailsDialog() {

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.customactivityoncrash_error_activity_error_details_title)
                .setMessage(CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent()))
                .setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null)
                .setNeutralButton(R.string.customactivityoncrash_error_activity_error_details_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyErrorToClipboard();
                    }
                })
                .show();

        // The message view exists only after show() has built the dialog, which is why it is
        // looked up here and null-checked before resizing.
        final TextView textView = alertDialog.findViewById(android.R.id.message);
        if (textView != null) {
            // getDimension returns pixels already scaled for the screen, so the size is set in px
            // to avoid scaling it twice.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.customactivityoncrash_error_activity_error_details_text_size));
        }
    }

    /**
     * Rereads the error details from the intent and puts them on the clipboard as plain text under
     * a labelled clip.
     */
    private void copyErrorToClipboard() {
        final String errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(DefaultErrorActivity.this, getIntent());
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown, so the
        // user gets no confirmation.
        if (clipboard != null) {
            final ClipData clip = ClipData.newPlainText(getString(R.string.customactivityoncrash_error_activity_error_details_clipboard_label), errorInformation);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(DefaultErrorActivity.this, R.string.customactivityoncrash_error_activity_error_details_copied, Toast.LENGTH_SHORT).show();
        }
    }

}
