/*
 * Draws the numbered circles of a question palette, one per revise-question entry, each styled by
 * that question's status. A tap reports the circle's zero-based index to the ItemClickListener
 * supplied by the caller. Text colours arrive from the constructor as resolved colour ints.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ReviseQuestionsEntity;

import java.util.ArrayList;

public class AssessmentLeftGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ReviseQuestionsEntity> reviseQuestionList;
    private ItemClickListener mClickListener;
    /**
     * Resolved colour values, not resource ids, because they go straight to setTextColor. Gray is
     * used on the outlined circles and white on the filled green and red ones.
     */
    int colorGray;
    int colorWhite;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public AssessmentLeftGridAdapter(ArrayList<ReviseQuestionsEntity> reviseQuestionList,
                                     ItemClickListener itemClickListener, int colorGray, int colorWhite) {
        this.reviseQuestionList = reviseQuestionList;
        mClickListener = itemClickListener;
        this.colorGray = colorGray;
        this.colorWhite = colorWhite;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.assessment_left_grid_item, parent, false);

        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((GridViewHolder)holder).bind(position);
    }

    @Override
    public int getItemCount() {
        return reviseQuestionList.size();
    }

    public void updateEntries(ArrayList<ReviseQuestionsEntity> entries) {
        reviseQuestionList = entries;
        notifyDataSetChanged();
    }

    private class GridViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        GridViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.question_number_label);
        }

        private void bind(final int position) {
            // Labels are one-based: position 0 shows "1" and position 9 shows "10".
            title.setText(String.valueOf(position + 1));

            // Status is matched ignoring case: "answered" gives green and "skipped" gives red,
            // while any other value gets the outline and gray text. Each branch sets both the
            // background and the text colour, so a recycled circle carries over neither.
            if (reviseQuestionList.get(position).getQuestionStatus().equalsIgnoreCase("answered")) {
                title.setBackgroundResource(R.drawable.bg_circular_green);
                title.setTextColor(colorWhite);
            } else if (reviseQuestionList.get(position).getQuestionStatus().equalsIgnoreCase("skipped")) {
                title.setBackgroundResource(R.drawable.bg_circular_red);
                title.setTextColor(colorWhite);
            } else {
                title.setBackgroundResource(R.drawable.bg_cicular_border);
                title.setTextColor(colorGray);
            }

            // The captured zero-based position is reported, not the label, so tapping the circle
            // labelled "3" calls onItemClick(2).
            title.setOnClickListener(view -> mClickListener.onItemClick(position));
        }
    }
}
