/*
 * Shows patient fields as RecyclerView rows. Each row pairs a label from the key list with the
 * entry at the same index in the value list, and the value appears as a hint in an editable field.
 * The row count comes from the key list alone.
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

public class PatientInfoAdapter extends RecyclerView.Adapter<PatientInfoAdapter.ViewHolder> {

    private static final String TAG = "PatientInfoAdapter";
    //vars
    private ArrayList<String> mKeys = new ArrayList<>();
    private ArrayList<String> mValues = new ArrayList<>();
    private Context mContext;


    /**
     * Arguments come in the order keys, values, context, unlike StudyAdapter, which takes the
     * context first and the values before the keys. Both lists are kept by reference.
     */
    public PatientInfoAdapter(ArrayList<String> mKeys, ArrayList<String> mValues, Context mContext) {
        this.mKeys = mKeys;
        this.mValues = mValues;
        this.mContext = mContext;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.patient_info_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: called");

        // The same position indexes both lists, so mValues needs at least as many entries as
        // mKeys.
        holder.patientInfoKey.setText(mKeys.get(position));
        // The value goes in as a hint, so the field starts empty and shows it greyed. Nothing here
        // copies typed text back into mValues, and text typed into a reused row is cleared.
        holder.patientInfoValue.setText("");
        holder.patientInfoValue.setHint(mValues.get(position));

    }

    @Override
    public int getItemCount() {
        return mKeys.size();
    }

    /**
     * Finds the row's views once, when the row is created, so onBindViewHolder only sets text on
     * these cached references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView patientInfoKey;
        EditText patientInfoValue;
        ConstraintLayout constraintLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            patientInfoKey = itemView.findViewById(R.id.patient_info_key_label);
            patientInfoValue = itemView.findViewById(R.id.patient_info_value_label);
            constraintLayout = itemView.findViewById(R.id.parent_layout);

        }
    }
}
