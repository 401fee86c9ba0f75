/*
 * Shows assessment goals as cells with a title, a circular progress view and a remark. Each cell
 * is colored by the goal's completion percentage. bind turns the percentage string into one of
 * three color and remark bands, or a grey "0%" state when the value is "nan".
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class AssessmentGoalsGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private Context context;
	ArrayList<AssessmentGoalsEntity> mGoalsList;

	public AssessmentGoalsGridViewAdapter2(Context context, ArrayList<AssessmentGoalsEntity> mGoalsList){
		this.mGoalsList = mGoalsList;
		this.context = context;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.goals_gridview_collumn_item, parent, false);
		return new AssessmentGoalsGridViewAdapter2.GoalsHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
		AssessmentGoalsGridViewAdapter2.GoalsHolder myHolder = (AssessmentGoalsGridViewAdapter2.GoalsHolder) holder;
		final AssessmentGoalsEntity item = mGoalsList.get(pos);
		myHolder.bind(item, pos);
	}

	@Override
	public int getItemCount() {
	       return mGoalsList.size();
	}

	/**
	 * Replaces the list reference and redraws every cell.
	 */
	public void updateEntries(ArrayList<AssessmentGoalsEntity> dataList) {
		mGoalsList = dataList;
		notifyDataSetChanged();
	}

	private class GoalsHolder extends RecyclerView.ViewHolder {
		CircleProgressView circularProgressBar;
		TextView goalsListTextView;
		TextView commentTextView;

		public GoalsHolder(View itemView) {
			super(itemView);
			circularProgressBar = (CircleProgressView) itemView.findViewById(R.id.circleView);
			goalsListTextView = (TextView) itemView.findViewById(R.id.asmt_goals_textview);
			commentTextView = (TextView) itemView.findViewById(R.id.asmt_remark_textview);
		}

		public void bind(AssessmentGoalsEntity item, int position) {
			goalsListTextView.setText(item.getGoalTitle());
			// The string "nan" marks a goal with no score. It goes to the grey 0% branch below.
			if(!item.getCompletePercentage().equals("nan")) {
				// Math.round rounds half up. "65.6" becomes 66 and lands in the top band, and
				// "34.5" becomes 35 and lands in the middle band.
				int percentage = (int) Math.round(Double.parseDouble(item.getCompletePercentage()));
				circularProgressBar.setMaxValue(100f);
                // Resets to 0 before setValueAnimated, so a recycled cell animates up from zero
                // rather than from its previous value.
                circularProgressBar.setValue(0f);
                // The bands are 66 and above (outstanding), 35 to 65 (good), and below 35 (bad).
                // Each sets matching bar, unit and remark colors.
                if (percentage >= 66) {
					circularProgressBar.setBarColor(0xFF009688);
					circularProgressBar.setRimColor(0xAA83D0C9);
					circularProgressBar.setUnitColor(0xFF009688);
					circularProgressBar.setValueAnimated(percentage);
					circularProgressBar.setText(percentage + "%");
					circularProgressBar.setupPaints();
					commentTextView.setTextColor(0xFF009688);
					commentTextView.setText(context.getResources().getString(R.string.remark_outstanding));
                } else if (percentage >= 35) {
					circularProgressBar.setBarColor(0xFFFFCF75);
					circularProgressBar.setRimColor(0xAAFFEA96);
					circularProgressBar.setUnitColor(0xFFFFCF75);
					circularProgressBar.setValueAnimated(percentage);
					circularProgressBar.setText(percentage + "%");
					circularProgressBar.setupPaints();
					commentTextView.setTextColor(0xFFFFCF75);
					commentTextView.setText(context.getResources().getString(R.string.remark_good_performance));
                } else {
					circularProgressBar.setBarColor(0xFFFA5C6C);
					circularProgressBar.setRimColor(0xAAFF99A7);
					circularProgressBar.setUnitColor(0xFFFA5C6C);
					circularProgressBar.setValueAnimated(percentage);
					circularProgressBar.setText(percentage + "%");
					circularProgressBar.setupPaints();
					commentTextView.setTextColor(0xFFFA5C6C);
					commentTextView.setText(context.getResources().getString(R.string.remark_bad_performance));
                }
            }
			else {
				// With no score, the bar and rim share one grey and the value is set to 0 without
				// animation.
				circularProgressBar.setMaxValue(100f);
                circularProgressBar.setBarColor(0xFFD6D6D6);
                circularProgressBar.setRimColor(0xFFD6D6D6);
				circularProgressBar.setText("0%");
                circularProgressBar.setValue(0f);
                // The remark comes from ApplicationLevel's getSpString, which takes both the
                // resource id and the key name, not from the string resources alone.
                String status = ApplicationLevel.getInstance().getSpString(R.string.remark_un_attempted,"remark_un_attempted");
                commentTextView.setText(status);
                commentTextView.setTextColor(context.getResources().getColor(R.color.text_color_normal));
            }
		}

	}
}
