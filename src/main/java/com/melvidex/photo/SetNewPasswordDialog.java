/*
 * Asks for a new password twice and accepts it only when the first field is non-empty and both
 * fields match exactly. Errors appear in the message label and leave the dialog open. On success
 * the password is passed to the context, which must implement SetPasswordDialogProcessor, and then
 * the dialog closes.
 */
package com.melvidex.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public  class SetNewPasswordDialog extends Dialog implements View.OnClickListener  
{ 
	private Context mContext;
	private Button mOKButton;
	private Button mCancelButton;
	private EditText mPasswordEditText;
	private EditText mRetypePasswordEditText;
	private TextView mPasswordMatchTextView;

	public SetNewPasswordDialog(Context context) 
	{ 
	      super(context); 
	      mContext = context;
	} 

	public void onCreate(Bundle savedInstanceState)
	{ 
	      super.onCreate(savedInstanceState); 
	      setContentView(R.layout.set_password_dialog);            
	      setTitle("Set password");
	      
	      mOKButton = (Button)findViewById(R.id.okButton);
	      mCancelButton = (Button)findViewById(R.id.cancelButton);
	      mPasswordEditText = (EditText)findViewById(R.id.password1EditText);
	      mRetypePasswordEditText  = (EditText)findViewById(R.id.password2EditText);
	      mPasswordMatchTextView = (TextView)findViewById(R.id.passwordMatchTextView);
	     
		  mOKButton.setOnClickListener(this);
		  mCancelButton.setOnClickListener(this);
	}

	public void onClick(View aView) 
	{
			if (aView == mOKButton)
			{
				// Only the first field is checked for emptiness. An empty second field fails the
				// match check below instead.
				if (mPasswordEditText.getText().toString().equals(""))
				{
		        	mPasswordMatchTextView.setText("Please input password!");
		        	mPasswordMatchTextView.setVisibility(View.VISIBLE);
				}
				else if (mPasswordEditText.getText().toString().equals(mRetypePasswordEditText.getText().toString()) == false)
		        {
		        	// The comparison is exact, so case and spaces count. For example, "Abc" and
		        	// "abc " both fail against "abc".
		        	mPasswordMatchTextView.setText("Passwords do not match!");
		        	mPasswordMatchTextView.setVisibility(View.VISIBLE);
		        }
				else
				{
					((SetPasswordDialogProcessor) mContext).ProcessPasswordsMatch(mPasswordEditText.getText().toString());
					dismiss();
				}
			}
			else if (aView == mCancelButton)
			{
				dismiss();
			}
	}
}
