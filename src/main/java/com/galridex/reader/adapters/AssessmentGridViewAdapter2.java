/*
 * Binds a list of assessment entities into grid cells, each showing a title, a question count and
 * a total time, plus a take-test control and a report control. Attempted assessments show the
 * report control. Attempted live ones hide take-test, other attempted ones relabel it as a retake,
 * and unattempted ones show only take-test. Take-test hands the entity to the hosting
 * AssessmentDetailActivity's openAssessment, and the report starts
 * CourseAssessmentAnalyticsActivity. Both clicks read the row index from the view tag and look it
 * up in whatever list updateEntries last installed.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.entities.AssessmentEntity;

import java.util.ArrayList;

public class AssessmentGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list. updateEntries replaces it whole, and both row listeners read it again at click
     * time rather than keeping the entity they were bound with.
     */
    private ArrayList<AssessmentEntity> mAssessmentList;
    private Context context;
    /**
     * The constructor's context, cast to the detail activity; the take-test listener uses it to
     * open an assessment.
     */
    private AssessmentDetailActivity mAssessmentDetailActivity;
    private ApplicationLevel mApp;
    public static boolean mIsPostActive;
    public static boolean mIsShowResult = true;
    public static String mOnSubmitMessage = "";

    public AssessmentGridViewAdapter2(Context c, ArrayList<AssessmentEntity> assessmentList) {
        mAssessmentList = assessmentList;
        this.context = c;
        mApp = ApplicationLevel.getInstance();
        // The constructor's context must be an AssessmentDetailActivity; any other context throws
        // ClassCastException here, before any row is bound.
        mAssessmentDetailActivity = (AssessmentDetailActivity)c;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.assessment_gridview_collumn_item, parent, false);

        return new AssessmentHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((AssessmentHolder)holder).bind(mAssessmentList.get(position), position);
    }

    @Override
    public int getItemCount() {
        if (mAssessmentList != null) {
            return mAssessmentList.size();
        } else {
            return -1;
        }
    }

    public void updateEntries(ArrayList<AssessmentEntity> entities) {
        mAssessmentList = entities;
        notifyDataSetChanged();
    }

    private class AssessmentHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView totalTimeTextView;
        TextView questionCountTextView;
        TextView takeTestButton;
        TextView showReportButton;
        View seperator;

        public AssessmentHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.asmt_title);
            totalTimeTextView = (TextView) itemView.findViewById(R.id.asmt_total_time);
            questionCountTextView=(TextView) itemView.findViewById(R.id.asmt_question_count);
            takeTestButton=(TextView) itemView.findViewById(R.id.asmt_take_test_button);
            showReportButton=(TextView) itemView.findViewById(R.id.asmt_show_report_button);
            seperator = itemView.findViewById(R.id.asmt_seperator);

        }

        public void bind(final AssessmentEntity entity, int position) {
            titleTextView.setText(entity.getTitle());
            // The row index is stored on both controls so the listeners can read it back when
            // clicked. After updateEntries the lookup then resolves against the new list.
            takeTestButton.setTag(position);
            showReportButton.setTag(position);

            // Compared case-sensitively with "true", so any other value, such as "True", takes the
            // unattempted branch.
            if (entity.getIsAttempted().equals("true")) {
                showReportButton.setVisibility(View.VISIBLE);

                    // An attempted live assessment offers only its report, so take-test and the
                    // separator between the two controls are both hidden. The type match is
                    // case-sensitive.
                    if (entity.getType().equals("live")) {

                        takeTestButton.setVisibility(View.GONE);
                        seperator.setVisibility(View.GONE);
                    } else {

                        // A non-live attempted assessment keeps take-test, relabelled as a retake,
                        // and shows the separator because both controls are present.
                        takeTestButton.setText(mApp.getSpString(R.string.retaketest, "retaketest"));
                        takeTestButton.setVisibility(View.VISIBLE);
                        seperator.setVisibility(View.VISIBLE);
                    }

            } else {
                // Visibility of takeTestButton is reset to VISIBLE here, so a recycled row
                // that was hidden by the live branch shows it again.
                takeTestButton.setText(mApp.getSpString(R.string.taketest, "taketest"));
                takeTestButton.setVisibility(View.VISIBLE);
                showReportButton.setVisibility(View.GONE);
                seperator.setVisibility(View.GONE);
            }
            // The count and time are passed as format arguments to the looked-up strings, so the
            // wording and units come from the string resources.
            String questionCount = mApp.getSpString(R.string.questionscount, "questionscount", entity.getTotalQuestionCount());
            questionCountTextView.setText(questionCount);
            String timeInMin = mApp.getSpString(R.string.time_in_minutes, "time_in_minutes", entity.getTotalTime());
            totalTimeTextView.setText(timeInMin);

            // Opens the entity at the tagged index with instant report off and an empty
            // post-submit message.
            takeTestButton.setOnClickListener(view->{
                    Integer pos = (Integer)view.getTag();
                    AssessmentEntity newEntity = mAssessmentList.get(pos);
                    mAssessmentDetailActivity.openAssessment(newEntity, false, "");
            });


            showReportButton.setOnClickListener(view->{
                    Integer pos = (Integer) view.getTag();
                    AssessmentEntity newEntity = mAssessmentList.get(pos);

                    // The report screen receives the id, the trimmed title and the trimmed type,
                    // with instant report off and an empty post-submit message.
                    Intent i = new Intent(context, CourseAssessmentAnalyticsActivity.class);
                    i.putExtra("ASSESSMENT_id", newEntity.getAssessmentId());
                    i.putExtra("ASSESSMENT_TITLE", newEntity.getTitle().trim());
                    i.putExtra("ASSESSMENT_TYPE", newEntity.getType().trim());
                    i.putExtra("INSTANT_REPORT", false);
                    i.putExtra("POST_SUBMIT_MESSAGE","");
                    context.startActivity(i);
            });
        }
    }
}
