/*
 * Loads one assessment on a background thread, turns its JSON into QuestionEntity objects, and
 * hands them with the assessment's settings to AssessmentDataManager before opening the player
 * screen. The constructor used picks the mode: a plain or course assessment, or a single
 * bookmarked question. doInBackground then reads from the bookmark endpoint, the server report, a
 * decrypted course download, or the assessment endpoint. parseAssessmentResponse reads settings,
 * objectives and timing and calls addQuestionToQuestionList for each question; both fill the
 * shared questionsList, objectives and mKeyEncodingMap fields. In solution mode the built
 * questions are then coloured and labelled from the user's report, and onPostExecute turns the
 * returned result string into a login screen, a dialog, a toast or the player launch.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result is a route code that onPostExecute reads: "true", "no_data", "errorCode", an
 * assessment status such as "preLive" or "postLive", "postLiveCourse", or the raw auth-mismatch
 * text. Every field below is written in doInBackground and its helpers, then read in
 * onPostExecute, so a field is only meaningful after doInBackground has run.
 */
public class LoadAssessmentTask extends AsyncTask<Void, String, String> {

    /**
     * Public so a caller can supply its own dialog; onPreExecute reuses a dialog that is already
     * set and only creates one when this is null, and onPostExecute dismisses it and sets it back
     * to null.
     */
    public ProgressDialog progressDialog;
    private Context context;
    /**
     * Name of the second language from "galridex:anotherLang"; once non-empty,
     * parseAssessmentResponse fixes the encodings instead of reading them from each question.
     */
    private String anotherLang = "";
    /**
     * Time allowed for the attempt in milliseconds, computed in parseAssessmentResponse from the
     * minute value and reduced by previousAttemptTime for non-live assessments.
     */
    private long assessmentTime = 0L;
    /**
     * "totalTime" of an unfinished earlier attempt; subtracted from a Date's millisecond time, so
     * it is treated as milliseconds.
     */
    private long previousAttemptTime = 0L;
    private String assessmentId;
    private String assessmentInstruction ="";

    private boolean hasSubjectiveQuestion = false;

    /**
     * Maps a language key to its encoding. Insertion order matters: the first entry put is always
     * "def", so addQuestionToQuestionList builds each entity in the "def" pass before the other
     * language keys patch it.
     */
    private LinkedHashMap<String, String> mKeyEncodingMap = new LinkedHashMap<>();

    /**
     * Output list shared by all parsing methods; cleared before each build and read by the
     * solution-mode colouring loop and by onPostExecute.
     */
    private ArrayList<QuestionEntity> questionsList = new ArrayList<>();

    /**
     * Maps a question or sub-question id to its bookmark id; filled only in solution mode and
     * consulted when each entity is built.
     */
    private JSONObject bookMarkJson = new JSONObject();

    /**
     * Objective names in document order; their positions decide the order in
     * sortAssessmentQuestionsByObjective.
     */
    private ArrayList<String> objectives = new ArrayList<>();
    /**
     * Answer objects keyed by question id. While this is null, addQuestionToQuestionList reads no
     * correct options or solutions; once set, every question being built must have an entry or the
     * lookup throws.
     */
    private JSONObject answeresJsonObject;
    /**
     * Set when parseAssessmentResponse starts and used as the attempt's start time; onPostExecute
     * falls back to the current time when it was never set.
     */
    private Date startDate2;
    private JSONObject assessmentResource;

    /**
     * Text shown by showResultMessage; set whenever doInBackground returns "errorCode" or a status
     * result.
     */
    private String mStatusMessage = "";
    private boolean mSolutionMode;

    private String assessmentTitle;
    private String assessmentType = "";
    private boolean instantReport = false;
    private int minimumSubmitTime;
    private boolean bookMarkMode = false;
    private String bookMarkId;
    private String nextBookMarkId;
    private String postSubmitMessage = "";
    /**
     * Name of the report object in the solution response; when passed empty, doInBackground sets
     * it to "liveReport" if the response has that key, else "practiceReport".
     */
    String keyType = "";

    private boolean isCourseQuiz = false;
    private boolean isCourseDownloaded = false;
    private String mCourseType = "";
    private String mCourseId = "";
    private String mCourseTocItemIndex = "";
    /**
     * Filled from "galridex:arrangeQuestionsByTopic"; when true the questions are ordered by
     * sequence and then grouped by objective.
     */
    private boolean arrangeBySequenceFlag = true;
    private boolean isControlledFlow;
    private boolean instantSolution = false;
    private boolean bookmarkSupport = false;
    /**
     * Obtained when the task is created; it receives the whole result in onPostExecute and the
     * user's restored answers during parsing.
     */
    private AssessmentDataManager mDataManager = AssessmentDataManager.getFreshInstance();
    private ApplicationLevel mApp;
    private CourseDecryptManager mCourseDecryptManager;


    /**
     * Used for assessments outside a course: isCourseQuiz stays false, so no courseId parameter is
     * sent and the attempt branch always requests the assessment from the server. The StrictMode
     * call replaces the thread policy of the thread that builds the task with one that permits
     * every operation.
     */
    public LoadAssessmentTask(Context context, String assessmentTitle, String assessmentId, boolean solutionMode, String keyType) {
        this.context = context;
        this.assessmentTitle = assessmentTitle;
        this.assessmentId = assessmentId;
        this.mSolutionMode = solutionMode;
        this.keyType = keyType;
        questionsList.clear();
        mApp = ApplicationLevel.getInstance();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Used for course assessments; sets isCourseQuiz, which makes the attempt branch consider the
     * SD card and downloaded copies and adds courseId to the requests.
     */
    public LoadAssessmentTask(Context context, String assessmentTitle, String assessmentId, String courseId, String courseType,
                              boolean solutionMode, boolean bookmarkSupport, boolean isCourseDownloaded, boolean isControlledFlow, String mTocItemIndex) {
        this.context = context;
        this.assessmentTitle = assessmentTitle;
        this.assessmentId = assessmentId;
        this.mSolutionMode = solutionMode;
        this.bookmarkSupport = bookmarkSupport;
        this.isCourseQuiz = true;
        this.mCourseId = courseId;
        this.mCourseType = courseType;
        this.isCourseDownloaded = isCourseDownloaded;
        this.isControlledFlow = isControlledFlow;
        this.mCourseTocItemIndex = mTocItemIndex;

        questionsList.clear();
        mApp = ApplicationLevel.getInstance();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Used to open one bookmarked question. assessmentId and mCourseId are not known yet;
     * doInBackground takes both from the bookmark response.
     */
    public LoadAssessmentTask(Context context, String bookMarkId) {
        this.context = context;
        this.assessmentTitle = "question";
        this.mSolutionMode = false;
        this.bookmarkSupport = false;
        this.isCourseQuiz = true;
        this.mCourseType = "normal";
        this.isCourseDownloaded = false;
        this.isControlledFlow = false;
        this.mCourseTocItemIndex = "first";
        this.bookMarkMode = true;
        this.bookMarkId = bookMarkId;
        questionsList.clear();

        mApp = ApplicationLevel.getInstance();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    /**
     * Runs on the UI thread before doInBackground; the dialog cannot be dismissed by the user, so
     * it stays up until onPostExecute removes it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(mApp.getSpString(R.string.loading2, "loading2", assessmentTitle));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Starts with NULL_STATUS_CODE so that, if no request completes, the later status check in
        // the attempt branch fails and "no_data" is returned.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> parameters = new HashMap<>();
        // Bookmark mode: one request returns the bookmarked question, its answer, the owning
        // assessment and course, and the id of the next bookmark.
        if (bookMarkMode) {
            try {
                response = ApiClient.doGetRequest("bookmark/" + bookMarkId + "/get", parameters, true);
                if (response.getStatusCode() == 200) {
                    // The server reports an expired session as this plain text with status 200;
                    // returning it unchanged makes onPostExecute open the login screen.
                    if (response.getResponse().trim().equals("Auth token do not match")) {
                        return response.getResponse();
                    } else {
                        JSONObject responseObj = new JSONObject(response.getResponse());

                        // An "error" key ends the load with its text as the dialog message through
                        // the "errorCode" route.
                        if(responseObj.has("error")) {
                            mStatusMessage = responseObj.getString("error");
                            return "errorCode";
                        }
                        JSONObject questionData = responseObj.getJSONObject("questionData");

                        assessmentId = responseObj.getString("assessmentId");
                        mCourseId = responseObj.getString("courseId");

                        // A bookmarked question is always shown as an untimed practice item with
                        // no minimum submit time and no post-submit message.
                        assessmentType = "practice";
                        postSubmitMessage = "";

                        assessmentTime = 0L;
                        minimumSubmitTime = 0;


                        questionsList.clear();


                        // "def" is put before any language key so it leads the ordered map, which
                        // addQuestionToQuestionList relies on.
                        if (questionData.has("defEncoding")) {
                            mKeyEncodingMap.put("def", questionData.getString("defEncoding"));
                        } else {
                            mKeyEncodingMap.put("def", "unicode");
                        }

                        // Each "lang" value is either an object carrying an "encoding" field or
                        // the encoding string itself; both shapes end up as key to encoding.
                        if (questionData.has("lang")) {
                            Iterator<String> iterator = questionData.getJSONObject("lang").keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (questionData.getJSONObject("lang").get(key) instanceof JSONObject) {
                                    mKeyEncodingMap.put(key, questionData.getJSONObject("lang").getJSONObject(key).getString("encoding"));
                                } else {
                                    mKeyEncodingMap.put(key, questionData.getJSONObject("lang").getString(key));
                                }
                            }
                        }
                        // The response is parsed again to read "nextBookmark"; an absent key gives
                        // an empty id, which onPostExecute still passes on.
                        JSONObject response1 = new JSONObject(response.getResponse());
                        String bM = response1.optString("nextBookmark","");

                        nextBookMarkId = bM;
                        answeresJsonObject = new JSONObject();
                        // With "subQuestionId" the bookmark points at one question inside a group:
                        // only that answer and that child question are kept, and the child object
                        // is passed to addQuestionToQuestionList as if it were a standalone
                        // question. If "answer" is not an array, the answers object stays empty,
                        // the later lookup throws, and the catch below turns this into "no_data".
                        if (responseObj.has("subQuestionId")) {
                            String subQuestionId = responseObj.getString("subQuestionId");
                            if (questionData.get("answer") instanceof JSONArray) {
                                JSONArray answersJsonArray = questionData.getJSONArray("answer");
                                for (int i = 0; i < answersJsonArray.length(); i++) {
                                    JSONObject answersObj = answersJsonArray.getJSONObject(i);
                                    if (answersObj.getString("questionId").equals(subQuestionId)) {
                                        answeresJsonObject.put(answersObj.getString("questionId"), answersObj);
                                        break;
                                    }
                                }

                            }
                            JSONArray jsonArray1 = questionData.getJSONArray("question");
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                JSONObject questionJsonObj = jsonArray1.getJSONObject(i);
                                if (questionJsonObj.getString("id").equals(subQuestionId)) {
                                    objectives.add(questionJsonObj.getString("galridex:objective"));
                                    addQuestionToQuestionList(questionJsonObj);
                                    break;
                                }
                            }

                        } else {
                            // A whole-question bookmark stores its answer under "_id", while
                            // addQuestionToQuestionList looks answers up by the question's "id",
                            // so this path needs the two values to match.
                            answeresJsonObject.put(questionData.getString("_id"), questionData.getJSONObject("answer"));
                            objectives.add(questionData.getString("galridex:objective"));
                            addQuestionToQuestionList(questionData);
                        }
                        return "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any exception, a non-200 status, or a 200 response that did not return
            // earlier.
            return "no_data";

        } else if (mSolutionMode) {
            if (isCourseQuiz) {
                parameters.put("courseId", mCourseId);
            }

            try {
                // The same response supplies the assessment resource, the bookmarks and, below,
                // the report selected by keyType.
                response = ApiClient.doGetRequest("v1/assessments/" + assessmentId + "/users", parameters, true);
                JSONObject jsonObject = new JSONObject(response.getResponse());
                assessmentResource = jsonObject.getJSONObject("assessment");
                // Indexes every answer by its "questionId" so addQuestionToQuestionList can find
                // one per question.
                JSONArray jsonArray = assessmentResource.getJSONObject("galridex:resource").getJSONObject("galridex:answers").getJSONArray("answer");
                answeresJsonObject = new JSONObject();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    answeresJsonObject.put(jObj.getString("questionId"), jObj);
                }

                // A bookmark on a group child is keyed by "subQuestionId", any other by "itemId",
                // matching the ids the entities get in addQuestionToQuestionList.
                if (jsonObject.has("bookmarks")) {
                    JSONObject bookmarkObject = jsonObject.getJSONObject("bookmarks");
                    JSONArray bookmarksArray = bookmarkObject.getJSONArray("data");
                    for (int i = 0; i < bookmarksArray.length(); i++) {
                        JSONObject jOBj = bookmarksArray.getJSONObject(i);
                        if (jOBj.has("subQuestionId")) {
                            bookMarkJson.put(jOBj.getString("subQuestionId"), jOBj.getString("_id"));
                        } else {
                            bookMarkJson.put(jOBj.getString("itemId"), jOBj.getString("_id"));
                        }
                    }
                }

                if (keyType.isEmpty()) {
                    JSONObject json = new JSONObject(response.getResponse());
                    if (json.has("liveReport")) {
                        keyType = "liveReport";
                    } else {
                        keyType = "practiceReport";
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "no_data";
            }

            // Must run before the colouring loop, which walks questionsList and reads each
            // entity's type, options and correct options.
            parseAssessmentResponse();

            try {
                // Only the first entry of "userQuestionLevelReport" under the keyType object is
                // read; it lists correct and incorrect question ids and the options the user
                // chose.
                JSONArray correctIdArray = new JSONObject(response.getResponse()).getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONArray("correctQuestionIds");
                JSONArray inCorrectIdArray = new JSONObject(response.getResponse()).getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONArray("incorrectQuestionIds");
                JSONObject userAnswersJsonObject;
                // "userSelectedOptions" arrives either as an array, converted with
                // Utility.toJSONObject, or as an object; the loop below needs it to map each
                // question id to an array of option ids.
                if (new JSONObject(response.getResponse()).getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).get("userSelectedOptions") instanceof JSONArray) {
                    userAnswersJsonObject = Utility.toJSONObject(new JSONObject(response.getResponse()).getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONArray("userSelectedOptions"));
                } else {
                    userAnswersJsonObject = new JSONObject(response.getResponse())
                            .getJSONObject(keyType)
                            .getJSONArray("userQuestionLevelReport")
                            .getJSONObject(0)
                            .getJSONObject("userSelectedOptions");
                }
                // Option labels by position: the option at index k is shown as labelList[k], so
                // labels exist for the first 16 options.
                char[] labelList = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'};
                String correctAnswerLable = mApp.getSpString(R.string.correct_options,"correct_options");
                String yourAnswerLable = mApp.getSpString(R.string.your_answers, "your_answers");
                String bonusMarkLable = mApp.getSpString(R.string.bonus_marks,"bonus_marks");

                // Each question falls into one case: its id is in the correct list, in the
                // incorrect list, or in neither, which is shown as skipped with blue.
                for (int i = 0; i < questionsList.size(); i++) {
                    QuestionEntity questionEntity = questionsList.get(i);
                    String questionId = questionEntity.getQuestionId();
                    String solutionRemark = "";
                    // Every question needs an entry here; a missing id throws and the outer catch
                    // ends the loop, leaving the remaining questions without remarks or colours.
                    JSONArray userAnswersArray = userAnswersJsonObject.getJSONArray(questionId.trim());
                    JSONArray correctOptionsArray = null;
                    // For subjective questions the correct-option field is replaced by the user's
                    // first submitted answer; the other types parse their stored correct-option
                    // array, which stays null for subjective questions.
                    if (questionEntity.getQuestionType().equals("subjective")) {
                        questionEntity.setCorrectOption(userAnswersArray.getString(0));
                    } else {
                        correctOptionsArray = new JSONArray(questionEntity.getCorrectOption());
                    }
                    // Correct case: green revise-list colour and the "right" remark, extended
                    // below for objective and multichoice questions.
                    if (Utility.checkJsonArrayContainsString(correctIdArray, questionId)) {
                        solutionRemark = mApp.getSpString(R.string.right_question_remark,"right_question_remark");
                        questionEntity.setReviseListColor(context.getResources().getColor(R.color.green_button));
                        if (questionEntity.getQuestionType().equals("objective")) {
                            try {
                                // A bonus question counts as correct whatever was picked, so the
                                // correct options are coloured rather than the user's picks, and
                                // the mark is added to the remark.
                                if (questionEntity.isBonusQuestion()) {
                                    for (int j = 0; j < correctOptionsArray.length(); j++) {
                                        String correctOption = correctOptionsArray.getString(j);
                                        for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                            if (questionEntity.getOptions().get(k).getOptionId().equals(correctOption)) {
                                                questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                    // For example, a bonus question with mark "4" gets the
                                    // right-remark text, then " | ", then the bonus label followed
                                    // by 4.
                                    solutionRemark = solutionRemark + " | " + bonusMarkLable + questionEntity.getMark();
                                } else {
                                    // The question is in the correct list, so each option the user
                                    // picked is coloured green.
                                    for (int j = 0; j < userAnswersArray.length(); j++) {
                                        String userOption = userAnswersArray.getString(j);
                                        for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                            if (questionEntity.getOptions().get(k).getOptionId().equals(userOption)) {
                                                questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (questionEntity.getQuestionType().equals("multichoice")) {
                            // bonus questions show the bonus mark, the others show the user's answers
                            boolean showUserAnswers = false;
                            StringBuilder userAnswerLable = new StringBuilder();
                            try {
                                // Bonus multichoice: correct options are coloured here and
                                // showUserAnswers stays false, so the remark names the bonus mark
                                // instead of the user's picks.
                                if (questionEntity.isBonusQuestion()) {
                                    for (int j = 0; j < correctOptionsArray.length(); j++) {
                                        String correctOption = correctOptionsArray.getString(j);
                                        for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                            if (questionEntity.getOptions().get(k).getOptionId().equals(correctOption)) {
                                                questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                } else {
                                    // Each pick is green when it is also a correct option and red
                                    // otherwise, and its letter is added to the user's label list.
                                    for (int j = 0; j < userAnswersArray.length(); j++) {
                                        String userOption = userAnswersArray.getString(j);

                                        for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                            if (questionEntity.getOptions().get(k).getOptionId().equals(userOption)) {
                                                if (Utility.checkJsonArrayContainsString(correctOptionsArray, userOption)) {
                                                    questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                                } else {
                                                    questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.red));
                                                }
                                                userAnswerLable.append(labelList[k]).append(",");
                                            }
                                        }
                                    }
                                    showUserAnswers = true;
                                }
                                // The correct options are coloured and labelled in both the bonus
                                // and the non-bonus case.
                                StringBuilder crtAnsLable = new StringBuilder();
                                for (int j = 0; j < correctOptionsArray.length(); j++) {
                                    String correctOption = correctOptionsArray.getString(j);
                                    for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                        if (questionEntity.getOptions().get(k).getOptionId().equals(correctOption)) {
                                            questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                            crtAnsLable.append(labelList[k]).append(",");
                                        }
                                    }
                                }
                                // The trailing comma is cut from each label list. For example,
                                // correct options at indexes 1 and 3 with picks at 1 and 3 give
                                // the correct label plus "B,D", " | ", then the your-answer label
                                // plus "B,D". Both lists must be non-empty, or substring throws
                                // and the JSONException catch does not handle it.
                                if (showUserAnswers) {
                                    solutionRemark = correctAnswerLable + crtAnsLable.substring(0, crtAnsLable.length() - 1) + " | " + yourAnswerLable + userAnswerLable.substring(0, userAnswerLable.length() - 1);
                                } else {
                                    solutionRemark = correctAnswerLable + crtAnsLable.substring(0, crtAnsLable.length() - 1) + " | " + bonusMarkLable + questionEntity.getMark();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (Utility.checkJsonArrayContainsString(inCorrectIdArray, questionId)) {

                        solutionRemark = mApp.getSpString(R.string.wrong_question_remark,"wrong_question_remark");
                        questionEntity.setReviseListColor(context.getResources().getColor(R.color.red));
                        // The user's picks are coloured red first and the correct options green
                        // after, so an option that is both ends up green.
                        if (questionEntity.getQuestionType().equals("objective")) {
                            try {
                                for (int j = 0; j < userAnswersArray.length(); j++) {
                                    String userOption = userAnswersArray.getString(j);
                                    for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                        if (questionEntity.getOptions().get(k).getOptionId().equals(userOption)) {
                                            questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.red));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //select correct options
                            for (int j = 0; j < correctOptionsArray.length(); j++) {
                                String crtOption = correctOptionsArray.getString(j);
                                for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                    if (questionEntity.getOptions().get(k).getOptionId().equals(crtOption)) {
                                        questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }


                        } else if (questionEntity.getQuestionType().equals("multichoice")) {
                            // A pick that is a correct option turns green; any other pick turns
                            // red and sets isWrongAnswer. If no red pick was made, the remark
                            // stays the plain wrong remark and the correct options keep their
                            // colour.
                            boolean isWrongAnswer = false;
                            StringBuilder userAnswerLable = new StringBuilder();

                            try {
                                for (int j = 0; j < userAnswersArray.length(); j++) {
                                    String userOption = userAnswersArray.getString(j);
                                    for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                        if (questionEntity.getOptions().get(k).getOptionId().equals(userOption)) {
                                            if (Utility.checkJsonArrayContainsString(correctOptionsArray, userOption)) {
                                                questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                            } else {
                                                questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.red));
                                                isWrongAnswer = true;
                                            }
                                            userAnswerLable.append(labelList[k]).append(",");
                                        }
                                    }
                                }
                                // correct options are only marked when a wrong option was picked
                                if (isWrongAnswer) {
                                    StringBuilder crtAnsLable = new StringBuilder();
                                    for (int j = 0; j < correctOptionsArray.length(); j++) {
                                        String correctOption = correctOptionsArray.getString(j);
                                        for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                            if (questionEntity.getOptions().get(k).getOptionId().equals(correctOption)) {
                                                questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                                crtAnsLable.append(labelList[k]).append(",");
                                            }
                                        }
                                    }
                                    // Built like the correct-case remark: for correct options at
                                    // indexes 0 and 2 with picks at 0 and 1 the text is the
                                    // correct label plus "A,C", " | ", then the your-answer label
                                    // plus "A,B".
                                    solutionRemark = correctAnswerLable + crtAnsLable.substring(0, crtAnsLable.length() - 1) + " | " + yourAnswerLable + userAnswerLable.substring(0, userAnswerLable.length() - 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        solutionRemark = mApp.getSpString(R.string.skipped_question_remark,"skipped_question_remark");
                        questionEntity.setReviseListColor(context.getResources().getColor(R.color.galridex_blue));
                        //select correct options for placing it
                        if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {

                            for (int j = 0; j < correctOptionsArray.length(); j++) {
                                String correctOption = correctOptionsArray.getString(j);
                                for (int k = 0; k < questionEntity.getOptions().size(); k++) {
                                    if (questionEntity.getOptions().get(k).getOptionId().equals(correctOption)) {
                                        questionEntity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }

                        }
                    }
                    // Every question that reaches this point gets a remark, even an empty one for
                    // types not handled above.
                    questionEntity.setSolutionRemark(solutionRemark);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (isCourseQuiz) {
                    // SD card courses are read only from local storage; this block returns "true"
                    // without the status checks that server responses get below.
                    if (mCourseType.equalsIgnoreCase("sdcard")) {
                        String base_path = SessionUtility.getInstance(context).getDownloadedBooksBasePath("sdcard");
                        // A base path starting with "content" is a storage-access tree URI, so the
                        // course folder is looked up through DocumentFile rather than as a plain
                        // path.
                        if (base_path.startsWith("content")) {
                            Uri treeUri = Uri.parse(base_path);
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
                            DocumentFile file = pickedDir.findFile(mCourseId);

                            // When no entry is named exactly by the course id, the first entry
                            // whose name contains the id is used; if none matches, file stays null
                            // and is still passed on.
                            if (file == null) {
                                DocumentFile[] files = pickedDir.listFiles();
                                if (files != null) {
                                    for (DocumentFile documentFile : files) {
                                        if (documentFile.getName().contains(mCourseId)) {
                                            file = pickedDir.findFile(documentFile.getName());
                                            break;
                                        }
                                    }
                                }
                            }
                            mCourseDecryptManager = CourseDecryptManager.getInstance(context, mCourseId, file);
                        } else {
                            // A plain SD card path is base path plus course id, without the
                            // user-id folder used for downloaded courses below.
                            base_path = base_path + File.separator + mCourseId;
                            mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, base_path);
                        }

                        // The decrypted JSON for this assessment id must parse as an object with
                        // an answer list, or the exception is caught and the status check below
                        // returns "no_data".
                        assessmentResource = new JSONObject(mCourseDecryptManager.getJsonById(assessmentId));
                        JSONArray jsonArray = assessmentResource.getJSONObject("galridex:resource").getJSONObject("galridex:answers").getJSONArray("answer");
                        answeresJsonObject = new JSONObject();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jObj = jsonArray.getJSONObject(i);
                            answeresJsonObject.put(jObj.getString("questionId"), jObj);
                        }

                        parseAssessmentResponse();
                        return "true";
                    }

                    // Made for controlled-flow or normal courses before the assessment is loaded;
                    // its response is not read here.
                    if (isControlledFlow || Utility.isNormalCourse(mCourseType)) {
                        ApiClient.doGetRequest("courses/" + mCourseId + "/assessments/" + assessmentId + "/isValid", parameters, true);
                    }

                    // Downloaded copies live under base path, user id and course id. An empty JSON
                    // string means this assessment is not stored locally, and the code falls
                    // through to the network request.
                    if (isCourseDownloaded) {
                        String base_path = SessionUtility.getInstance(context).getDownloadedBooksBasePath(mCourseType)
                                + File.separator + mApp.getUserId_2() + File.separator + mCourseId;
                        mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, base_path);
                        String json = mCourseDecryptManager.getJsonById(assessmentId);
                        if (!json.isEmpty()) {
                            assessmentResource = new JSONObject(json);

                            JSONArray jsonArray = assessmentResource.getJSONObject("galridex:resource").getJSONObject("galridex:answers").getJSONArray("answer");
                            answeresJsonObject = new JSONObject();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObj = jsonArray.getJSONObject(i);
                                answeresJsonObject.put(jObj.getString("questionId"), jObj);
                            }

                            parseAssessmentResponse();
                            return "true";
                        }
                    }

                    // Course assessments fetched from the server carry the course id as a query
                    // parameter; other assessments are requested without it.
                    parameters.put("courseId", mCourseId);

                    response = ApiClient.doGetRequest("v1/assessments/" + assessmentId, parameters, true);

                } else {
                    response = ApiClient.doGetRequest("v1/assessments/" + assessmentId, parameters, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // An exception above leaves the NULL_STATUS_CODE response, which skips parsing and
            // returns "no_data".
            if (response.getStatusCode() == 200) {
                // Same session-expiry text check as in bookmark mode.
                if (response.getResponse().trim().equals("Auth token do not match")) {
                    return response.getResponse();
                } else {
                    try {

                        // The parsed response becomes assessmentResource, which
                        // parseAssessmentResponse reads from below.
                        assessmentResource = new JSONObject(response.getResponse());
                        JSONObject resourceObject = assessmentResource.getJSONObject("galridex:resource");
                        // A missing "status" gives an empty string, which matches none of the
                        // cases below, so the assessment is parsed for a normal attempt.
                        String assessmentStatus = assessmentResource.optString("status", "");
                        // Not open yet: the message shows the window as start and end times in
                        // "dd/MM/yyyy hh:mm aaa" form, and "preLive" routes to the message dialog.
                        if (assessmentStatus.equalsIgnoreCase("preLive")) {
                            String startDate = Utility.getDate(resourceObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                            String endDate = Utility.getDate(resourceObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                            mStatusMessage = mApp.getSpString(R.string.takeassessmentfrom, "takeassessmentfrom", startDate, endDate);
                            return assessmentStatus;
                        } else if (assessmentStatus.equalsIgnoreCase("postLive")) {
                            if (assessmentResource.optBoolean("attempted", false)) {
                                if (assessmentResource.getBoolean("resultDeclared")) {
                                    mStatusMessage = mApp.getSpString(R.string.test_result_declared_msg,"test_result_declared_msg");
                                    // Course assessments with declared results return
                                    // "postLiveCourse", which opens the dialog offering the course
                                    // report; every other postLive case returns "postLive" with
                                    // its message.
                                    if (isCourseQuiz) {
                                        return "postLiveCourse";
                                    }
                                } else {
                                    // Uses the assessment's own post-submit message when present,
                                    // else the generic results-not-declared text.
                                    mStatusMessage = resourceObject.optString("galridex:postSubmitMessage",mApp.getSpString(R.string.resultsnotdeclared,"resultsnotdeclared"));
                                }
                            } else {
                                // Not attempted within the window: the message states the window
                                // that was missed.
                                String startDate = Utility.getDate(resourceObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                String endDate = Utility.getDate(resourceObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                mStatusMessage = mApp.getSpString(R.string.failedtotakefrom,"failedtotakefrom",startDate, endDate);
                            }
                            return assessmentStatus;
                        } else if (assessmentStatus.equalsIgnoreCase("live") && assessmentResource.optBoolean("attempted", false)) {
                            if (!resourceObject.optString("galridex:postSubmitMessage", "").isEmpty()) {
                                mStatusMessage = resourceObject.optString("galridex:postSubmitMessage", "");
                            } else {
                                mStatusMessage = mApp.getSpString(R.string.resultsnotdeclared, "resultsnotdeclared");
                            }
                            return "postLive";
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return "no_data";
                    }

                    // Reached for statuses that allow an attempt; after parsing, control falls
                    // through to the final "true".
                    parseAssessmentResponse();
                }
            } else {
                return "no_data";
            }
        }
        return "true";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Without a context no dialog, toast or activity can be created, so nothing is done, not
        // even dismissing the progress dialog.
        if (context == null) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // cancel(true) marks the task cancelled before the login screen is started.
        if (result.equals("Auth token do not match")) {
            cancel(true);
            Utility.startLoginActivity(context);
        } else if (result.equals("errorCode")) {
            showResultMessage();
        } else if (result.equalsIgnoreCase("postLiveCourse")) {
            showPostCourseResultMessage();
        } else if (result.equalsIgnoreCase("preLive") || result.equalsIgnoreCase("postLive") || result.equalsIgnoreCase("attempt_expired")) {
            showResultMessage();
        } else if (!result.equals("no_data")) {
            // clearData runs before the setters, so the player receives only this load's values;
            // every field copied here was filled by doInBackground or left at its default.
            mDataManager.clearData();
            mDataManager.setQuestionsList(questionsList);
            mDataManager.setObjectiveList(objectives);
            mDataManager.setAssessmentId(assessmentId);
            mDataManager.setAssessmentTitle(assessmentTitle);
            mDataManager.setSolutionMode(mSolutionMode);
            mDataManager.setArrangeBySequenceFlag(arrangeBySequenceFlag);
            mDataManager.setCourseQuiz(isCourseQuiz);
            mDataManager.setCourseDownloaded(isCourseDownloaded);
            mDataManager.setCourseType(mCourseType);
            mDataManager.setControlledFlow(isControlledFlow);
            mDataManager.setCourseId(mCourseId);
            mDataManager.setCourseTocItemIndex(mCourseTocItemIndex);
            mDataManager.setAssessmentTime(assessmentTime);
            mDataManager.setMinimumSubmitTime(minimumSubmitTime);
            mDataManager.setAssessmentType(assessmentType);
            mDataManager.setInstantReport(instantReport);
            mDataManager.setPostSubmitMessage(postSubmitMessage);
            mDataManager.setAssessmentInstruction(assessmentInstruction);
            mDataManager.setKeyEncodingMap(mKeyEncodingMap);
            mDataManager.setPreviousAttemptTime(previousAttemptTime);
            mDataManager.setInstantSolution(instantSolution);
            // startDate2 is null when parseAssessmentResponse never ran, as in bookmark mode, so
            // the current time is used instead.
            if(startDate2 != null) {
                mDataManager.setStartDate(startDate2.getTime());
            } else {
                mDataManager.setStartDate(new Date().getTime());
            }
            mDataManager.setAssessmentResource(assessmentResource);

            mDataManager.setHasSubjectiveQuestion(hasSubjectiveQuestion);
            mDataManager.setBookmarkSupport(bookmarkSupport);
            mDataManager.setBookMarkMode(bookMarkMode);
            mDataManager.setBookMarkId(bookMarkId);
            mDataManager.setNextBookMarkId(nextBookMarkId);

            // An open player is finished before the new player starts, as when moving to the next
            // bookmark from inside the player, while an instruction screen is finished only after
            // the start call.
            Intent questionIntent = new Intent(context, AssessmentPlayerActivity2.class);
            if (context instanceof AssessmentPlayerActivity2) {
                AssessmentPlayerActivity2 assessmentPlayerActivity = (AssessmentPlayerActivity2) context;
                assessmentPlayerActivity.finish();
            }
            context.startActivity(questionIntent);
            if (context instanceof AssessmentInstructionActivity) {
                AssessmentInstructionActivity assessmentInstructionActivity = (AssessmentInstructionActivity) context;
                assessmentInstructionActivity.finish();
            }
        } else {
            Toast.makeText(context, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offered when a course assessment's results are declared: cancel only closes the dialog, and
     * "view report" opens the course analytics screen with this assessment's and course's details.
     */
    private void showPostCourseResultMessage() {
        new AlertDialog.Builder(context)
                .setMessage(mApp.getSpString(R.string.test_result_declared_msg2,"test_result_declared_msg2"))
                .setCancelable(true)
                .setNegativeButton(mApp.getSpString(R.string.cancel,"cancel"),
                        (dialogInterface, i) -> dialogInterface.dismiss())
                .setPositiveButton(mApp.getSpString(R.string.view_report,"view_report"),
                        (dialogInterface, i) -> {
                    Intent intent = new Intent(context, CourseAssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", assessmentId);
                    intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                    intent.putExtra("ASSESSMENT_TYPE", assessmentType);
                    intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                    intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                    intent.putExtra("COURSE_ID", mCourseId);
                    intent.putExtra("COURSE_TYPE", mCourseType);
                    intent.putExtra("INDEX", mCourseTocItemIndex);
                    intent.putExtra("IS_LIVE_TEST", true);
                    intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
                    // Saved answers in the data manager are cleared before the report screen
                    // opens.
                    mDataManager.clearUserAnswers();
                    context.startActivity(intent);
                    dialogInterface.dismiss();

                }).show();


    }

    /**
     * Shows mStatusMessage, which doInBackground set for each route that leads here, with a single
     * OK button.
     */
    private void showResultMessage() {
        new AlertDialog.Builder(context)
                .setMessage(mStatusMessage)
                .setCancelable(true)
                .setPositiveButton(mApp.getSpString(R.string.ok,"ok"),
                        (dialogInterface, i) -> dialogInterface.dismiss()).show();
    }

    /**
     * Reads settings, objectives, timing and questions from assessmentResource, which the caller
     * must have set; doInBackground also fills answeresJsonObject first whenever answers are
     * needed. Any JSONException stops parsing silently, leaving the fields and questionsList as
     * far as they had got.
     */
    private void parseAssessmentResponse() {
        // The start time is taken before the timing maths below, which measures the end date from
        // it.
        startDate2 = new Date();
        try {
            JSONObject jsonObject = assessmentResource.getJSONObject("galridex:resource");
            // Missing keys give a "practice" type and an empty post-submit message.
            assessmentType = jsonObject.optString("galridex:type", "practice");
            postSubmitMessage = jsonObject.optString("galridex:postSubmitMessage", "");
            String instantSolutionStr = jsonObject.optString("galridex:showSolutionsAfter", "");
            // When "galridex:showSolutionsAfter" is "question", the answers are indexed from the
            // resource so every entity gets correct options and solutions during an attempt.
            instantSolution = instantSolutionStr.equalsIgnoreCase("question");
            if(instantSolution) {
                JSONArray jsonArray = assessmentResource.getJSONObject("galridex:resource").getJSONObject("galridex:answers").getJSONArray("answer");
                answeresJsonObject = new JSONObject();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    answeresJsonObject.put(jObj.getString("questionId"), jObj);
                }
            }

            // Required; a missing "galridex:questions" ends parsing before any question is built.
            JSONObject questionObj = jsonObject.getJSONObject("galridex:questions");
            // "galridex:chapter" and "galridex:objective" may each be a single object or an array, so
            // both shapes are read into objectives in document order.
            if (jsonObject.getJSONObject("galridex:chapters").get("galridex:chapter") instanceof JSONArray) {
                JSONArray chapterArray = jsonObject.getJSONObject("galridex:chapters").getJSONArray("galridex:chapter");
                for (int i = 0; i < chapterArray.length(); i++) {
                    JSONObject chapterObj = chapterArray.getJSONObject(i);
                    JSONObject objectivesObj = chapterObj.getJSONObject("galridex:objectives");
                    if (objectivesObj.get("galridex:objective") instanceof JSONArray) {
                        JSONArray objectiveArray = objectivesObj.getJSONArray("galridex:objective");
                        for (int j = 0; j < objectiveArray.length(); j++) {
                            objectives.add(objectiveArray.getString(j));
                        }
                    } else {
                        objectives.add(objectivesObj.getString("galridex:objective"));
                    }
                }
            } else {
                JSONObject objectivesObj = jsonObject.getJSONObject("galridex:chapters").getJSONObject("galridex:chapter").getJSONObject("galridex:objectives");
                if (objectivesObj.has("galridex:objective") && objectivesObj.get("galridex:objective") instanceof JSONArray) {
                    JSONArray objectiveArray = objectivesObj.getJSONArray("galridex:objective");
                    for (int i = 0; i < objectiveArray.length(); i++) {
                        objectives.add(objectiveArray.getString(i));
                    }
                } else {
                    objectives.add(objectivesObj.getString("galridex:objective"));
                }
            }

            JSONArray questionArray;

            // Both orders start with a sort by "sequence"; when the flag is true that result is
            // sorted again by objective position, which keeps the sequence order within each
            // objective.
            this.arrangeBySequenceFlag = jsonObject.optBoolean("galridex:arrangeQuestionsByTopic", true);
            if (this.arrangeBySequenceFlag) {
                JSONArray sortedJsonArray = sortAssessmentQuestionsBySequence(questionObj.getJSONArray("question"));
                questionArray = sortAssessmentQuestionsByObjective(sortedJsonArray, objectives);
            } else {
                questionArray = sortAssessmentQuestionsBySequence(questionObj.getJSONArray("question"));
            }

            // An unfinished earlier attempt restores the user's saved answers and file uploads
            // into the data manager and records its elapsed time; this is skipped when instant
            // solutions are on.
            if (!instantSolution && assessmentResource.has("incompleteAttempt")) {
                JSONObject incompleteJsonObj = assessmentResource.getJSONObject("incompleteAttempt");
                previousAttemptTime = incompleteJsonObj.getLong("totalTime");
                mDataManager.setUserAnswers(incompleteJsonObj.getJSONObject("selectedOptions"));
                if(incompleteJsonObj.has("subjectiveFileUploads")) {
                    mDataManager.setSubjectiveFileUploads(incompleteJsonObj.getJSONObject("subjectiveFileUploads"));
                }
            }

            // "galridex:totaltime" is in minutes. For example, 90 becomes 5,400,000 ms.
            assessmentTime = (long)(jsonObject.optDouble("galridex:totaltime", 0) * 60000);
            // Read as a whole number with 0 when absent and passed on unchanged.
            minimumSubmitTime = jsonObject.optInt("galridex:minTime",0);
            // The end date is start plus the allowed time; for non-live types the previous
            // attempt's time is removed, so for example 5,400,000 ms allowed after 1,200,000 ms
            // used leaves 4,200,000 ms.
            Date endDate = new Date(startDate2.getTime() + assessmentTime);

            // Only live assessments can have an instant report, and only when
            // "galridex:generateResultsInstantly" is present and true; any other type clears the
            // flag.
            if (assessmentType.equalsIgnoreCase("live")) {
                if (jsonObject.has("galridex:generateResultsInstantly")) {
                    if (jsonObject.getBoolean("galridex:generateResultsInstantly")) {
                        instantReport = true;
                    }

                }
            } else {
                instantReport = false;
                endDate = new Date(endDate.getTime() - previousAttemptTime);
            }
            // Turns the end date back into a duration, so assessmentTime holds the remaining
            // milliseconds.
            assessmentTime = endDate.getTime() - startDate2.getTime();

            boolean isMultiLangual = false;
            if (jsonObject.has("galridex:instruction")) {
                assessmentInstruction = jsonObject.getString("galridex:instruction");
            }

            // A non-empty second language fixes "def" to "unicode" and maps the language to its
            // own name as encoding; per-question encodings are then ignored.
            if (jsonObject.has("galridex:anotherLang")) {
                if (!jsonObject.getString("galridex:anotherLang").isEmpty()) {
                    isMultiLangual = true;
                    anotherLang = jsonObject.getString("galridex:anotherLang");
                    mKeyEncodingMap.put("def", "unicode");
                    mKeyEncodingMap.put(anotherLang, anotherLang);
                }
            }

            // The list is cleared so a second parse does not duplicate questions; the encoding map
            // is not cleared, so language keys added by earlier questions stay in it.
            questionsList.clear();
            for (int i = 0; i < questionArray.length(); i++) {
                JSONObject questionJsonObj = questionArray.getJSONObject(i);
                // In single-language mode each question sets the "def" encoding before it is
                // built, so it is encoded with its own "defEncoding" or "unicode".
                if (!isMultiLangual) {
                    if (questionJsonObj.has("defEncoding")) {
                        mKeyEncodingMap.put("def", questionJsonObj.getString("defEncoding"));
                    } else {
                        mKeyEncodingMap.put("def", "unicode");
                    }

                    if (anotherLang.isEmpty()) {
                        // Language keys come from each question's "lang" object, read in the same
                        // two shapes as in bookmark mode.
                        if (questionJsonObj.has("lang")) {
                            Iterator<String> iterator = questionJsonObj.getJSONObject("lang").keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();

                                if (questionJsonObj.getJSONObject("lang").get(key) instanceof JSONObject) {
                                    mKeyEncodingMap.put(key, questionJsonObj.getJSONObject("lang").getJSONObject(key).getString("encoding"));
                                } else {
                                    mKeyEncodingMap.put(key, questionJsonObj.getJSONObject("lang").getString(key));
                                }
                            }
                        }
                    } else {
                        mKeyEncodingMap.put(anotherLang, anotherLang);
                    }
                }

                // Called after the map holds this question's encodings; the group, objective and
                // option reading happens inside.
                addQuestionToQuestionList(questionJsonObj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders questions by the position of their objective in objectives. Collections.sort is
     * stable, so questions with the same objective keep the order they came in, which is the
     * sequence order from the earlier sort.
     */
    private JSONArray sortAssessmentQuestionsByObjective(JSONArray jsonArray, ArrayList<String> objectives) throws JSONException {

        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject questionOneJsonObject, JSONObject questionTwoJsonObject) {
                String questionOneObjective;
                String questionTwoObjective;
                try {
                    // A question group's objective is taken from its first child question,
                    // trimmed.
                    if (questionOneJsonObject.has("questiongroup") && questionOneJsonObject.getString("questiongroup").equals("true")) {
                        questionOneObjective = questionOneJsonObject.getJSONArray("question").getJSONObject(0).getString("galridex:objective").trim();
                    } else {
                        questionOneObjective = questionOneJsonObject.getString("galridex:objective");
                    }

                    if (questionTwoJsonObject.has("questiongroup") && questionTwoJsonObject.getString("questiongroup").equals("true")) {
                        questionTwoObjective = questionTwoJsonObject.getJSONArray("question").getJSONObject(0).getString("galridex:objective").trim();
                    } else {
                        questionTwoObjective = questionTwoJsonObject.getString("galridex:objective");
                    }

                    // indexOf gives -1 for an objective not in the list, so such questions sort
                    // before all listed ones; for example, with objectives [X, Y], a question on Z
                    // comes first, then X, then Y.
                    if (objectives.indexOf(questionOneObjective) == objectives.indexOf(questionTwoObjective)) {
                        return 0;
                    } else if (objectives.indexOf(questionOneObjective) > objectives.indexOf(questionTwoObjective)) {
                        return 1;
                    } else {
                        return -1;
                    }

                } catch (Exception e) {
                    // When either objective cannot be read, the two questions compare as equal.
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // A new array of the same question objects in the sorted order.
        return new JSONArray(list);
    }


    /**
     * Orders questions by ascending integer "sequence"; a pair where either side has no "sequence"
     * compares as equal.
     */
    private JSONArray sortAssessmentQuestionsBySequence(JSONArray jsonArray) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getJSONObject(i));
        }
        try {
            Collections.sort(list, (questionOneJsonObject, questionTwoJsonObject) -> {
                int sequenceOne;
                int sequenceTwo;
                try {
                    if (questionOneJsonObject.has("sequence") && questionTwoJsonObject.has("sequence")) {
                        sequenceOne = questionOneJsonObject.getInt("sequence");
                        sequenceTwo = questionTwoJsonObject.getInt("sequence");
                        if (sequenceOne > sequenceTwo) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            });
        } catch (Exception e) {

        }
        return new JSONArray(list);
    }

    /**
     * Builds entities for one question or question group across all languages in mKeyEncodingMap.
     * The "def" pass, always first, appends new entities to questionsList; each later language key
     * finds the entities just appended by position and adds its text, solution, encoding and
     * option content to their per-language maps.
     */
    private void addQuestionToQuestionList(JSONObject questionJsonObj) throws Resources.NotFoundException, JSONException {

        // Each entry is a language key and its encoding; keys absent from the question's
        // "langData" are skipped in the else branch.
        for (Map.Entry<String, String> entry : mKeyEncodingMap.entrySet()) {

            String key = entry.getKey();
            String encoding = entry.getValue();
            if (key.equals("def")) {
                // A group sets "questiongroup" to the string "true"; its children become one
                // entity each, sharing the group id, text and instruction.
                if (questionJsonObj.has("questiongroup") && questionJsonObj.getString("questiongroup").equals("true")) {
                    //group
                    HashMap<String, String> groupTextMap = new HashMap<>();
                    HashMap<String, String> groupInstructionMap = new HashMap<>();
                    String groupText = "";
                    // A single group text is used as is; an array has each item wrapped in a
                    // paragraph tag and joined.
                    if (questionJsonObj.has("grouptext")) {
                        if (!(questionJsonObj.get("grouptext") instanceof JSONArray)) {
                            groupText = groupText.concat(questionJsonObj.getString("grouptext"));
                        } else {
                            JSONArray jsonArray = questionJsonObj.getJSONArray("grouptext");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                groupText = groupText.concat("<P>" + jsonArray.getString(i) + "</p>");
                            }
                        }
                    }
                    groupTextMap.put(key, groupText);
                    groupInstructionMap.put(key, questionJsonObj.optString("groupinstruction", ""));
                    String groupId = questionJsonObj.getString("id");
                    JSONArray jsonArray = questionJsonObj.getJSONArray("question");
                    // Each child gets its own per-language maps so later language passes can add
                    // keys to them.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> encodingMap = new HashMap<>();
                        HashMap<String, String> questionMap = new HashMap<>();
                        HashMap<String, String> solutionMap = new HashMap<>();

                        JSONObject questionObj = jsonArray.getJSONObject(i);
                        QuestionEntity questionEntity = new QuestionEntity();
                        ArrayList<OptionsEntity> options = new ArrayList<>();

                        questionEntity.setMultiLangual(false);
                        questionEntity.setGroupInstruction(groupInstructionMap);
                        questionEntity.setGroupQuestion(true);
                        questionEntity.setGroupText(groupTextMap);
                        questionEntity.setGroupId(groupId);

                        encodingMap.put(key, encoding);
                        questionEntity.setEncoding(encodingMap);
                        questionEntity.setObjective(questionObj.optString("galridex:objective", ""));
                        questionEntity.setQuestionType(questionObj.getString("type"));

                        // One subjective question anywhere makes hasSubjectiveQuestion true for
                        // the whole assessment.
                        if (questionObj.getString("type").equalsIgnoreCase("subjective")) {
                            hasSubjectiveQuestion = true;
                        }

                        // "mark" is required; penalty and partial mark default to "0".
                        questionEntity.setMark(questionObj.getString("mark"));
                        questionEntity.setPenalty(questionObj.optString("penalty", "0"));
                        questionEntity.setPartialMark(questionObj.optString("partialMark", "0"));

                        // Match questions also carry the right-hand column list from
                        // "matchOptions".
                        if (questionObj.getString("type").equals("match")) {
                            ArrayList<String> matchOptions = new ArrayList<>();
                            JSONArray optionArray = questionObj.getJSONObject("matchOptions").getJSONArray("option");
                            for (int k = 0; k < optionArray.length(); k++) {
                                matchOptions.add(optionArray.getString(k));
                            }
                            questionEntity.setMatchOptions(matchOptions);
                        }

                        // A text that is an empty JSON object reads as "{}" and is stored as an
                        // empty string.
                        if (!questionObj.getString("text").equals("{}")) {
                            questionMap.put(key, questionObj.getString("text"));
                        } else {
                            questionMap.put(key, "");
                        }
                        questionEntity.setQuestionText(questionMap);
                        questionEntity.setQuestionId(questionObj.getString("id"));

                        // Marks the entity bookmarked when bookMarkJson holds its id, which only
                        // happens in solution mode.
                        if (bookMarkJson.has(questionObj.getString("id"))) {
                            questionEntity.setBookmark(true);
                            questionEntity.setBookMarkId(bookMarkJson.getString(questionObj.getString("id")));
                        } else {
                            questionEntity.setBookmark(false);
                        }

                        // Only when answers are loaded: correct options, solution text, answer
                        // range and the bonus flag come from the answer with this child's id,
                        // which must exist or the lookup throws.
                        if (answeresJsonObject != null) {
                            JSONObject ansJsonObj = answeresJsonObject.getJSONObject(questionObj.getString("id"));
                            if (!questionObj.getString("type").equalsIgnoreCase("subjective")) {
                                // Correct options are always stored as a JSON array string; a
                                // single option "B" becomes ["B"].
                                if (ansJsonObj.getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                                    questionEntity.setCorrectOption(ansJsonObj.getJSONObject("correctOptions").getJSONArray("option").toString());
                                } else {
                                    JSONArray jsonArray1 = new JSONArray();
                                    questionEntity.setCorrectOption(jsonArray1.put(ansJsonObj.getJSONObject("correctOptions").getString("option")).toString());
                                }
                            }

                            solutionMap.put(key, ansJsonObj.getJSONObject("solution").getString("text"));
                            questionEntity.setSolutionText(solutionMap);

                            // The range object is stored as a JSON string, or as an empty string
                            // when the answer has none.
                            if (ansJsonObj.has("range")) {
                                questionEntity.setAnswerRangeObj(ansJsonObj.getJSONObject("range").toString());
                            } else {
                                questionEntity.setAnswerRangeObj("");
                            }
                            if (ansJsonObj.optBoolean("isBonusQuestion", false)) {
                                questionEntity.setBonusQuestion(true);
                            }

                        }
                        // Only the first child is flagged, so the group header can be shown once.
                        if (i == 0) {
                            questionEntity.setFirstQuestionOfGroup(true);
                        } else {
                            questionEntity.setFirstQuestionOfGroup(false);
                        }
                        // Numerical and subjective questions have no options; every other type
                        // reads "options" and needs it present.
                        if (!questionObj.getString("type").equals("numerical") && !questionObj.getString("type").equals("subjective")) {
                            JSONArray optionArray = new JSONArray();

                            // A single option arrives as an object rather than an array and is
                            // wrapped so one loop handles both shapes.
                            if (questionObj.getJSONObject("options").get("option") instanceof JSONArray) {
                                optionArray = questionObj.getJSONObject("options").getJSONArray("option");
                            } else {
                                optionArray.put(questionObj.getJSONObject("options").get("option"));
                            }

                            for (int k = 0; k < optionArray.length(); k++) {
                                JSONObject optionObj = optionArray.getJSONObject(k);
                                OptionsEntity optionsEntity = new OptionsEntity();
                                HashMap<String, String> optionMap1 = new HashMap<>();

                                optionMap1.put(key, optionObj.getString("content").trim());
                                optionsEntity.setContent(optionMap1);
                                // Options start dark grey; solution mode recolours them after all
                                // questions are built.
                                optionsEntity.setColor(context.getResources().getColor(R.color.dark_grey));
                                optionsEntity.setOptionId(optionObj.getString("id").trim());
                                options.add(optionsEntity);
                            }
                            questionEntity.setOptions(options);

                        }

                        // Children are appended in their array order, which the language pass
                        // below relies on to find them by index.
                        questionsList.add(questionEntity);

                    }

                } else {
                    //non group
                    HashMap<String, String> encodingMap = new HashMap<>();
                    HashMap<String, String> questionMap = new HashMap<>();
                    HashMap<String, String> solutionMap = new HashMap<>();

                    QuestionEntity questionEntity = new QuestionEntity();
                    ArrayList<OptionsEntity> options1 = new ArrayList<>();

                    questionEntity.setMultiLangual(false);
                    questionEntity.setBookmark(false);
                    questionEntity.setGroupInstruction(null);
                    questionEntity.setGroupQuestion(false);
                    questionEntity.setGroupText(null);
                    questionEntity.setGroupId("");

                    encodingMap.put(key, encoding);
                    questionEntity.setEncoding(encodingMap);

                    questionEntity.setQuestionType(questionJsonObj.getString("type"));
                    if (questionJsonObj.getString("type").equalsIgnoreCase("subjective")) {
                        hasSubjectiveQuestion = true;
                    }

                    questionEntity.setMark(questionJsonObj.getString("mark"));
                    questionEntity.setPenalty(questionJsonObj.optString("penalty", "0"));
                    questionEntity.setPartialMark(questionJsonObj.optString("partialMark", "0"));
                    questionEntity.setObjective(questionJsonObj.getString("galridex:objective"));

                    if (questionJsonObj.getString("type").equals("match")) {
                        ArrayList<String> matchOptions = new ArrayList<>();
                        JSONArray optionArray = questionJsonObj.getJSONObject("matchOptions").getJSONArray("option");
                        for (int k = 0; k < optionArray.length(); k++) {
                            matchOptions.add(optionArray.getString(k));
                        }
                        questionEntity.setMatchOptions(matchOptions);
                    }

                    if (!questionJsonObj.getString("text").equals("{}")) {
                        questionMap.put(key, questionJsonObj.getString("text"));
                    } else {
                        questionMap.put(key, "");
                    }
                    questionEntity.setQuestionText(questionMap);
                    questionEntity.setQuestionId(questionJsonObj.getString("id"));
                    if (bookMarkJson.has(questionJsonObj.getString("id"))) {
                        questionEntity.setBookmark(true);
                        questionEntity.setBookMarkId(bookMarkJson.getString(questionJsonObj.getString("id")));
                    } else {
                        questionEntity.setBookmark(false);
                    }

                    if (answeresJsonObject != null) {
                        // The answer for this question's id must exist whenever answers are
                        // loaded, or the JSONException ends the caller's parsing.
                        JSONObject ansJsonObj = answeresJsonObject.getJSONObject(questionJsonObj.getString("id"));
                        if (!questionJsonObj.getString("type").equalsIgnoreCase("subjective")) {
                            if (ansJsonObj.getJSONObject("correctOptions").get("option") instanceof JSONArray) {

                                questionEntity.setCorrectOption(ansJsonObj.getJSONObject("correctOptions").getJSONArray("option").toString());
                            } else {
                                JSONArray jsonArray = new JSONArray();
                                questionEntity.setCorrectOption(jsonArray.put(ansJsonObj.getJSONObject("correctOptions").getString("option")).toString());

                            }
                        }

                        solutionMap.put(key, ansJsonObj.getJSONObject("solution").getString("text"));
                        questionEntity.setSolutionText(solutionMap);

                        if (ansJsonObj.has("range")) {
                            questionEntity.setAnswerRangeObj(ansJsonObj.getJSONObject("range").toString());
                        } else {
                            questionEntity.setAnswerRangeObj("");
                        }

                        if (ansJsonObj.optBoolean("isBonusQuestion", false)) {
                            questionEntity.setBonusQuestion(true);
                        }
                    }

                    if (!questionJsonObj.getString("type").equals("numerical") && !questionJsonObj.getString("type").equals("subjective")) {
                        JSONArray optionArray = new JSONArray();
                        if (questionJsonObj.getJSONObject("options").get("option") instanceof JSONArray) {
                            optionArray = questionJsonObj.getJSONObject("options").getJSONArray("option");
                        } else {
                            optionArray.put(questionJsonObj.getJSONObject("options").get("option"));
                        }

                        for (int k = 0; k < optionArray.length(); k++) {
                            JSONObject optionObj = optionArray.getJSONObject(k);
                            OptionsEntity optionsEntity = new OptionsEntity();
                            HashMap<String, String> optionMap = new HashMap<>();
                            optionMap.put(key, optionObj.getString("content").trim());
                            optionsEntity.setContent(optionMap);
                            optionsEntity.setColor(context.getResources().getColor(R.color.dark_grey));
                            optionsEntity.setOptionId(optionObj.getString("id").trim());
                            options1.add(optionsEntity);
                        }

                        questionEntity.setOptions(options1);
                    }

                    // Appended last, so a later language pass for this question finds it at the
                    // end of the list.
                    questionsList.add(questionEntity);
                }

            } else {
                // Non-default languages only add to entities built in the "def" pass, and only
                // when the question has "langData" for that key.
                if (questionJsonObj.has("langData") && questionJsonObj.getJSONObject("langData").has(key)) {
                    JSONObject langJsonObj = questionJsonObj.getJSONObject("langData").getJSONObject(key);

                    if (questionJsonObj.has("questiongroup") && questionJsonObj.getString("questiongroup").equals("true")) {
                        //group

                        JSONArray jsonArray = questionJsonObj.getJSONArray("question");
                        // The group's children are the last entities appended, so the first one
                        // sits at size minus child count; for example, 10 entities with a 3-child
                        // group give index 7, then 8 and 9.
                        int totalQuestions = questionsList.size();
                        int index = 0;
                        if (totalQuestions > 0) {
                            index = totalQuestions - (jsonArray.length());
                        }
                        // Group instruction and text for this language are read from "langData"
                        // the same way as in the default pass.
                        String groupInstruction = langJsonObj.optString("groupinstruction", "");

                        String groupText = "";
                        if (langJsonObj.has("grouptext")) {
                            if (!(langJsonObj.get("grouptext") instanceof JSONArray)) {
                                groupText = groupText.concat(langJsonObj.getString("grouptext"));
                            } else {
                                JSONArray jsonArray1 = langJsonObj.getJSONArray("grouptext");
                                for (int i = 0; i < jsonArray1.length(); i++) {
                                    groupText = groupText.concat("<p>" + jsonArray1.getString(i) + "</p>");
                                }
                            }
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject questionObj = jsonArray.getJSONObject(i);
                            questionsList.get(index).setMultiLangual(true);
                            questionsList.get(index).getEncoding().put(key, encoding);
                            questionsList.get(index).getGroupInstruction().put(key, groupInstruction);
                            questionsList.get(index).getGroupText().put(key, groupText);

                            if (answeresJsonObject != null) {
                                // The answer's own "langData" must hold this language's solution
                                // whenever answers are loaded.
                                JSONObject ansJsonObj = answeresJsonObject.getJSONObject(questionsList.get(index).getQuestionId().trim());
                                questionsList.get(index).getSolutionText().put(key, ansJsonObj.getJSONObject("langData").getJSONObject(key).getJSONObject("solution").getString("text"));
                            }
                            // optString is used here, so a missing text is stored as an empty
                            // string rather than throwing.
                            if (!questionObj.getJSONObject("langData").getJSONObject(key).optString("text", "").equals("{}")) {
                                questionsList.get(index).getQuestionText().put(key, questionObj.getJSONObject("langData").getJSONObject(key).getString("text"));
                            } else {
                                questionsList.get(index).getQuestionText().put(key, "");
                            }
                            // Translated options are matched by position, so each language must
                            // list the same number of options in the same order as the default.
                            if (!questionsList.get(index).getQuestionType().equals("numerical") && !questionsList.get(index).getQuestionType().equals("subjective")) {

                                JSONArray optionArray = new JSONArray();
                                if (questionObj.getJSONObject("langData").getJSONObject(key).getJSONObject("options").get("option") instanceof JSONArray) {
                                    optionArray = questionObj.getJSONObject("langData").getJSONObject(key).getJSONObject("options").getJSONArray("option");
                                } else {
                                    optionArray.put(questionObj.getJSONObject("langData").getJSONObject(key).getJSONObject("options").getString("option"));
                                }
                                for (int k = 0; k < optionArray.length(); k++) {
                                    JSONObject optionObj = optionArray.getJSONObject(k);
                                    questionsList.get(index).getOptions().get(k).getContent().put(key, optionObj.getString("content").trim());
                                }
                            }
                            index = index + 1;
                        }

                    } else {
                        //non group
                        int index = 0;
                        // A standalone question is the last entity appended, so its translation
                        // goes to the final index.
                        if (questionsList.size() > 0) {
                            index = questionsList.size() - 1;
                        }
                        questionsList.get(index).setMultiLangual(true);

                        if (!langJsonObj.getString("text").equals("{}")) {
                            questionsList.get(index).getQuestionText().put(key, langJsonObj.getString("text"));
                        } else {
                            questionsList.get(index).getQuestionText().put(key, "");
                        }
                        questionsList.get(index).getEncoding().put(key, encoding);
                        // Like the group case, the solution for this language comes from the
                        // answer's "langData".
                        if (answeresJsonObject != null) {
                            JSONObject ansJsonObj = answeresJsonObject.getJSONObject(questionsList.get(index).getQuestionId());
                            questionsList.get(index).getSolutionText().put(key, ansJsonObj.getJSONObject("langData").getJSONObject(key).getJSONObject("solution").getString("text"));
                        }
                        if (!questionsList.get(index).getQuestionType().equals("numerical") && !questionsList.get(index).getQuestionType().equals("subjective")) {
                            JSONArray optionArray = new JSONArray();
                            if (langJsonObj.getJSONObject("options").get("option") instanceof JSONArray) {
                                optionArray = langJsonObj.getJSONObject("options").getJSONArray("option");
                            } else {
                                optionArray.put(langJsonObj.getJSONObject("options").getString("option"));
                            }

                            // Option k of this language replaces nothing; it adds this language's
                            // content to the entity's option at the same position.
                            for (int k = 0; k < optionArray.length(); k++) {
                                JSONObject optionObj = optionArray.getJSONObject(k);
                                questionsList.get(index).getOptions().get(k).getContent().put(key, optionObj.getString("content").trim());
                            }
                        }
                    }
                }
            }
        }
    }
}
