/*
 * A password dialog whose cancel button dismisses itself, while the caller attaches the OK handler
 * through setOnClickListener and reads the typed text with getPassword.
 */
package com.velnodor.suregna.culab.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.velnodor.suregna.R;

public class PasswordInputDialog extends Dialog
{
    private EditText textPwd;
    
    public PasswordInputDialog(@NonNull Context context)
    {
        super(context);
        // The content view must be set before the findViewById calls, or they find nothing.
        setContentView(R.layout.dialog_pwd_input);
        textPwd = findViewById(R.id.editText_pwd);
        findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });
    }
    
    /**
     * Only the OK button is wired here, and nothing dismisses the dialog for it, so the caller's
     * handler must do so.
     */
    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
    }
    
    /**
     * Never returns null: both a null and an empty field give an empty string.
     */
    public String getPassword()
    {
        if(textPwd.getText() == null ||
           textPwd.getText().toString().isEmpty())
        {
            return "";
        }
        return textPwd.getText().toString();
    }
}
