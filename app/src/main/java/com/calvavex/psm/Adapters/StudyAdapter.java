/*
 * Lists study fields as RecyclerView rows. Each row pairs a caption from the key list with the
 * value at the same index, and the value is shown as a hint in an editable field. The row count
 * follows the key list.
 */
package com.calvavex.psm.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.calvavex.pacsscanmobile.R;

import java.util.ArrayList;

public class StudyAdapter extends RecyclerView.Adapter<StudyAdapter.ViewHolder> {

    private static final String TAG = "StudyAdapter";
    //vars
    private ArrayList<String> mKeys = new ArrayList<>();
    private ArrayList<String> mValues = new ArrayList<>();
    private Context mContext;


    /**
     * Takes the context first and the values before the keys, the reverse of PatientInfoAdapter.
     * Swapping the two lists would put values in the captions and captions in the hints.
     */
    public StudyAdapter(Context mContext, ArrayList<String> mValues, ArrayList<String> mKeys) {
        this.mContext = mContext;
        this.mValues = mValues;
        this.mKeys = mKeys;
    }
    @NonNull
    @Override
    public StudyAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_activity_study_item, parent, false);

        return new StudyAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: called");

        // The same position indexes both lists, so mValues needs at least as many entries as
        // mKeys.
        holder.studyItemKey.setText(mKeys.get(position));
        // The value is shown only as a hint. The field text is emptied, also of text typed into a
        // reused row, and nothing here reads typed input back.
        holder.studyItemValue.setText("");
        holder.studyItemValue.setHint(mValues.get(position));

    }

    @Override
    public int getItemCount() {
        return mKeys.size();
    }

    /**
     * Finds the row's views once, when the row is created, so binding only sets text on these
     * cached references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView studyItemKey;
        EditText studyItemValue;
        ConstraintLayout constraintLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            studyItemKey = itemView.findViewById(R.id.main_activity_study_key);
            studyItemValue = itemView.findViewById(R.id.main_activity_study_value);
            constraintLayout = itemView.findViewById(R.id.main_activity_study_parent_layout);

        }
    }
}
