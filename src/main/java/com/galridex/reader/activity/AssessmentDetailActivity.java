/*
 * Shows one chapter's assessments and goals in two RecyclerViews and fills in a completion
 * percentage for each goal from the server. onCreate reads the subject, the chapter entity and its
 * assessment list from the intent, starts LoadGoalCompleteData and binds both adapters. The task
 * fetches one report per goal on a background thread, writes the percentage into each goal entity
 * and refreshes the goals adapter on the main thread. onRestart repeats the load when the static
 * mRecentlyTakenAssessmentId matches an assessment in this chapter. onDestroy cancels both the
 * goal task and any LoadAssessmentTask started by openAssessment.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGoalsGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentDetailActivity extends AppCompatActivity {
	private Toolbar mToolbar;

	private GridLayoutManager mGridLayoutManager;
	private Activity mActivity;
	/**
	 * Shared by every LoadGoalCompleteData run: onPreExecute creates it only when it is null, and
	 * onPostExecute dismisses it and sets it back to null, so each reload builds a new dialog.
	 */
	private ProgressDialog progressDialog = null;
	private LoadGoalCompleteData mLoadGoalCompleteData;
	private LoadAssessmentTask mLoadAssessmentTask;
	RecyclerView goalsGridView;
	RecyclerView assessmentGridView;
	ArrayList<AssessmentEntity> mCurrentAssessmentList = new ArrayList<AssessmentEntity>();
	ArrayList<AssessmentGoalsEntity> mGoalsList;
	/**
	 * Static, so it keeps its value across activity instances; onRestart only acts when it is
	 * non-empty and equals an id in mCurrentAssessmentList, and then resets it to "".
	 */
	public static String mRecentlyTakenAssessmentId = "";
	private String mSubjectName;
	private String mChapterName;

	AssessmentGoalsGridViewAdapter2 mAssessmentGoalsGridViewAdapter;
	AssessmentGridViewAdapter2 mAssessmentGridViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		progressDialog = null;
		setContentView(R.layout.activity_assessment_detail);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		Intent intent = getIntent();
		mSubjectName = intent.getStringExtra("SUBJECT_NAME");
		mCurrentAssessmentList = (ArrayList<AssessmentEntity>) intent.getSerializableExtra("CHAPTER_ASSESSMENTS");
		AssessmentChaptersEntity assessmentChaptersEntity = (AssessmentChaptersEntity) intent.getSerializableExtra("ASSESSMENT_CHAPTER_ENTITY");

		// The ASSESSMENT_CHAPTER_ENTITY extra must be present; this goal list is the same object
		// handed to the goals adapter and changed in place by the background task.
		mGoalsList = assessmentChaptersEntity.getGoalList();
		mChapterName = assessmentChaptersEntity.getChapterName();

		mLoadGoalCompleteData = new LoadGoalCompleteData();
		// executeOnExecutor calls onPreExecute on this thread straight away, so the progress
		// dialog appears before the adapters below are created; onPostExecute runs later on the
		// main thread, after onCreate has returned.
		mLoadGoalCompleteData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		getSupportActionBar().setTitle(mChapterName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		goalsGridView = (RecyclerView) findViewById(R.id.assessments_goals_gridview);
		assessmentGridView = (RecyclerView) findViewById(R.id.assessment_detail_gridview);
		goalsGridView.setNestedScrollingEnabled(false);
		assessmentGridView.setNestedScrollingEnabled(false);

		mAssessmentGoalsGridViewAdapter = new AssessmentGoalsGridViewAdapter2(this, mGoalsList);
		goalsGridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		mAssessmentGridViewAdapter = new AssessmentGridViewAdapter2(this, mCurrentAssessmentList);
		// The column count comes from a resource, so onConfigurationChanged can read a different
		// value after a configuration change.
		mGridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.assessment_catagory_columns));
		assessmentGridView.setLayoutManager(mGridLayoutManager);

		goalsGridView.setAdapter(mAssessmentGoalsGridViewAdapter);
		assessmentGridView.setAdapter(mAssessmentGridViewAdapter);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		boolean refreshData = false;
		// The loop stops at the first match; if no assessment here has the recent id, the id is
		// left unchanged and nothing reloads.
		if (mRecentlyTakenAssessmentId.length() > 0) {
			for (AssessmentEntity ae : mCurrentAssessmentList) {
				if (mRecentlyTakenAssessmentId.equals(ae.getAssessmentId())) {
					mRecentlyTakenAssessmentId = "";
					refreshData = true;
					break;
				}
			}

			if (refreshData) {
				mAssessmentGridViewAdapter.updateEntries(mCurrentAssessmentList);
				if (mLoadGoalCompleteData != null) {
					// Stops any earlier load that is still running before a new task replaces the
					// field, so only the newest task is held and can later be cancelled in
					// onDestroy.
					mLoadGoalCompleteData.cancel(true);
				}
				mLoadGoalCompleteData = new LoadGoalCompleteData();
				mLoadGoalCompleteData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding the layout manager re-reads assessment_catagory_columns for the new
		// configuration; the existing adapter and its data stay in place.
		mGridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.assessment_catagory_columns));
		assessmentGridView.setLayoutManager(mGridLayoutManager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				mCurrentAssessmentList = null;
				onBackPressed();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled here so that no task started by this screen is left running
		// after it is destroyed.
		mCurrentAssessmentList = null;
		if (mLoadGoalCompleteData != null) {
			mLoadGoalCompleteData.cancel(true);
		}

		if (mLoadAssessmentTask != null)
			mLoadAssessmentTask.cancel(true);
		super.onDestroy();
	}

	private class LoadGoalCompleteData extends AsyncTask<Void, Void, Boolean> {
		String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GalridexLogger.error("LoadAssessmentChapterListTask", "Task onPreExecute ");

			// Sets up a dialog that cannot be dismissed by the user; its message is set on every
			// run, whether the dialog was just created or reused.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(mActivity);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}

			progressDialog.setMessage("Loading Assessments...");
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

			HashMap<String, String> mQueryMap = new HashMap<String, String>();
			boolean bHasDataLoaded = false;

			// Sends one request per goal, in list order, and reuses a single query map by clearing
			// it each time. If the goal list is empty, the loop never runs, the method returns
			// false and the error toast is shown.
			for (AssessmentGoalsEntity entity : mGoalsList) {
				String lGoalName = entity.getGoalTitle();
				mQueryMap.clear();
				mQueryMap.put("subjectName", mSubjectName);
				mQueryMap.put("chapterName", mChapterName);
				mQueryMap.put("goalName", lGoalName);

				try {
					serviceResponse = ApiClient.doGetRequest("/assessments/goalName/report", mQueryMap, true);
					if (serviceResponse.getStatusCode() == 200) {
						result = serviceResponse.getResponse();
						// This response text makes the method return false, and onPostExecute then
						// checks the stored result field for the same text and sends the user to
						// login.
						if (result.trim().equals("Auth token do not match"))
							return false;

						JSONObject jsonObject = new JSONObject(result);
						JSONArray reportDataArray = jsonObject.getJSONArray("data");
						double percentageScored = 0.0;
						if (reportDataArray.length() > 0) {
							// Only the first report entry is used; if "data" is empty, the goal
							// keeps its old percentage but the request still counts as loaded.
							JSONObject jObject = reportDataArray.getJSONObject(0);
							// without total marks, each question is counted as worth 3 marks
							if(jObject.has("totalMarks"))
								percentageScored = ((jObject.getDouble("marksObtained") * 100) / jObject.getDouble("totalMarks"));
							else
								percentageScored = ((jObject.getDouble("marksObtained") * 100) / ((jObject.getDouble("totalQuestions") *3)));

							// Negative scores become 0 and all others are rounded. With
							// marksObtained 6 and totalQuestions 4, the score is 600/12 = 50.0,
							// stored as the string "50.0"; with marksObtained 7 and totalMarks 10,
							// it is 70.0.
							double percent = (percentageScored < 0) ? 0 : (int) Math.round(percentageScored);
							entity.setCompletePercentage("" + percent);
						}
						// Becomes true after the first 200 response; any later non-200 response or
						// exception still makes the whole run return false.
						bHasDataLoaded = true;
					} else {
						return false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}

			return bHasDataLoaded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// this.result is the raw body of the last response, while the Boolean parameter is the
			// value from doInBackground; the token check must come first because that case also
			// returns false.
			if (this.result.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				finish();
			} else if (result) {
				mAssessmentGoalsGridViewAdapter.updateEntries(mGoalsList);
			} else {
				Toast.makeText(mActivity, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void openAssessment(AssessmentEntity assessmentEntity, boolean isSolutionOpen, String courseType) {
		// Kept in a field so that onDestroy can cancel it; each call replaces any earlier task
		// reference.
		mLoadAssessmentTask = new LoadAssessmentTask(this, assessmentEntity.title, assessmentEntity.assessmentId, isSolutionOpen, courseType);
		mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
