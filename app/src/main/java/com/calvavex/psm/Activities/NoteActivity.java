/*
 * Loads the note of the media item named by the "mediaID" extra into a text field. Save finishes
 * this screen and starts photo review with the pager index it was given. Only a changed note is
 * written: the old text goes into preferences keyed by media ID, the new text is saved through
 * RealmDBWrapper, and the item's ID goes back as "modifiedFile".
 */
package com.calvavex.psm.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.global.PACSScanMobileApp;

import java.util.HashMap;

/**
 * Edits the note of one media item of the current job, then returns to photo review.
 */
public class NoteActivity extends AppCompatActivity
{
    EditText mNoteEditText;
    Button mSaveButton;

    DefaultPreferences mDefaultPreferences;

    // The pager position and media ID photo review passed, and the note as it was
    int mImageIndex;
    String mMediaID;
    String mOldNote;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        mDefaultPreferences = new DefaultPreferences(this);
        // If the "image" extra is absent, the index falls back to 0.
        mImageIndex = getIntent().getIntExtra("image", 0);
        mMediaID = getIntent().getStringExtra("mediaID");

        mOldNote = PACSScanMobileApp.getJobManager().readMediaObject(mMediaID).getNote();
        // A null note becomes "", so an empty field left untouched compares equal to it and counts
        // as unchanged.
        if (mOldNote == null)
        {
            mOldNote = "";
        }

        mNoteEditText = findViewById(R.id.note_activity_edit_text);
        mSaveButton = findViewById(R.id.note_activity_save_button);
        mNoteEditText.setText(mOldNote);

        mSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String note = mNoteEditText.getText().toString();

                // Finishing before starting leaves one photo review screen on the stack instead of
                // a new one on top of this.
                finish();
                Intent intent = new Intent(NoteActivity.this, PhotoReviewActivity.class);
                intent.putExtra("mediaIndexFromEdit", mImageIndex);

                // An unchanged note is not a change
                if (!note.equals(mOldNote))
                {
                    // The old note is kept before it is overwritten
                    HashMap<String, String> oldNote = new HashMap<>();
                    // Each saved change adds a one-entry map from media ID to the note as it was
                    // before the edit.
                    oldNote.put(mMediaID, mOldNote);
                    mDefaultPreferences.addModifiedMediaNoteToArray(oldNote);

                    RealmDBWrapper realmDBWrapper = new RealmDBWrapper(NoteActivity.this);
                    realmDBWrapper.updateMediaObjectNote(mMediaID, note);
                    // Each save opens a new wrapper and destroys it after the one update.
                    realmDBWrapper.destroy();

                    // Photo review gets this extra only when the note really changed.
                    intent.putExtra("modifiedFile", mMediaID);
                }
                startActivity(intent);
            }
        });
    }
}
