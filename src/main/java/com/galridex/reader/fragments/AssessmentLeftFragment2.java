/*
 * Builds the drawer's question grid from AssessmentDataManager each time its view is created, and
 * keeps the list static so the player can update statuses. REVISE_QUESTIONS_LIST is rebuilt in
 * onCreateView, sAdapter points at the newest grid, and udateReviseQuestionAdapter pushes the
 * current list into it; taps go back to the hosting AssessmentPlayerActivity2.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.adapters.AssessmentLeftGridAdapter;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.utility.AssessmentDataManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The question grid in the player's drawer. REVISE_QUESTIONS_LIST holds one status per question
 * of the test in AssessmentDataManager; questions already answered in a resumed attempt start as
 * answered. A tap jumps to the question and closes the drawer.
 */
public class AssessmentLeftFragment2 extends Fragment implements AssessmentLeftGridAdapter.ItemClickListener {

    /**
     * Static so the player can change a question's status without a reference to this fragment;
     * each onCreateView replaces it rather than clearing it, so a reference kept from before goes
     * stale.
     */
    public static ArrayList<ReviseQuestionsEntity> REVISE_QUESTIONS_LIST = new ArrayList<>();
    /**
     * The newest grid's adapter, shared with udateReviseQuestionAdapter; onDestroyView clears it
     * only while it is still this fragment's own.
     */
    private static AssessmentLeftGridAdapter sAdapter;
    private AssessmentLeftGridAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assessment_left_fragment, container, false);
        AssessmentDataManager dataManager = AssessmentDataManager.getInstance();
        JSONObject answers = dataManager.getUserAnswers();
        REVISE_QUESTIONS_LIST = new ArrayList<>();
        for (int i = 0; i < dataManager.getTotalQuestionCount(); i++) {
            // Answers are keyed by the trimmed question id and hold a JSON array; no answer map,
            // no entry for the id, or an empty array all mean not visited, so no question starts
            // as skipped.
            JSONArray answer = answers == null ? null : answers.optJSONArray(dataManager.getQuestionByIndex(i).getQuestionId().trim());
            ReviseQuestionsEntity entity = new ReviseQuestionsEntity();
            entity.setQuestionStatus(answer != null && answer.length() > 0
                    ? AssessmentPlayerActivity2.QUESTION_STATUS_ANSWERED : AssessmentPlayerActivity2.QUESTION_STATUS_NOT_VISITED);
            REVISE_QUESTIONS_LIST.add(entity);
        }
        RecyclerView grid = view.findViewById(R.id.question_grid);
        // Five columns, so question index 11 sits in the third row, second column (11 = 2 × 5 +
        // 1).
        grid.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mAdapter = new AssessmentLeftGridAdapter(REVISE_QUESTIONS_LIST, this,
                getResources().getColor(R.color.dark_grey), getResources().getColor(R.color.white));
        // Set after each build so status updates always reach the grid created last.
        sAdapter = mAdapter;
        grid.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // a player opened before this one closed keeps its own grid
        if (sAdapter == mAdapter) {
            sAdapter = null;
        }
        super.onDestroyView();
    }

    public static void udateReviseQuestionAdapter() {
        if (sAdapter != null) {
            // Passes the whole static list, so callers change entries in REVISE_QUESTIONS_LIST
            // first and then call this; with no live grid it does nothing.
            sAdapter.updateEntries(REVISE_QUESTIONS_LIST);
        }
    }

    @Override
    public void onItemClick(int position) {
        // The grid position equals the question index because the list was built in question
        // order; getActivity is null once detached, so a late tap is ignored.
        AssessmentPlayerActivity2 player = (AssessmentPlayerActivity2) getActivity();
        if (player != null) {
            player.jumpToQuestion(position);
            player.toggleLeftPanel();
        }
    }
}
