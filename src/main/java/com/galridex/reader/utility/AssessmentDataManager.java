/*
 * Process-wide state for one assessment attempt: a lazily made singleton whose fields are filled
 * by setters, read by getters, and reset by clearData or replaced by getFreshInstance. Answers and
 * subjective uploads live in two JSONObjects keyed by trimmed question id, so ids that differ only
 * by surrounding spaces share one entry. The answer accessors need the answers object to exist
 * first, through initUserAnswers or setUserAnswers. The upload methods create or skip their object
 * on their own. Questions are addressed by their position in the list given to setQuestionsList.
 */
package com.galridex.reader.utility;

import com.galridex.reader.entities.QuestionEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the test that LoadAssessmentTask loaded for AssessmentPlayerActivity2: its questions,
 * settings and the user's answers (question id to array of selections) with the files uploaded for
 * subjective questions. clearData keeps the answers, which a resumed attempt sets first.
 */
public class AssessmentDataManager {

    /**
     * Shared by every caller of getInstance until getFreshInstance replaces it or destroyInstance
     * drops it.
     */
    private static AssessmentDataManager sInstance;

    /**
     * The order of this list defines the indexes used by getQuestionByIndex and
     * getIndexByObjective.
     */
    private ArrayList<QuestionEntity> mQuestionsList = new ArrayList<>();
    private ArrayList<String> mObjectiveList = new ArrayList<>();
    private String mAssessmentId = "";
    private String mAssessmentTitle = "";
    private boolean mSolutionMode = false;
    /**
     * Defaults to true, and clearData restores true, unlike the other flags, which reset to false.
     */
    private boolean mArrangeBySequenceFlag = true;
    private boolean mCourseQuiz = false;
    private boolean mCourseDownloaded = false;
    private String mCourseType = "";
    private boolean mControlledFlow = false;
    private String mCourseId = "";
    private String mCourseTocItemIndex = "";
    private long mAssessmentTime = 0;
    private int mMinimumSubmitTime = 0;
    private String mAssessmentType = "";
    private boolean mInstantReport = false;
    private String mPostSubmitMessage = "";
    private String mAssessmentInstruction = "";
    /**
     * A LinkedHashMap, so iteration follows the order in which keys were put.
     */
    private LinkedHashMap<String, String> mKeyEncodingMap = new LinkedHashMap<>();
    private long mPreviousAttemptTime = 0;
    private boolean mInstantSolution = false;
    private long mStartDate = 0;
    private JSONObject mAssessmentResource = null;
    private boolean mHasSubjectiveQuestion = false;
    private boolean mBookmarkSupport = false;
    private boolean mBookMarkMode = false;
    private String mBookMarkId = "";
    private String mNextBookMarkId = "";
    /**
     * Null until initUserAnswers or setUserAnswers runs; each value is the JSONArray of selections
     * for one question.
     */
    private JSONObject mUserAnswers;
    /**
     * Null until the first upload or a call to setSubjectiveFileUploads; maps a trimmed question
     * id to that file's JSON.
     */
    private JSONObject mSubjectiveFileUploads;

    public static AssessmentDataManager getInstance() {
        // Made on first use; later calls return the same object until it is replaced or dropped.
        if (sInstance == null) {
            sInstance = new AssessmentDataManager();
        }
        return sInstance;
    }

    public static AssessmentDataManager getFreshInstance() {
        // Always replaces the shared instance, so every field, answers included, starts at its
        // default; references already held to the old object keep its data.
        sInstance = new AssessmentDataManager();
        return sInstance;
    }

    public void destroyInstance() {
        // Only the static reference is cleared: the next getInstance builds a new manager, while
        // holders of this one still see its data.
        sInstance = null;
    }

    /**
     * Each field gets back the value of its initialiser. A newly added field needs a reset line
     * here too, or it carries over into the next assessment.
     */
    public void clearData() {
        // New collections are assigned instead of calling clear(), so lists handed out earlier by
        // getters or passed to setters keep their contents.
        mQuestionsList = new ArrayList<>();
        mObjectiveList = new ArrayList<>();
        mAssessmentId = "";
        mAssessmentTitle = "";
        mSolutionMode = false;
        mArrangeBySequenceFlag = true;
        mCourseQuiz = false;
        mCourseDownloaded = false;
        mCourseType = "";
        mControlledFlow = false;
        mCourseId = "";
        mCourseTocItemIndex = "";
        mAssessmentTime = 0;
        mMinimumSubmitTime = 0;
        mAssessmentType = "";
        mInstantReport = false;
        mPostSubmitMessage = "";
        mAssessmentInstruction = "";
        mKeyEncodingMap = new LinkedHashMap<>();
        mPreviousAttemptTime = 0;
        mInstantSolution = false;
        mStartDate = 0;
        mAssessmentResource = null;
        mHasSubjectiveQuestion = false;
        mBookmarkSupport = false;
        mBookMarkMode = false;
        mBookMarkId = "";
        mNextBookMarkId = "";
    }

    public int getTotalQuestionCount() {
        return mQuestionsList.size();
    }

    public QuestionEntity getQuestionByIndex(int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        if (index < 0 || index >= mQuestionsList.size()) {
            return null;
        }
        return mQuestionsList.get(index);
    }

    /**
     * Index of the first question of the objective, or 0 when no question has it.
     */
    public int getIndexByObjective(String objective) {
        for (int i = 0; i < mQuestionsList.size(); i++) {
            // Matching trims both sides and ignores case, so " Algebra" finds a question whose
            // objective is "algebra ".
            if (mQuestionsList.get(i).getObjective().trim().equalsIgnoreCase(objective.trim())) {
                return i;
            }
        }
        // A return of 0 also means a match at the first question, so callers cannot tell the two
        // cases apart.
        return 0;
    }

    public String getObjectiveByPosition(int position) {
        QuestionEntity question = getQuestionByIndex(position);
        // An out-of-range position gives "" rather than null.
        return question == null ? "" : question.getObjective();
    }

    public JSONObject getUserAnswers() {
        return mUserAnswers;
    }

    public void setUserAnswers(JSONObject userAnswers) {
        mUserAnswers = userAnswers;
    }

    public void initUserAnswers() throws JSONException {
        // Replaces any earlier answers and gives each question an empty array, so every id is
        // present even when unanswered; questions " q1" and "q2" give {"q1":[],"q2":[]}.
        mUserAnswers = new JSONObject();
        for (QuestionEntity question : mQuestionsList) {
            mUserAnswers.put(question.getQuestionId().trim(), new JSONArray());
        }
    }

    public void clearUserAnswers() {
        // Uploads are dropped too. The answer accessors need initUserAnswers or setUserAnswers
        // again before further use.
        mUserAnswers = null;
        mSubjectiveFileUploads = null;
    }

    public JSONArray getAnswerJsonArrayByQuestionId(String questionId) throws JSONException {
        String key = questionId.trim();
        // A question not seen by initUserAnswers gets an empty array added, so the caller always
        // receives the stored array and can append selections to it in place.
        if (!mUserAnswers.has(key)) {
            mUserAnswers.put(key, new JSONArray());
        }
        return mUserAnswers.getJSONArray(key);
    }

    public void putUserAnswerByQuestionId(String questionId, JSONArray selectedOptions) throws JSONException {
        // Overwrites the whole selection for that question instead of merging with it.
        mUserAnswers.put(questionId.trim(), selectedOptions);
    }

    /**
     * The uploaded file ({@code fileName}, {@code fileSize}) of a subjective question, or null.
     */
    public JSONObject getSubjectiveFileUploads(String questionId) {
        // optJSONObject gives null for an absent id or for a value that is not an object.
        return mSubjectiveFileUploads == null ? null : mSubjectiveFileUploads.optJSONObject(questionId.trim());
    }

    public void setSubjectiveFileUploads(JSONObject subjectiveFileUploads) {
        mSubjectiveFileUploads = subjectiveFileUploads;
    }

    public void updateSubjectiveFileUploads(String questionId, JSONObject file) throws JSONException {
        if (mSubjectiveFileUploads == null) {
            // Made on the first upload, so callers need not set an empty object beforehand.
            mSubjectiveFileUploads = new JSONObject();
        }
        mSubjectiveFileUploads.put(questionId.trim(), file);
    }

    public void removeSubjectiveFileUploads(String questionId) {
        if (mSubjectiveFileUploads != null) {
            // There is nothing to remove before any upload, and an absent key is simply ignored.
            mSubjectiveFileUploads.remove(questionId.trim());
        }
    }

    public void setQuestionsList(ArrayList<QuestionEntity> questionsList) {
        // Keeps the caller's list itself, so later changes to that list show up in counts and
        // lookups.
        mQuestionsList = questionsList;
    }

    public ArrayList<String> getObjectiveList() {
        return mObjectiveList;
    }

    public void setObjectiveList(ArrayList<String> objectiveList) {
        mObjectiveList = objectiveList;
    }

    public String getAssessmentId() {
        return mAssessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        mAssessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return mAssessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        mAssessmentTitle = assessmentTitle;
    }

    public boolean isSolutionMode() {
        return mSolutionMode;
    }

    public void setSolutionMode(boolean solutionMode) {
        mSolutionMode = solutionMode;
    }

    public boolean isArrangeBySequenceFlag() {
        return mArrangeBySequenceFlag;
    }

    public void setArrangeBySequenceFlag(boolean arrangeBySequenceFlag) {
        mArrangeBySequenceFlag = arrangeBySequenceFlag;
    }

    public boolean isCourseQuiz() {
        return mCourseQuiz;
    }

    public void setCourseQuiz(boolean courseQuiz) {
        mCourseQuiz = courseQuiz;
    }

    public boolean isCourseDownloaded() {
        return mCourseDownloaded;
    }

    public void setCourseDownloaded(boolean courseDownloaded) {
        mCourseDownloaded = courseDownloaded;
    }

    public String getCourseType() {
        return mCourseType;
    }

    public void setCourseType(String courseType) {
        mCourseType = courseType;
    }

    public boolean isControlledFlow() {
        return mControlledFlow;
    }

    public void setControlledFlow(boolean controlledFlow) {
        mControlledFlow = controlledFlow;
    }

    public String getCourseId() {
        return mCourseId;
    }

    public void setCourseId(String courseId) {
        mCourseId = courseId;
    }

    public String getCourseTocItemIndex() {
        return mCourseTocItemIndex;
    }

    public void setCourseTocItemIndex(String courseTocItemIndex) {
        mCourseTocItemIndex = courseTocItemIndex;
    }

    public long getAssessmentTime() {
        return mAssessmentTime;
    }

    public void setAssessmentTime(long assessmentTime) {
        mAssessmentTime = assessmentTime;
    }

    public int getMinimumSubmitTime() {
        return mMinimumSubmitTime;
    }

    public void setMinimumSubmitTime(int minimumSubmitTime) {
        mMinimumSubmitTime = minimumSubmitTime;
    }

    public String getAssessmentType() {
        return mAssessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        mAssessmentType = assessmentType;
    }

    public boolean isInstantReport() {
        return mInstantReport;
    }

    public void setInstantReport(boolean instantReport) {
        mInstantReport = instantReport;
    }

    public String getPostSubmitMessage() {
        return mPostSubmitMessage;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        mPostSubmitMessage = postSubmitMessage;
    }

    public String getAssessmentInstruction() {
        return mAssessmentInstruction;
    }

    public void setAssessmentInstruction(String assessmentInstruction) {
        mAssessmentInstruction = assessmentInstruction;
    }

    public LinkedHashMap<String, String> getKeyEncodingMap() {
        return mKeyEncodingMap;
    }

    public void setKeyEncodingMap(LinkedHashMap<String, String> keyEncodingMap) {
        mKeyEncodingMap = keyEncodingMap;
    }

    public long getPreviousAttemptTime() {
        return mPreviousAttemptTime;
    }

    public void setPreviousAttemptTime(long previousAttemptTime) {
        mPreviousAttemptTime = previousAttemptTime;
    }

    public boolean isInstantSolution() {
        return mInstantSolution;
    }

    public void setInstantSolution(boolean instantSolution) {
        mInstantSolution = instantSolution;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public void setStartDate(long startDate) {
        mStartDate = startDate;
    }

    public JSONObject getAssessmentResource() {
        return mAssessmentResource;
    }

    public void setAssessmentResource(JSONObject assessmentResource) {
        mAssessmentResource = assessmentResource;
    }

    public boolean isHasSubjectiveQuestion() {
        return mHasSubjectiveQuestion;
    }

    public void setHasSubjectiveQuestion(boolean hasSubjectiveQuestion) {
        mHasSubjectiveQuestion = hasSubjectiveQuestion;
    }

    public boolean isBookmarkSupport() {
        return mBookmarkSupport;
    }

    public void setBookmarkSupport(boolean bookmarkSupport) {
        mBookmarkSupport = bookmarkSupport;
    }

    public boolean isBookMarkMode() {
        return mBookMarkMode;
    }

    public void setBookMarkMode(boolean bookMarkMode) {
        mBookMarkMode = bookMarkMode;
    }

    public void setBookMarkId(String bookMarkId) {
        mBookMarkId = bookMarkId;
    }

    public String getNextBookMarkId() {
        return mNextBookMarkId;
    }

    public void setNextBookMarkId(String nextBookMarkId) {
        mNextBookMarkId = nextBookMarkId;
    }
}
