/*
 * A dialog that creates or renames a protected folder, following the same flow as the album dialog
 * and reusing NewAlbumDialog's OPEN_TYPE constants for mOpenType. On the create path, the supplied
 * images are passed with the stored context to protectImages under the new folder's id. After
 * that, the owning image list is told to rebuild its finder. Cancel only closes, and an empty name
 * leaves the database untouched on both paths.
 */
package com.melvidex.photo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

public class NewProtectedFolderDialog extends Dialog implements android.view.View.OnClickListener {

	private Button mOKButton;
	private Button mCancelButton;
	private EditText mFolderNameEditText;
	public ArrayList<ImageAdapterItem> mListOfImagesToInsert = null;
	public CommonListAdapterItem mProtectedFolder = null;
	/**
	 * Set by every constructor, because protectImages needs a Context on the create path.
	 */
	Context mContext;
	public int mOpenType;

	
	public NewProtectedFolderDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public NewProtectedFolderDialog(Context context) {
        super(context);
        mContext = context;
    }

    protected NewProtectedFolderDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_protected_folder_dialog);
        mOKButton = (Button) findViewById(R.id.okButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mFolderNameEditText = (EditText) findViewById(R.id.folderNameEditText);
        
        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        
        setTitle("New protected folder");
        
        if(mOpenType == NewAlbumDialog.OPEN_TYPE_EDIT) {
        	setTitle("Edit protected folder");
        	mFolderNameEditText.setText(mProtectedFolder.title);
        	mFolderNameEditText.selectAll();
        }
        
    }

	@Override
	public void onClick(View aView) {
		if(aView == mOKButton) {			
			// Disabling OK first blocks a second tap from creating a duplicate folder before the
			// dialog closes.
			mOKButton.setEnabled(false);
			if(mOpenType == NewAlbumDialog.OPEN_TYPE_NEW) {
				String folderName = mFolderNameEditText.getText().toString();
				if(!folderName.equals("")) {
					long protectedFolderID = Globals.mDatabaseWrapper.createNewProtectedFolder(folderName);
					if(mListOfImagesToInsert != null) {
						Globals.mDatabaseWrapper.protectImages(mListOfImagesToInsert, mContext, protectedFolderID);
						// The owner exists only if the caller set one, and it must then be a
						// ListOfImagesActivity for this cast; without an owner the image finder is
						// not recreated.
						if(getOwnerActivity() != null)
							((ListOfImagesActivity)getOwnerActivity()).createImageFinder();
					}
				}
			}
			else if(mOpenType == NewAlbumDialog.OPEN_TYPE_EDIT) {
				String folderName = mFolderNameEditText.getText().toString();
				// The in-memory item is updated along with the stored name. An empty name changes
				// nothing, as on the create path.
				if(!folderName.equals("")) {
					mProtectedFolder.title = folderName;
					Globals.mDatabaseWrapper.updateProtectedFolderName(mProtectedFolder.id, folderName);
				}
			}
			this.dismiss();
		}
		else if(aView == mCancelButton) {
			this.dismiss();
		}
	}
	
}
