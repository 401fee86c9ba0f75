/*
 * Shows recently taken assessments with a score, a percentage and report and take-test controls.
 * Each bind derives the maximum marks and the percentage from the entity. Both are coloured
 * through HTML font tags, red below 60 percent and green otherwise, and take-test is hidden for
 * live assessments. Report opens CourseAssessmentAnalyticsActivity with the assessment's id, title
 * and type. Take-test goes through openAssessment, which starts a LoadAssessmentTask in the
 * background. Both click handlers read the row index from view tags and look it up in whatever
 * list updateEntries last installed.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AssessmentRecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentRecentEntity> recentAssessmentList;
    private Context context;
    /**
     * Holds the most recently started load task; each openAssessment call replaces the reference
     * with a new task.
     */
    private LoadAssessmentTask mLoadAssessmentTask;


    public AssessmentRecentAdapter(Context c, ArrayList<AssessmentRecentEntity> assessmentList) {
        this.context = c;
        recentAssessmentList = assessmentList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.assessment_recent_gridview_item, parent, false);

        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((RecentViewHolder)holder).bind(recentAssessmentList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return recentAssessmentList.size();
    }

    public void updateEntries(ArrayList<AssessmentRecentEntity> entities) {
        recentAssessmentList = entities;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // The item id is the position, so it follows the row slot, not the assessment shown in it.
        return i ;
    }

    private class RecentViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView scoreTextView;
        TextView percentTextView;
        TextView takeTest;
        TextView showReport;
        View separator;

        public RecentViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.asmt_title);
            scoreTextView = (TextView) itemView.findViewById(R.id.asmt_score);
            percentTextView = (TextView) itemView.findViewById(R.id.asmt_percent);
            separator = (View)itemView.findViewById(R.id.asmt_seperator);
            takeTest = (TextView)itemView.findViewById(R.id.asmt_take_test_button);
            showReport = itemView.findViewById(R.id.asmt_show_report_button);
        }


        public void bind(final AssessmentRecentEntity entity, int position) {
            titleTextView.setText(entity.getAssessmentTitle());
            String maxMarks;
            Double percent;
            // The maximum and the percentage share one denominator: 10 questions with no stored
            // total give a maximum of 30, so 30 marks obtained gives 100.0 percent.
            if (entity.getAssessmentTotalMarks() == null) {
                // Without a stored total, each question is worth 3 marks
                maxMarks = String.valueOf(entity.getTotalQuestions() * 3);
                percent = entity.getMarksObtained() / (entity.getTotalQuestions() * 3) * 100.0;
            } else {
                maxMarks = String.valueOf(entity.getAssessmentTotalMarks());
                // The stored total is truncated with intValue before dividing. A fractional total
                // therefore loses its fraction in the percentage but keeps it in the displayed
                // maximum.
                percent = entity.getMarksObtained() / entity.getAssessmentTotalMarks().intValue() * 100.0;
            }
            // "#.00" always prints two decimals but drops a zero integer part: 75 becomes "75.00"
            // and 0.5 becomes ".50".
            DecimalFormat df = new DecimalFormat("#.00");
            String preFixMarks;
            String preFixPercent;
            // Below 60 both figures are red, and from 60 up they are green. A percentage of zero
            // or less is written as a literal "0%", because the pattern would otherwise print
            // ".00%".
            if (percent < 60) {
                preFixMarks = "<font color='#EB5054'>"+df.format(entity.getMarksObtained())+"</font>";
                if (percent <= 0) {
                    preFixPercent = "<font color='#EB5054'>0%</font>";
                } else {
                    preFixPercent = "<font color='#EB5054'>"+df.format(percent)+"%</font>";
                }
            } else {
                preFixMarks = "<font color='#4CAF79'>"+df.format(entity.getMarksObtained())+"</font>";
                preFixPercent = "<font color='#4CAF79'>"+df.format(percent)+"%</font>";
            }
            // Html.fromHtml turns the font tags into coloured spans, so only the figures are
            // coloured; the "Your Score" and "Percentage" labels are fixed English text.
            scoreTextView.setText(Html.fromHtml("Your Score : " + preFixMarks + "/" + maxMarks));
            percentTextView.setText(Html.fromHtml("Percentage : " + preFixPercent));
            // Live assessments hide take-test and its separator; a recycled row shows them again.
            if (entity.getAssessmentType().equalsIgnoreCase("live")) {
                separator.setVisibility(View.GONE);
                takeTest.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.VISIBLE);
                takeTest.setVisibility(View.VISIBLE);
            }
            // Positions are tagged so each click handler can look up the entity in the list
            // current at click time.
            showReport.setTag(position);
            takeTest.setTag(position);

            showReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer tagPos = (Integer)view.getTag();
                    AssessmentRecentEntity recentEntity = recentAssessmentList.get(tagPos);

                    Intent i = new Intent(context, CourseAssessmentAnalyticsActivity.class);
                    i.putExtra("ASSESSMENT_id", recentEntity.getAssessmentId());
                    i.putExtra("ASSESSMENT_TITLE", recentEntity.getAssessmentTitle().trim());
                    i.putExtra("ASSESSMENT_TYPE", recentEntity.getAssessmentType().trim());
                    i.putExtra("INSTANT_REPORT", false);
                    i.putExtra("POST_SUBMIT_MESSAGE","");
                    context.startActivity(i);
                }
            });

            // Take-test reopens the assessment through openAssessment, with instant report off and
            // an empty post-submit message.
            takeTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer tagPos = (Integer)view.getTag();
                    AssessmentRecentEntity recentEntity = recentAssessmentList.get(tagPos);
                    openAssessment(recentEntity, false, "");
                }
            });
        }
    }

    /**
     * Builds a load task from the entity's title and id fields, read directly rather than through
     * getters. It runs on THREAD_POOL_EXECUTOR so it does not queue behind other AsyncTasks on the
     * default serial executor.
     */
    public void openAssessment(AssessmentRecentEntity recentEntity, boolean instantReport, String postSubmitMessage) {
        this.mLoadAssessmentTask = new LoadAssessmentTask(
                this.context,
                recentEntity.assessmentTitle,
                recentEntity.assessmentId,
                instantReport,
                postSubmitMessage);
        this.mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
