/*
 * Asks the user for a password and checks it by comparing the SHA-256 string of the typed text
 * with Globals.passwordHash. onCreate inflates the layout and routes both buttons to onClick,
 * where all the dialog's logic lives. A match notifies the owner activity through
 * PasswordDialogProcessor and closes the dialog, while a mismatch keeps it open and shows a toast.
 * Cancel closes it after the owner's action bar is set back to the navigation item for
 * BaseActivity.mShowType.
 */
package com.melvidex.photo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class InputPasswordDialog extends Dialog implements View.OnClickListener {

    private Button mOKButton;
    private Button mCancelButton;
    private EditText mPasswordEditText;
    /**
     * Used only as the toast context in onClick; each constructor stores the context it was given.
     */
    Context mContext;

    public InputPasswordDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    protected InputPasswordDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    public InputPasswordDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.input_password_dialog);
        setTitle("Input password");

        mOKButton = (Button) findViewById(R.id.okButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);

        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View aView) {
        if (aView == mOKButton) {
            // Only the hash of the entered text is compared, so Globals.passwordHash must hold a
            // string in the same SHA-256 encoding produced by CommonFunctions.
            String passwordHash = CommonFunctions.getSHA256EncodedString(mPasswordEditText.getText().toString());
            if (passwordHash.equals(Globals.passwordHash)) {
                final Activity lActivity = this.getOwnerActivity();
                // The owner activity must have been set with setOwnerActivity and must implement
                // PasswordDialogProcessor; otherwise this cast or the call below fails.
                PasswordDialogProcessor passwordDialogProcessor = (PasswordDialogProcessor) lActivity;
                passwordDialogProcessor.ProcessPasswordOK();
                dismiss();
            } else {
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(this.mContext, "Password not correct!", duration);
                toast.show();
            }
        } else if (aView == mCancelButton) {
            final Activity lActivity = this.getOwnerActivity();

            // getActionBar exists only from Honeycomb on, so on older devices cancel just
            // dismisses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final ActionBar aActionBar = lActivity.getActionBar();

                if (lActivity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) lActivity;

                    // Navigation items are zero-based while the show type is taken one higher, so
                    // show type 2 selects item 1, the one matching the current screen.
                    aActionBar.setSelectedNavigationItem(BaseActivity.mShowType - 1);
                }
            }

            dismiss();

        }
    }

}
