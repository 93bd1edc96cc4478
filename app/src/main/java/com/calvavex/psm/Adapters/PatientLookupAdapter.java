/*
 * Drives an expandable list where each group row is a patient and its child rows are that
 * patient's studies. Groups follow the patient list in order. Children are found by using the
 * group's Patient as a key into the studies map, so every listed patient needs an entry there.
 * Group rows show the name, MRN, formatted birth date and sex. Child rows show the accession
 * number, the formatted date and a first line whose caption and content depend on a lookup setting
 * read from DefaultPreferences.
 */
package com.calvavex.psm.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.models.Patient;
import com.calvavex.psm.models.Study;

import java.util.HashMap;
import java.util.List;

public class PatientLookupAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<Patient> mPatientHeader_data;
    private HashMap<Patient, List<Study>> mChild_titles;

    /**
     * These label fields are shared by all rows. Each getGroupView or getChildView call points
     * them at the views of the row being built, so between calls they refer only to the last row
     * bound.
     */
    TextView mPatientNameLabel;
    TextView mMrnLabel;
    TextView mDobLabel;
    TextView mSexLabel;

    TextView mStudyDescriptionLabel;
    TextView mStudyDescriptionLabelOnly;

    TextView mDateLabel;
    TextView mAccessionNumberLabel;
    TextView mAccessionNumberLabelOnly;

    ApplicationUtility mAppUtility;


    /**
     * Sets only the context. The patient list, the studies map and the date utility stay null, so
     * the list methods need an adapter built with the three-argument constructor.
     */
    public PatientLookupAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps both collections by reference. The map's keys must equal the Patient objects in the
     * list, because HashMap lookup matches them by equals and hashCode.
     */
    public PatientLookupAdapter(Context context, List<Patient> patient, HashMap<Patient, List<Study>> studies) {
        mContext = context;
        mChild_titles = studies;
        mPatientHeader_data = patient;
        mAppUtility = new ApplicationUtility(context);

    }

    @Override
    public int getGroupCount() {
        return mPatientHeader_data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is the size of the map entry for the patient at this group position, so an
        // empty study list gives a group with no children.
        return this.mChild_titles.get(this.mPatientHeader_data.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mPatientHeader_data.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.mChild_titles.get(this.mPatientHeader_data.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are group and child positions, which change when the data changes, so false is the
     * matching answer here.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Patient patient = (Patient) getGroup(groupPosition);
        // Rows are recycled: a layout is inflated only when the list offers no old one. Every
        // label is rewritten below, so no text from another patient stays behind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.patient_lookup_parent_layout, null);
        }
        mPatientNameLabel = convertView.findViewById(R.id.patient_lookup_header_patient_name_textfield);
        mMrnLabel = convertView.findViewById(R.id.patient_lookup_header_mrn_label);
        mDobLabel = convertView.findViewById(R.id.patient_lookup_header_dob_label);
        mSexLabel = convertView.findViewById(R.id.patient_lookup_header_sex_label);

        mPatientNameLabel.setText(patient.getName());
        mMrnLabel.setText(patient.getMRN());
        mDobLabel.setText(mAppUtility.formatDateForDisplay(patient.getDOB()));
        mSexLabel.setText((patient.getSex()));

        ConstraintLayout layout = convertView.findViewById(R.id.patient_lookup_heading_item);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Study study = (Study) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.patient_lookup_child_layout, null);
        }
        ConstraintLayout layout = convertView.findViewById(R.id.patient_lookup_child_item);

        mStudyDescriptionLabel = convertView.findViewById(R.id.patient_lookup_child_studydescription_label);
        mStudyDescriptionLabelOnly = convertView.findViewById(R.id.patient_lookup_activity_study_desc_label_only);
        mDateLabel = convertView.findViewById(R.id.patient_lookup_child_date_label);
        mAccessionNumberLabel = convertView.findViewById(R.id.patient_lookup_child_accession_label);

        mDateLabel = convertView.findViewById(R.id.patient_lookup_child_date_label);

        mAccessionNumberLabelOnly = convertView.findViewById(R.id.patient_lookup_activity_accession_number_label_only);

        // The setting is read from preferences for each child row, so a change takes effect as
        // rows are redrawn. equals is called on the returned value, so it must not be null.
        String lookupValue = new DefaultPreferences(mContext).getLookupValue();
        // In this lookup mode the first line shows the performing physician instead of the study
        // description, and the caption changes to match.
        if (lookupValue.equals("QUERY_EPIC_WS")){
            mStudyDescriptionLabelOnly.setText("Perf. Physician:");
            mStudyDescriptionLabel.setText(study.getPerfPhysician());
            }else{
            mStudyDescriptionLabelOnly.setText("Study Desc:");
            mStudyDescriptionLabel.setText(study.getDesc());
        }

        mAccessionNumberLabel.setText(study.getAcc());

        mDateLabel.setText(mAppUtility.formatDateForDisplay(study.getDate()));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
