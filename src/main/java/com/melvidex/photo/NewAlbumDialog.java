/*
 * A dialog that creates a named album, optionally filled with a list of images, or renames an
 * existing album. The caller sets mOpenType before the dialog is shown, because onCreate reads it.
 * It also sets mAlbum for an edit, or mListOfImagesToInsert for a new album that should get
 * images. OK writes through Globals.mDatabaseWrapper and then closes; Cancel only closes.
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

public class NewAlbumDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Values for mOpenType. Any other value, including the default 0, gives the "New album" title,
	 * and OK then only closes the dialog.
	 */
	public static final int OPEN_TYPE_NEW = 1;
	public static final int OPEN_TYPE_EDIT = 2;
	
	private Button mOKButton;
	private Button mCancelButton;
	private EditText mAlbumNameEditText;
	public ArrayList<ImageAdapterItem> mListOfImagesToInsert = null;
	/**
	 * Must be non-null when mOpenType is OPEN_TYPE_EDIT, since onCreate reads its title and
	 * onClick writes it back.
	 */
	public CommonListAdapterItem mAlbum = null;
	public int mOpenType;

	
	public NewAlbumDialog(Context context, int theme) {
        super(context, theme);
    }

    public NewAlbumDialog(Context context) {
        super(context);
    }

    protected NewAlbumDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_album_dialog);
        mOKButton = (Button) findViewById(R.id.okButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mAlbumNameEditText = (EditText) findViewById(R.id.albumNameEditText);
        
        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        
        setTitle("New album");
        
        if(mOpenType == OPEN_TYPE_EDIT) {
        	setTitle("Edit album");
        	mAlbumNameEditText.setText(mAlbum.title);
        	mAlbumNameEditText.selectAll();
        }
        
    }

	@Override
	public void onClick(View aView) {
		if(aView == mOKButton) {			
			// OK is disabled before the database work, so a second tap cannot create a second
			// album before dismiss takes effect.
			mOKButton.setEnabled(false);
			if(mOpenType == OPEN_TYPE_NEW) {
				String albumName = mAlbumNameEditText.getText().toString();
				// An empty name stores nothing, and the dialog still closes.
				if(!albumName.equals("")) {
					long newAlbumID = Globals.mDatabaseWrapper.createNewAlbum(albumName);
					// Images are added only when a list was supplied, under the id that
					// createNewAlbum returned.
					if(mListOfImagesToInsert != null) {
						Globals.mDatabaseWrapper.insertImagesIntoAlbum(mListOfImagesToInsert, newAlbumID);
					}
				}
			}
			else if(mOpenType == OPEN_TYPE_EDIT) {
				String albumName = mAlbumNameEditText.getText().toString();
				// The in-memory item is updated along with the stored name. An empty name changes
				// nothing, as on the create path.
				if(!albumName.equals("")) {
					mAlbum.title = albumName;
					Globals.mDatabaseWrapper.updateAlbumName(mAlbum.id, albumName);
				}
			}
			this.dismiss();
		}
		else if(aView == mCancelButton) {
			this.dismiss();
		}
	}
	
}
