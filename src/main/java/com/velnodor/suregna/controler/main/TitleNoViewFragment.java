/*
 * Inflates a title bar with a cancel button and a text label, and lets the host set the label's
 * text and color and replace the cancel action. By default, pressing cancel hands off to the host
 * activity's back handling.
 */
package com.velnodor.suregna.controler.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnodor.suregna.R;

public class TitleNoViewFragment extends Fragment implements View.OnClickListener {

    private ImageButton titleCancleButton;
    private TextView titleText = null;
    private View view;
    /**
     * Custom cancel action. When it is null at resume time, the fragment itself handles the click.
     */
    private View.OnClickListener cancelClickListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_no_view_title, container, false);
        titleCancleButton = view.findViewById(R.id.cancelButton);
        titleText = (TextView) view.findViewById(R.id.persionText);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is chosen on every resume, so a listener passed to setCancleButton after
        // resume takes effect only at the next onResume.
        if (cancelClickListener != null) {
            titleCancleButton.setOnClickListener(cancelClickListener);
        } else {
            titleCancleButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelButton) {
            // Delegates to the host activity's back handling, so what happens depends on that
            // activity.
            getActivity().onBackPressed();
        }
    }

    /**
     * Needs onCreateView to have run first; before that, titleText is null.
     */
    public void setTitleContent(String titleContentStr) {
        this.titleText.setText(titleContentStr);
    }

    public void setTitleColor(int color) {
        this.titleText.setTextColor(color);
    }

    public void setCancleButton(View.OnClickListener clickListener) {
        this.cancelClickListener = clickListener;
    }

}
