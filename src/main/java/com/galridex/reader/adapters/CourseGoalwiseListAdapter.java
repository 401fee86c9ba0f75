/*
 * Shows one assessment result card per goal. Each card has the goal title, localized labels,
 * correct, incorrect and skipped counts, marks, and a donut chart. The chart is given the correct
 * and incorrect shares of the goal's total questions, expressed as angles out of 360 degrees.
 * Labels are looked up once in the constructor and reused on every bind.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class CourseGoalwiseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AssessmentGoalsEntity> mGoalsList;
    private String  marksLabel;
    private String correctLabel;
    private String inCorrectLabel;
    private String skippedLabel;
    /**
     * The four labels are resolved once here instead of on each bind.
     */
    public CourseGoalwiseListAdapter(ArrayList<AssessmentGoalsEntity> list) {
        this.mGoalsList = list;
        ApplicationLevel appLevelInstance = ApplicationLevel.getInstance();
        marksLabel = appLevelInstance.getSpString(R.string.marks, "marks");
        correctLabel = appLevelInstance.getSpString(R.string.correct, "correct");
        inCorrectLabel = appLevelInstance.getSpString(R.string.incorrect, "incorrect");
        skippedLabel = appLevelInstance.getSpString(R.string.skipped, "skipped");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goal_wise_report_item, parent, false);
        return new CourseGoalwiseListAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CourseGoalwiseListAdapter.ItemViewHolder itemViewHolder = (CourseGoalwiseListAdapter.ItemViewHolder) holder;
        AssessmentGoalsEntity entity = mGoalsList.get(position);
        itemViewHolder.mGoalTitle.setText(entity.getGoalTitle());
        itemViewHolder.mMarksLabel.setText(marksLabel);
        itemViewHolder.mCorrectLabel.setText(correctLabel);
        itemViewHolder.mInCorrectLabel.setText(inCorrectLabel);
        itemViewHolder.mSkippedLabel.setText(skippedLabel);
        itemViewHolder.mCorrectCount.setText(String.valueOf(entity.getCorrectQuestions()));
        itemViewHolder.mInCorrectCount.setText(String.valueOf(entity.getIncorrectQuestions()));
        itemViewHolder.mSkippedCount.setText(String.valueOf(entity.getSkipped()));
        itemViewHolder.mMarks.setText(String.valueOf(entity.getMarksObtained()));
        // Multiplying before the integer division keeps precision: 7 correct of 20 gives 7*360/20
        // = 126, while dividing first would give 0 for any count below the total; 2 of 7 gives
        // 720/7 = 102, with the fraction truncated.
        int correctQuestionsAngle = entity.getCorrectQuestions() * 360 / entity.getTotalQuestions();
        int incorrectQuestionsAngle = entity.getIncorrectQuestions() * 360 / entity.getTotalQuestions();
        // Only the correct and incorrect angles are passed; the skipped count is not given to the
        // chart.
        itemViewHolder.mDonutChart.setDonutChartIndexes(correctQuestionsAngle, incorrectQuestionsAngle);

    }

    @Override
    public int getItemCount() {
        return mGoalsList.size();
    }

    /**
     * Holds one goal card's views; onBindViewHolder writes to its fields directly.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView  mGoalTitle;
        private TextView mMarks;
        private TextView mMarksLabel;
        private TextView mCorrectCount, mInCorrectCount, mSkippedCount,
                mCorrectLabel, mInCorrectLabel, mSkippedLabel;
        private DonutChart mDonutChart;

        public ItemViewHolder(View view) {
            super(view);
            mGoalTitle = (TextView) view.findViewById(R.id.goal_title);
            mMarks = (TextView) view.findViewById(R.id.goal_marks);
            mMarksLabel = (TextView) view.findViewById(R.id.marks_label);
            mCorrectCount = (TextView) view.findViewById(R.id.correct_questions_count);
            mInCorrectCount = (TextView) view.findViewById(R.id.incorrect_questions_count);
            mSkippedCount = (TextView) view.findViewById(R.id.skipped_questions_count);
            // The ids answered_text, unanswered_text and not_visited_text hold the correct,
            // incorrect and skipped labels.
            mCorrectLabel= (TextView) view.findViewById(R.id.answered_text);
            mInCorrectLabel = (TextView) view.findViewById(R.id.unanswered_text);
            mSkippedLabel = (TextView) view.findViewById(R.id.not_visited_text);
            mDonutChart = (DonutChart) view.findViewById(R.id.donut_chart);
        }

    }

}
