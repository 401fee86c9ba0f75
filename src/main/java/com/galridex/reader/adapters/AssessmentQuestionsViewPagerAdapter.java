/*
 * Shows one assessment question per pager page, each drawn as a generated HTML document in a
 * WebView. The constructor sets the shared static state: data manager, host listener, context, and
 * the CSS and script snippets read from raw resources. Each fragment reads its question in
 * onCreate, builds header and option markup into fields, then assembles and loads the page in
 * onCreateView. Page script calls back through AssessmentJSHandler to store answers, grade them in
 * instant-solution mode and write remark and colors onto the QuestionEntity. A page only shows
 * those changes once the adapter recreates its fragments after notifyDataSetChanged. The adapter
 * must therefore be constructed before any fragment or callback runs.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.webkit.WebViewAssetLoader;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.FontsUtil;
import com.galridex.reader.utility.Utility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentQuestionsViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Shared by every fragment and by the JS handler, which are static nested classes and so can
     * only reach adapter state through static fields; assigned only by the constructor.
     */
    private static AssessmentDataManager mDataManager;
    /**
     * Host callbacks. Fragments read the review and instant-solution modes and the language key
     * from it; the JS handler forwards bookmark, upload and resource requests to it.
     */
    private static dataProviderInterface mListener;
    /**
     * Set by page script through updateUserAnswerFlag and cleared by every
     * updateUserSelectedOptions call. showSolution reads it to decide whether to withhold a
     * solution.
     */
    private static boolean isDataSaved = false;
    /**
     * Option labels by list position, so the option at index 0 is labelled A and index 3 is
     * labelled D; the option id plays no part in the label.
     */
    private final static char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'};
    /**
     * Used for toasts, color lookups and starting the zoomer activity from the JS handler, which
     * has no context of its own.
     */
    private static Context context;
    /**
     * These four hold ready-to-inline style and script tags, filled by the constructor and spliced
     * into every page. They stay empty until the constructor has read the raw resources.
     */
    private static String assessmentJs = "";
    private static String assessmentCss = "";
    private static String jquery = "";
    private static String mathJaxJsSource = "";
    /**
     * Resolves font files for loadFont; created in the constructor.
     */
    private static FontsUtil mFontsUtil;

    /**
     * Besides storing the shared state, this brings the saved answers into line with the
     * activity's counters. For example, with three questions and saved answers {q1:["a"], q2:[]},
     * only q1 moves one count from unattempted to answered, and q3 gets an empty array so that
     * later lookups by id find an entry.
     */
    public AssessmentQuestionsViewPagerAdapter(FragmentManager fragmentManager, Context context, dataProviderInterface listener) {
        super(fragmentManager);
        this.context = context;
        this.mDataManager = AssessmentDataManager.getInstance();
        this.mListener = listener;
        try {
            // With no saved answers the data manager initialises them, and the counters are left
            // as they are.
            if (mDataManager.getUserAnswers() == null) {
                mDataManager.initUserAnswers();
            } else {
                JSONObject jsonObject = mDataManager.getUserAnswers();
                for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
                    QuestionEntity question = mDataManager.getQuestionByIndex(i);
                    // The trimmed id is the key checked and filled here; other lookups in this
                    // class pass the id without trimming.
                    String questionId = question.getQuestionId().trim();
                    if (jsonObject.has(questionId)) {
                        if (jsonObject.getJSONArray(questionId).length() > 0) {
                            AssessmentPlayerActivity2.answeredQuestionsCount++;
                            AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                        }
                    } else {
                        jsonObject.put(questionId, new JSONArray());
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON failure stops the reconciliation part-way; resource loading still goes ahead.
            e.printStackTrace();
        }

        mFontsUtil = new FontsUtil(this.context);

        Resources resources = context.getResources();
        try {
            InputStream mathstream = resources.openRawResource(R.raw.assessment);
            // The buffer is sized by available() and filled with a single read; the bytes are
            // decoded with the platform default charset.
            byte[] mathdata = new byte[mathstream.available()];
            mathstream.read(mathdata);
            String str = new String(mathdata);
            // Wrapping the source in a script tag lets onCreateView paste it into the head of each
            // page instead of loading it by URL.
            assessmentJs = "\n\n<script type=\"text/javascript\">\n\n" + str + "\n</script>\n\n";
            mathstream.close();


            InputStream jquerstream = resources.openRawResource(R.raw.jquery_min);
            byte[] jquerydata = new byte[jquerstream.available()];
            jquerstream.read(jquerydata);
            String jquerystr = new String(jquerydata);
            jquery = "\n\n<script type=\"text/javascript\">\n\n" + jquerystr + "\n</script>\n\n";
            jquerstream.close();

            InputStream testMathJaxStream = resources.openRawResource(R.raw.mathjax);
            byte[] testMathJaxData = new byte[testMathJaxStream.available()];
            testMathJaxStream.read(testMathJaxData);
            String testMathJaxStr = new String(testMathJaxData);
            // This MathJax source goes at the very end of the body, after the question markup, as
            // opposed to the MathJax.js script tag in the head.
            mathJaxJsSource = "\n<script type=\"text/javascript\">\n" + testMathJaxStr + "\n</script>\n";
            testMathJaxStream.close();

            InputStream csstream = resources.openRawResource(R.raw.test);
            byte[] cssdata = new byte[csstream.available()];
            csstream.read(cssdata);
            String cssstr = new String(cssdata);
            // The stylesheet becomes a style tag placed first in the page head.
            assessmentCss = "<style type=\"text/css\">\n\n" + cssstr + "\n\n</style>";
            csstream.close();
        } catch (Exception e) {
            // Any failure skips the remaining resources, so those snippets keep their earlier
            // values and pages render without them.
            e.printStackTrace();
        }
    }

    @Override
    public Fragment getItem(int i) {
        // The fragment gets only its position and looks up its question from the shared data
        // manager itself.
        return AssessmentQuestionFragment.newInstance(i);
    }

    @Override
    public int getCount() {
        // The page count follows the data manager, so it changes if its question list changes.
        return mDataManager.getTotalQuestionCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged. This
        // matters because a fragment builds its HTML only once, in onCreate.
        return POSITION_NONE;
    }

    public void refreshQuestion() {
        // Rebuilds all pages so they pick up options, colors and remarks changed on the
        // QuestionEntity objects.
        notifyDataSetChanged();
    }

    /**
     * Flags the question for instant solution and rebuilds the pages; the new fragment copies the
     * flag in onCreate, which turns on isSolutionMode for that page only.
     */
    public void showSolution(int position) {
        try {
            QuestionEntity question = mDataManager.getQuestionByIndex(position);
            JSONArray userResponse = mDataManager.getAnswerJsonArrayByQuestionId(question.getQuestionId());
            // If page script last reported "true" and nothing is stored yet for a numerical or
            // match question, a save reminder appears and the solution stays hidden. Other types,
            // or a stored answer, go straight on.
            if (isDataSaved) {
                if (userResponse.length() == 0) {
                    if (question.getQuestionType().equalsIgnoreCase("numerical") || question.getQuestionType().equalsIgnoreCase("match")) {
                        Toast.makeText(context, ApplicationLevel.getInstance().getSpString(R.string.save_answer_msg, "save_answer_msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            mDataManager.getQuestionByIndex(position).setShowInstantSolution(true);
            notifyDataSetChanged();
        } catch (JSONException e) {
            // A JSON failure from the answer lookup leaves the question unflagged and the pages
            // unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Returns the id exactly as stored, untrimmed.
     */
    public String getQusetionId(int position) {
        QuestionEntity question = mDataManager.getQuestionByIndex(position);
        return question.getQuestionId();
    }

    /**
     * Host contract. isSolutionMode means reviewing a finished attempt, and isInstantSolution
     * means each answer is graded as it is saved. The offline methods and loadResourceByUrl let an
     * offline course serve its own images and assets.
     */
    public interface dataProviderInterface {

        boolean isSolutionMode();

        boolean isInstantSolution();

        String getLanguageKey();

        String getCourseId();

        String getAssessmentId();

        void saveBookMark(String questionId);

        void deleteBookMark(String questionId);

        void uploadSubjectiveQuestionFile(String questionId);

        void removeSubjectiveQuestionFile(String questionId);

        WebResourceResponse loadResourceByUrl(String resourceUrl);

        boolean isOfflineCourse();

        String getOfflineCoursePath();

    }

    /**
     * One question page. onCreate turns the question into header and options markup held in
     * fields, and onCreateView wraps that in a full HTML document. Because optionsHtml is only
     * appended to, each render needs a fresh instance, which the adapter gets through
     * POSITION_NONE.
     */
    public static class AssessmentQuestionFragment extends Fragment {
        private int mNum;
        private String groupInstruction = "";
        private String groupText = "";
        private String questionText;
        private String questionType = "objective";
        private String questionId = "";
        private String headerHtml;
        private String solutionText = "";
        private String solutionRemark;
        private String mEncoding = "";
        /**
         * Options markup built by onCreate and read by onCreateView.
         */
        private StringBuilder optionsHtml = new StringBuilder();
        /**
         * Copy of the question's revise-list color. onCreateView compares it with the green and
         * red resources to pick the remark style, and treats anything else as blue.
         */
        private int color;
        /**
         * Copied from the question in onCreate; combined with the host's mode by isSolutionMode.
         */
        private boolean showInstantSolution = false;

        /**
         * Create a new instance of AssessmentQuestionFragment, providing "num"
         * as an argument.
         */
        public static Fragment newInstance(int num) {
            // The position goes into the arguments bundle rather than a field, so it survives when
            // the fragment manager recreates the fragment.
            AssessmentQuestionFragment f = new AssessmentQuestionFragment();
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);
            return f;
        }

        private boolean isSolutionMode() {
            // True when the whole attempt is under review, or when this one question has asked for
            // its solution through showSolution.
            return mListener.isSolutionMode() || showInstantSolution;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the fragment falls back to question 0.
            mNum = getArguments() != null ? getArguments().getInt("num") : 0;

            ApplicationLevel appLevel = ApplicationLevel.getInstance();

            // The statics are set only by the adapter constructor. Without them a generic error
            // toast is shown and every field keeps its default.
            if (mDataManager != null && mListener != null) {

                QuestionEntity question = mDataManager.getQuestionByIndex(mNum);
                // Returns before any markup is built.
                if (question == null) {
                    Toast.makeText(getActivity(), appLevel.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String saveLabel = appLevel.getSpString(R.string.save_answer_label, "save_answer_label");
                String saveChoiceLabel = appLevel.getSpString(R.string.save_choice_label, "save_choice_label");
                String correctAns = appLevel.getSpString(R.string.correct_answer, "correct_answer");
                String yourAns = appLevel.getSpString(R.string.your_answer, "your_answer");
                String uploadFile = appLevel.getSpString(R.string.upload_file_label, "upload_file_label");
                String save = appLevel.getSpString(R.string.save, "save");

                String remove = appLevel.getSpString(R.string.remove, "remove");
                String marks = appLevel.getSpString(R.string.marks, "marks");
                String uploadHint = appLevel.getSpString(R.string.assignment_upload_hint, "assignment_upload_hint");
                String upload = appLevel.getSpString(R.string.upload, "upload");


                // "def" selects the default language. A multilingual question instead uses the
                // host's key for every text map: question, encoding, group text, options and
                // solution.
                String multilingKey = "def";
                if (question.isMultiLangual())
                    multilingKey = mListener.getLanguageKey();

                questionText = question.getQuestionText().get(multilingKey);
                mEncoding = question.getEncoding().get(multilingKey);
                questionId = question.getQuestionId();

                boolean isGrouped = question.isGroupQuestion();
                questionType = question.getQuestionType();
                String mark = question.getMark();
                showInstantSolution = question.isShowInstantSolution();
                String penalty = question.getPenalty();
                String partialMark = question.getPartialMark();

                if (isGrouped) {
                    groupInstruction = question.getGroupInstruction().get(multilingKey);
                    groupText = question.getGroupText().get(multilingKey);
                }

                ArrayList<OptionsEntity> options = question.getOptions();
                String qType = "";

                qType = getQuestionTypeLabel(questionType);

                // Loads the remark, color and explanation that onCreateView renders as the
                // solution block.
                if (isSolutionMode()) {
                    solutionRemark = question.getSolutionRemark();
                    color = question.getReviseListColor();
                    solutionText = question.getSolutionText().get(multilingKey);

                    // An empty remark in instant-solution mode means updateUserSelectedOptions
                    // never graded this question, so it is counted as skipped. One count moves
                    // from unattempted to skipped, its status becomes skipped, and its correct
                    // options are painted green. Writing back the remark and blue color below
                    // keeps this branch from running again when the page is rebuilt.
                    if (mListener.isInstantSolution() && solutionRemark.isEmpty()) {
                        AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                        AssessmentPlayerActivity2.skippedQuestionsCount++;
                        AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(mNum).setQuestionStatus("skipped");
                        solutionRemark = appLevel.getSpString(R.string.skipped_question_remark, "skipped_question_remark");
                        try {
                            JSONArray correctAnsOptions = new JSONArray(question.getCorrectOption());
                            {
                                if (questionType.equals("objective") || questionType.equals("multichoice")) {
                                    StringBuilder correctOptionsBuilder = new StringBuilder();

                                    for (byte ca = 0; ca < correctAnsOptions.length(); ca++) {
                                        String option = correctAnsOptions.getString(ca);
                                        byte op = 0;

                                        int optionSize = question.getOptions().size();
                                        while (op < optionSize) {
                                            if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                                // The letter comes from the option's position. For
                                                // example, correct ids ["o2","o4"] among options
                                                // o1..o4 give "B,D,".
                                                correctOptionsBuilder.append(letters[op]);
                                                correctOptionsBuilder.append(",");
                                            }
                                            op++;
                                        }
                                    }

                                    if (questionType.equals("multichoice")) {
                                        // The substring drops the trailing comma, so the example
                                        // gives "<br/>Correct Options:B,D".
                                        solutionRemark = solutionRemark + "<br/>Correct Options:" + correctOptionsBuilder.substring(0, correctOptionsBuilder.length() - 1);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Saving the remark on the question is what makes a later rebuild skip the
                        // counting above.
                        question.setSolutionRemark(solutionRemark);
                        question.setReviseListColor(context.getResources().getColor(R.color.galridex_blue));
                    }

                }

                // A non-zero partial mark is shown in brackets: mark "4" with partial mark "1"
                // becomes "4[+1]".
                if (!partialMark.equals("0")) {
                    mark += "[+" + partialMark + "]";
                }

                // The bookmark icon appears only in review mode with bookmark support; its class,
                // bookmark or bookmarked, tells the page the current state. A penalty other than
                // "0" is shown after the mark, e.g. "Q.3" then ", Marks: +4, -1".
                if(mListener.isSolutionMode() && mDataManager.isBookmarkSupport()) {
                    String bookmarkStatus = "bookmark";
                    if (question.isBookmark())
                        bookmarkStatus = "bookmarked";
                    if (!penalty.equals("0")) {
                        headerHtml = "<div class='header'>" + "<span class='left'>" + "Q." + (mNum + 1) + "</span>" + "<span class='right'>" + qType + ", " + marks + ": +" +
                                mark + ", -" + penalty + "|"+"<img id='bookmark' class='"+bookmarkStatus+"'></img></span>" + "</div>";
                    } else {
                        headerHtml = "<div class='header'>" + "<span class='left'>" + "Q." +
                                (mNum + 1) + "</span>" + "<span class='right'>" + qType + ", " + marks + ":" +
                                mark + "|"+"<img id='bookmark' class='"+bookmarkStatus+"'></img></span>" + "</div>";
                    }
                }
                else {
                    if (!penalty.equals("0")) {
                        headerHtml = "<div class='header'>" + "<span class='left'>" + "Q." + (mNum + 1) + "</span>" + "<span class='right'>" + qType + ", " + marks + ": +" +
                                mark + ", -" + penalty + "</span>" + "</div>";
                    } else {
                        headerHtml = "<div class='header'>" + "<span class='left'>" + "Q." +
                                (mNum + 1) + "</span>" + "<span class='right'>" + qType + ", " + marks + ":" +
                                mark + "</span>" + "</div>";
                    }
                }

                try {
                    // Unknown type strings stay at -1 and reach the default case, so those
                    // questions get no options markup.
                    byte questType = -1;
                    // switch string
                    switch (questionType) {
                        case "objective":
                            questType = 0;
                            break;
                        case "multichoice":
                            questType = 1;
                            break;
                        case "match":
                            questType = 2;
                            break;
                        case "subjective":
                            questType = 3;
                            break;
                        case "numerical":
                            questType = 4;
                            break;

                    }
                    // switch case

                    String selectedOp = "";
                    JSONArray selectedAr;
                    switch (questType) {
                        case 0:
                        case 1:
                            ////////////MCQ//////////////////////////

                            if (!mListener.isInstantSolution()) {
                                selectedAr = mDataManager.getAnswerJsonArrayByQuestionId(questionId);
                                if (selectedAr.length() > 0) {
                                    selectedOp = mDataManager.getAnswerJsonArrayByQuestionId(questionId).getString(0).trim();
                                }
                            }


                            for (byte op = 0; op < options.size(); ++op) {
                                String checked = "";
                                String bgClass = "";

                                // Green serves as the marker for both "selected" and "correct".
                                // updateUserSelectedOptions paints selected options green, the
                                // solution paths paint correct ones green, and a green option is
                                // rendered checked. This is how all multichoice selections survive
                                // a rebuild, although selectedOp holds only the first.
                                boolean isCorrectOption = options.get(op).getColor() == getResources().getColor(R.color.green_button) ? true : false;

                                if (selectedOp.equals(options.get(op).getOptionId()) || isCorrectOption) {
                                    checked = "checked";
                                    bgClass = "bg-green";
                                    // Painting the preselected option green keeps it marked on
                                    // later rebuilds too.
                                    options.get(op).setColor(getResources().getColor(R.color.green_button));
                                } else if (isSolutionMode() && options.get(op).getColor() == getResources().getColor(R.color.red)) {
                                    bgClass = "bg-red";
                                }
                                // data-id carries the option id that the page reports back in the
                                // answer payload.
                                optionsHtml.append("<div class='option ").append(checked).append("' data-id='").append(options.get(op).getOptionId()).
                                        append("'><div class='option-count galridex-font ").append(bgClass).append("'>").append(letters[op])
                                        .append("</div><div class=\"option-content\" >").append(options.get(op).getContent().get(multilingKey)).
                                        append("</div></div>");
                            }
                            break;

                        // In solution mode each left item is paired with its correct entry after
                        // removing that row's option id; for example, entry "o1B" for option id
                        // "o1" shows "B". replaceFirst treats the id as a regular expression.
                        case 2:
                            /////////////////match the following///////////////////////////
                            if (isSolutionMode()) {
                                JSONArray correctAnsOptions = new JSONArray(question.getCorrectOption());

                                for (byte op = 0; op < options.size(); ++op) {
                                    optionsHtml.
                                            append("<div class='option'><div class=\"option-match-content\" >").
                                            append("<div class='option-match-count'>").
                                            append(options.get(op).getContent().get(multilingKey)).
                                            append("</div> - ").
                                            append(correctAnsOptions.getString(op).replaceFirst(options.get(op).getOptionId(), "")).
                                            append(" </div></div>");
                                }
                                // Breaking here leaves out the save-choice button in solution
                                // mode.
                                break;

                            } else {
                                ArrayList<String> matchOptions = question.getMatchOptions();
                                JSONArray userResponseJSONArray;
                                // With a stored answer, each row gets a multi-select over all
                                // match options. An option is preselected when it occurs in that
                                // row's stored entry after its first character: for stored "1AC",
                                // options "A" and "C" are selected.
                                if (mDataManager.getAnswerJsonArrayByQuestionId(questionId).length() > 0) {
                                    userResponseJSONArray = mDataManager.getAnswerJsonArrayByQuestionId(questionId);

                                    for (byte op = 0; op < options.size(); ++op) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        stringBuilder.append("<select multiple>");
                                        String selectedOption = userResponseJSONArray.getString(op);
                                        for (String ops : matchOptions) {
                                            if (selectedOption != null && (selectedOption.length() > 1 && checkForoptionInJsonArray(ops, selectedOption.substring(1)))) {
                                                stringBuilder.append("<option value='");
                                                stringBuilder.append(ops);
                                                stringBuilder.append("' selected>");
                                                stringBuilder.append(ops);
                                                stringBuilder.append("</option>");
                                            } else {
                                                stringBuilder.append("<option value='");
                                                stringBuilder.append(ops);
                                                stringBuilder.append("'>");
                                                stringBuilder.append(ops);
                                                stringBuilder.append("</option>");
                                            }
                                        }
                                        stringBuilder.append("</select>");

                                        optionsHtml.
                                                append("<div class='option' data-id='").append(options.get(op).getOptionId()).append("'><div class=\"option-match-content\" >").
                                                append("<div class='option-match-count'>").
                                                append(options.get(op).getContent().get(multilingKey)).
                                                append("</div> - ").
                                                append(stringBuilder.toString()).
                                                append(" </div></div>");
                                    }

                                } else {
                                    // With no stored answer, one unselected multi-select is built
                                    // once and reused for every row.
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append("<select multiple>");
                                    for (String ops : matchOptions) {
                                        stringBuilder.append("<option value='");
                                        stringBuilder.append(ops);
                                        stringBuilder.append("'>");
                                        stringBuilder.append(ops);
                                        stringBuilder.append("</option>");
                                    }
                                    stringBuilder.append("</select>");
                                    for (byte op = 0; op < options.size(); ++op) {
                                        optionsHtml.
                                                append("<div class='option' data-id='").append(options.get(op).getOptionId()).append("'><div class=\"option-match-content\" >").
                                                append("<div class='option-match-count'>").
                                                append(options.get(op).getContent().get(multilingKey)).
                                                append("</div> - ").
                                                append(stringBuilder.toString()).
                                                append(" </div></div>");
                                    }
                                }
                            }

                            // The save button starts out disabled.
                            optionsHtml.append("<div><input type='button' value='" + saveChoiceLabel + "' class='match-ok-button' disabled=true/></div>");

                            break;
                        case 3:
                            ////////////////Subjective////////////////////
                            if (!isSolutionMode()) {
                                String responseText = "";
                                selectedAr = mDataManager.getAnswerJsonArrayByQuestionId(questionId);
                                JSONObject fileObj = mDataManager.getSubjectiveFileUploads(questionId);

                                if (fileObj == null || fileObj.length() <= 0) {
                                    if ((selectedAr.length() <= 0) || selectedAr.getString(0) == null) {
                                        optionsHtml.append("<div class='option'>").
                                                append(yourAns).
                                                append("<br>").
                                                append("<textarea style='width:100%;height:200px'></textarea>").
                                                append("<div>").
                                                append(uploadFile).
                                                append("<br/>").
                                                append("<small>"+uploadHint+"</small>").
                                                append("<br/>").
                                                append("<div style='text-align:right;'>").
                                                append("<input type='button' value='" + upload + "' class='upload-button'/></div>").
                                                append("</div>").
                                                append("</div>").
                                                append("<div><input type='button' value='" + save + "' class='match-ok-button' disabled=true/></div>");
                                    } else {
                                        responseText = selectedAr.getString(0);

                                        optionsHtml.append("<div class='option'>").
                                                append(yourAns).
                                                append("<br> <textarea style='width:100%;height:200px'>").
                                                append(TextUtils.htmlEncode(responseText)).
                                                append("</textarea>").
                                                append("<div>").
                                                append(uploadFile).
                                                append("<br/>").
                                                append("<small>"+uploadHint+"</small>").
                                                append("<br/>").
                                                append("<div style='text-align:right;'>").
                                                append("<input type='button' value='" + upload + "' class='upload-button'/></div>").
                                                append("</div>").
                                                append("</div>").
                                                append("<div><input type='button' value='" + save + "' class='match-ok-button' disabled=true/></div>");
                                    }

                                } else {
                                    if (fileObj.length() > 0) {
                                        String fileName = fileObj.getString("fileName") + "(" + DownloadUtils.formatSize(fileObj.getLong("fileSize")) + ")";
                                        String responseText2;
                                        if (selectedAr.length() > 0 && selectedAr.getString(0) != null) {
                                            responseText2 = selectedAr.getString(0);
                                        } else {
                                            responseText2 = "";
                                        }

                                        optionsHtml.append("<div class='option'>").
                                                append(yourAns).
                                                append("<br> <textarea style='width:100%;height:200px'>").
                                                append(TextUtils.htmlEncode(responseText2)).
                                                append("</textarea>").
                                                append("<small>").
                                                append(TextUtils.htmlEncode(fileName)).
                                                append("</small>").
                                                append("<br/>").
                                                append("<div style='text-align:right;'>").
                                                append("<input type='button' value='" + remove + "' class='remove-button'/></div>").
                                                append("</div>").
                                                append("</div>").
                                                append("<div><input type='button' value='" + save + "' class='match-ok-button' disabled=true/></div>");
                                    }
                                }

                            } else {
                                // Review shows the question's correct option text as is, or N/A
                                // when there is none.
                                if (question.getCorrectOption() == null) {
                                    optionsHtml.append("<div class='option'>").append(yourAns).append("<br><p>N/A</p></div>");
                                } else {
                                    optionsHtml.append("<div class='option'>").append(yourAns).append("<br><p>").append(question.getCorrectOption()).append("</p></div>");
                                }
                            }

                            break;
                        case 4:
                            ////////////////Fill In The blanks//////////////
                            if (!isSolutionMode()) {
                                JSONArray selectedAr3 = mDataManager.getAnswerJsonArrayByQuestionId(questionId);
                                if (selectedAr3.length() > 0 && selectedAr3.getString(0) != null) {
                                    optionsHtml.append("<div class='option'>").append(yourAns).append("<input type='text' value='").append(TextUtils.htmlEncode(selectedAr3.getString(0))).append("'/></div>").append("<div><input type='button' value='" + saveLabel + "' class='match-ok-button' disabled=true/></div>");
                                } else {
                                    optionsHtml.append("<div class='option'>").append(yourAns).append("<input type='text'/></div>").append("<div><input type='button' value='" + saveLabel + "' class='match-ok-button' disabled=true/></div>");
                                }
                            } else {

                                // Review shows only the first entry of the correct-option array,
                                // in bold.
                                JSONArray correctOptions = new JSONArray(question.getCorrectOption());
                                optionsHtml.append("<div class='option'>").append(correctAns).append("<b>").append(correctOptions.getString(0)).append("</b></div>");
                            }
                            break;

                        default:
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), appLevel.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Maps the type to its localized header label; an unknown type gives an empty label.
         */
        private String getQuestionTypeLabel(String type) {
            String label = "";
            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            switch (type) {
                case "objective":
                    label = appLevel.getSpString(R.string.single_correct_option_label, "single_correct_option_label");
                    break;
                case "multichoice":
                    label = appLevel.getSpString(R.string.multiple_correct_option_label, "multiple_correct_option_label");
                    break;
                case "match":
                    label = appLevel.getSpString(R.string.match_the_column_label, "match_the_column_label");
                    break;
                case "numerical":
                    label = appLevel.getSpString(R.string.fill_in_the_blank_label, "fill_in_the_blank_label");
                    break;
                case "subjective":
                    label = appLevel.getSpString(R.string.subjective_question_label, "subjective_question_label");
                    break;
            }
            return label;
        }

        /**
         * A plain substring test, so option "A" also matches inside "BA".
         */
        private boolean checkForoptionInJsonArray(String option, String answer) {
            if (answer.contains(option)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Configures the WebView, routes font and offline requests, and loads the page against the
         * assessment's server folder so that relative image paths in question content resolve
         * there.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.webview_fragment, container, false);

            final WebView webview = (WebView) v.findViewById(R.id.webview);
            final ProgressBar progress = (ProgressBar) v.findViewById(R.id.webview_progress_bar);

            // Serves the app's bundled assets under the /assets/ path; used below for MathJax
            // files and symbol.ttf.
            final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                    .build();

            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setLoadsImagesAutomatically(true);
            webview.setHorizontalScrollBarEnabled(false);
            webview.setVerticalScrollBarEnabled(false);
            webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // Page script reaches the handler as TestJsInterface. A new handler is made per page,
            // but all the state it uses is static.
            webview.addJavascriptInterface(new AssessmentJSHandler(), "TestJsInterface");

            if (Build.VERSION.SDK_INT >= 21) {
                webview.getSettings().setMixedContentMode(0);
            }

            ApplicationLevel appLevel = ApplicationLevel.getInstance();

            webview.getSettings().setBuiltInZoomControls(false);
            webview.setWebViewClient(
                    new WebViewClient() {

                        // Older callback used before API 21: routes .ttf requests to loadFont and,
                        // in offline courses, image and asset URLs to the host.
                        @SuppressWarnings("deprecation") // for API < 21
                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                            if (url.endsWith(".ttf")) {
                                return loadFont(url);
                            }

                            if (mListener.isOfflineCourse()) {

                                if (url.contains("images") || url.contains("assets")) {
                                    return loadResourceByUrl(url);
                                }
                            }

                            return super.shouldInterceptRequest(view, url);
                        }


                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                            String url = request.getUrl().toString();
                            // This check must come before the generic .ttf rule; otherwise
                            // symbol.ttf would go to loadFont instead of the bundled asset.
                            if (url.endsWith("symbol.ttf") || url.contains("android_asset/mathjax/"))
                                return assetLoader.shouldInterceptRequest(request.getUrl());

                            if (url.endsWith(".ttf")) {
                                return loadFont(request.getUrl().toString());
                            }

                            // In an offline course, any URL containing "images" or "assets" is
                            // answered by the host. Everything else takes the default network
                            // path.
                            if (mListener.isOfflineCourse()) {
                                if (url.contains("images") || url.contains("assets")) {
                                    return loadResourceByUrl(url);
                                }
                            }

                            return super.shouldInterceptRequest(view, request);
                        }

                        private WebResourceResponse loadResourceByUrl(String url) {
                            return mListener.loadResourceByUrl(url);
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning true cancels every navigation, so links in question
                            // content never replace the page.
                            return true;
                        }
                    });


            webview.setWebChromeClient(new WebChromeClient() {
                // Page console output goes to logcat; returning true marks the message as handled.
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d("MyApplication", cm.message() + " -- From line "
                            + cm.lineNumber() + " of "
                            + cm.sourceId());
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }

            });

            // The trailing slash makes relative paths such as "img/a.png" resolve inside this
            // assessment's folder.
            String baseUrl = ApiClient.BASE_URL + "assessments/" + mListener.getAssessmentId() + "/";

            String fontUrl = "";
            String fontFace = "";
            // A non-unicode encoding names a font fetched from /font/<encoding>.ttf, which the
            // request hooks send to loadFont; text other than the header uses it at 20px.
            // Otherwise an .otf font is declared at 16px. Its path does not end in .ttf, so
            // loadFont never sees it.
            if (mEncoding != null && !mEncoding.equals("unicode")) {
                fontUrl = String.format("/font/%s.ttf", mEncoding);
                fontFace = "<style type=\"text/css\">@font-face{ font-family: '" + mEncoding + "'; src: url('" + fontUrl + "')} body > :not(.header) {font-family: '" + mEncoding + "';font-size:20px;}</style>";
            } else {
                fontUrl = String.format("/font/%s.otf", "RobleAltBook");
                fontFace = "<style type=\"text/css\">@font-face{ font-family: '" + mEncoding + "'; src: url('" + fontUrl + "')} body > :not(.header){font-family: '" + mEncoding + "';font-size:16px;line-height: 1.5rem;}</style>";
            }

            String solution = "";
            // The remark color follows the question color: green or red when it matches those
            // resources, blue for anything else, including the skipped color.
            if (isSolutionMode()) {
                String testSolLabel = appLevel.getSpString(R.string.explanation, "explanation");
                if (color == getResources().getColor(R.color.green_button)) {
                    solution = "<div id=\"solution_text\" >" + "<span class='galridex-font fg-green'>" + solutionRemark + "</span></br>" + "<b><span class='galridex-font'>" + testSolLabel + "</span></b></br>\n" + solutionText + "\n" + "</div> ";
                } else if (color == getResources().getColor(R.color.red)) {
                    solution = "<div id=\"solution_text\" >" + "<span class='galridex-font fg-red'>" + solutionRemark + "</span></br>" + "<b><span class='galridex-font'>" + testSolLabel + "</span></b></br>\n" + solutionText + "\n" + "</div> ";
                } else {
                    solution = "<div id=\"solution_text\" >" + "<span class='galridex-font fg-blue'>" + solutionRemark + "</span></br>" + "<b><span class='galridex-font'>" + testSolLabel + "</span></b></br>\n" + solutionText + "\n" + "</div> ";
                }
            }


            // Head order: stylesheet, font face, jQuery, assessment script, then MathJax.js from
            // assets. Body order: header, group instruction, group text, question, options,
            // solution, then the inlined MathJax source. data-number is the page position, which
            // comes back as idx in updateUserSelectedOptions.
            String html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n" + assessmentCss + "\n\n" + fontFace + "\n\n" + jquery + "\n\n" + assessmentJs +
                    "\n\n\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n\n\n" + "</head><body>" + headerHtml +
                    "<div id=\"group_instruction\">\n" + groupInstruction + "\n" + "</div> " +
                    "<div id=\"group_text\">\n" + groupText + "\n" + "</div> " +
                    "<div id=\"question_text\" data-id='" + questionId + "' data-type='" + questionType + "' data-number='" + mNum + "'>\n" + questionText + "\n" + "</div> " +
                    "<div id=\"option_text\" data-type='" + questionType + "'>\n" + optionsHtml.toString() + "\n" + "</div> " + solution + mathJaxJsSource + "</body>\n\n" + "</html>";

            // The HTML is passed as data, so the base URL is used only to resolve relative
            // references.
            webview.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);

            return v;
        }

        /**
         * Takes the font family from the file name, so ".../font/abc.ttf" gives "abc". FontsUtil
         * turns it into a local path, given the remote font URL built from the same name. If the
         * file cannot be opened, the response carries a null stream.
         */
        private static WebResourceResponse loadFont(String fontUrl) {
            String fontFamily = fontUrl.substring(fontUrl.lastIndexOf("/") + 1).replace(".ttf", "");
            String fontPath = mFontsUtil.getFontPath(fontFamily, "https://static-assets.example/font/" + fontFamily + ".ttf");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fontPath);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return new WebResourceResponse(
                    Utility.getMimeType(fontUrl),   // MimeType
                    "UTF-8",   // Encoding
                    fis);

        }

        /**
         * Methods the page calls through TestJsInterface. They store answers and grading in the
         * shared data manager and question entities, update the activity counters and question
         * statuses, and hand bookmark, upload and zoom requests to the host or a new activity.
         */
        public static class AssessmentJSHandler {

            @JavascriptInterface
            public void uploadSubjectiveQuizAnswerFile(String idx, String questionId, String questionType, String payload) {
                // In instant-solution mode subjective answers are view-only, so both the text and
                // the upload are refused.
                if (mListener.isInstantSolution() && questionType.equals("subjective")) {
                    Toast.makeText(context, ApplicationLevel.getInstance().getSpString(R.string.view_only_mode, "view_only_mode"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Typed text is stored before the host is asked to upload, so the answer exists
                // when the upload starts; an empty payload leaves the stored answer alone.
                if (payload.length() > 0) {
                    updateUserSelectedOptions(idx, questionId, questionType, payload);
                }
                mListener.uploadSubjectiveQuestionFile(questionId);
            }

            @JavascriptInterface
            public void removeSubjectiveQuizAnswerFile(String questionId) {
                mListener.removeSubjectiveQuestionFile(questionId);
            }

            @JavascriptInterface
            public void updateUserAnswerFlag(String flag) {
                // Only "true", in any case, sets the flag; any other string clears it.
                isDataSaved = flag.equalsIgnoreCase("true") ? true : false;
            }

            @JavascriptInterface
            public void updateUserSelectedOptions(String idx, String questionId, String questionType, String payload) {

                ApplicationLevel appLevel = ApplicationLevel.getInstance();
                if (mListener.isInstantSolution() && questionType.equals("subjective")) {
                    Toast.makeText(context, appLevel.getSpString(R.string.view_only_mode, "view_only_mode"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Cleared on every save so that showSolution does not hold back the solution of a
                // question that now has an answer.
                isDataSaved = false;
                try {
                    // idx is the page position from data-number and must be a decimal integer.
                    int index = Integer.parseInt(idx);

                    QuestionEntity question = mDataManager.getQuestionByIndex(index);

                    JSONArray selectedOptions;
                    // An empty payload stores an empty array, which clears the answer.
                    if (payload.length() > 0)
                        selectedOptions = new JSONArray(payload);
                    else
                        selectedOptions = new JSONArray();

                    mDataManager.putUserAnswerByQuestionId(questionId, selectedOptions);

                    // All options are reset to grey first, so a choice the user has changed no
                    // longer shows green once the new selection is painted.
                    if (questionType.equals("objective") || questionType.equals("multichoice")) {
                        for (byte op = 0; op < question.getOptions().size(); ++op) {
                            question.getOptions().get(op).setColor(context.getResources().getColor(R.color.dark_grey));
                        }
                    }

                    int userOptionsLen = selectedOptions.length();
                    if (userOptionsLen > 0) {

                        if (questionType.equals("objective") || questionType.equals("multichoice")) {
                            for (int j = 0; j < selectedOptions.length(); ++j) {

                                String uOption = selectedOptions.getString(j);

                                for (byte op = 0; op < question.getOptions().size(); ++op) {
                                    if (question.getOptions().get(op).getOptionId().equals(uOption)) {
                                        question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        }


                        // Counters move only on a status change: not_visited to answered takes one
                        // from unattempted, skipped to answered takes one from skipped, and
                        // answered to answered changes nothing.
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(index).getQuestionStatus().equals("not_visited")) {
                            AssessmentPlayerActivity2.answeredQuestionsCount++;
                            AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                        } else if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(index).getQuestionStatus().equals("skipped")) {
                            AssessmentPlayerActivity2.answeredQuestionsCount++;
                            AssessmentPlayerActivity2.skippedQuestionsCount--;
                        }
                        AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(index).setQuestionStatus("answered");
                        // Only types with an explicit save button get the saved toast; option taps
                        // do not.
                        if (questionType.equalsIgnoreCase("numerical") || questionType.equalsIgnoreCase("match") || questionType.equalsIgnoreCase("subjective")) {
                            Toast.makeText(context, appLevel.getSpString(R.string.answer_saved, "answer_saved"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // An empty answer always moves one count from answered to skipped and sets
                        // the status to skipped, whatever the status was before.
                        AssessmentPlayerActivity2.answeredQuestionsCount--;
                        AssessmentPlayerActivity2.skippedQuestionsCount++;
                        AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(index).setQuestionStatus("skipped");
                    }


                    // Instant-solution grading. Both the correct and the chosen answers become
                    // comparable keys, and the flag records the result: 1 for right, 0 for wrong,
                    // -1 for skipped or not comparable.
                    if (mListener.isInstantSolution()) {
                        JSONArray correctAnsOptions = new JSONArray(question.getCorrectOption());
                        String solutionRemark = "";

                        String correctAnsKeyFor = calculateKeyForCorrectAnswer(questionType, correctAnsOptions, question.getOptions());
                        String selectedAnsKeyFor = calculateKeyForCorrectAnswer(questionType, selectedOptions, question.getOptions());

                        int flag = -1;
                        if (selectedOptions.length() > 0) {
                            // A numeric key is compared exactly first, then against the optional
                            // inclusive range. With correct "2.5" and range {"min":2.4,"max":2.6},
                            // the answer "2.45" is right and "3" is wrong. A non-numeric answer to
                            // a numeric key keeps flag -1 and counts as skipped. A non-numeric key
                            // is compared as text, ignoring case.
                            if ("numerical".equals(questionType)) {
                                if (Utility.isNumeric(correctAnsKeyFor)) {
                                    if (Utility.isNumeric(selectedAnsKeyFor)) {
                                        double ans = Double.parseDouble(correctAnsKeyFor);
                                        double selectedAnsNumer = Double.parseDouble(selectedAnsKeyFor);
                                        if(ans == selectedAnsNumer) {
                                            flag = 1;
                                        }else {
                                            if (!question.getAnswerRangeObj().isEmpty()) {
                                                JSONObject rangeObj = new JSONObject(question.getAnswerRangeObj());
                                                double min = rangeObj.getDouble("min");
                                                double max = rangeObj.getDouble("max");
                                                double selectedAns = Double.parseDouble(selectedAnsKeyFor);
                                                if(selectedAns >= min && selectedAns <= max){
                                                    flag = 1;
                                                }else {
                                                    flag = 0;
                                                }
                                            }else {
                                                flag = 0;
                                            }
                                        }
                                    } else {
                                        // Not an Number
                                        flag = -1;
                                    }
                                } else {
                                    flag = correctAnsKeyFor.toLowerCase().equals(selectedAnsKeyFor.toLowerCase()) ? 1 : 0;
                                }
                            } else {
                                // Keys keep the order of the arrays, so a multichoice answer of
                                // ["o3","o1"] gives "C|A" and does not equal a correct key of
                                // "A|C".
                                flag = correctAnsKeyFor.equalsIgnoreCase(selectedAnsKeyFor) ? 1 : 0;
                            }
                        }
                        if (flag > 0) {
                            solutionRemark = appLevel.getSpString(R.string.right_question_remark, "right_question_remark");
                            question.setReviseListColor(context.getResources().getColor(R.color.green_button));
                            // For a right objective answer, a bonus question paints the correct
                            // options green and adds the bonus marks to the remark; otherwise the
                            // chosen options are painted.
                            if (question.getQuestionType().equals("objective")) {
                                if (question.isBonusQuestion()) {
                                    for (byte op1 = 0; op1 < correctAnsOptions.length(); ++op1) {
                                        String option = correctAnsOptions.getString(op1);
                                        for (byte op = 0; op < question.getOptions().size(); ++op) {
                                            if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                    solutionRemark = solutionRemark + " | " + appLevel.getSpString(R.string.bonus_marks, "bonus_marks") + question.getMark();

                                } else {
                                    for (byte op1 = 0; op1 < selectedOptions.length(); ++op1) {
                                        String option = selectedOptions.getString(op1);
                                        for (byte op = 0; op < question.getOptions().size(); ++op) {
                                            if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                }
                            } else if (question.getQuestionType().equals("multichoice")) {
                                StringBuilder optionsBuilder = new StringBuilder();
                                StringBuilder correctOptionsBuilder = new StringBuilder();
                                // partial=true here only means the remark lists the user's
                                // letters; a non-bonus right answer always sets it. For correct
                                // [o1,o3] chosen in that order, the remark ends "A,C | ... A,C".
                                boolean partial = false;
                                {
                                    if (question.isBonusQuestion()) {
                                        for (byte ca = 0; ca < correctAnsOptions.length(); ++ca) {
                                            String option = correctAnsOptions.getString(ca);
                                            for (byte op = 0; op < question.getOptions().size(); ++op) {
                                                if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                    question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                                }
                                            }
                                        }
                                    } else {
                                        partial = true;
                                        for (byte su = 0; su < selectedOptions.length(); ++su) {
                                            String option = selectedOptions.getString(su);
                                            for (byte op = 0; op < question.getOptions().size(); ++op) {
                                                if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                    if (Utility.checkJsonArrayContainsString(correctAnsOptions, option)) {
                                                        question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                                    } else {
                                                        question.getOptions().get(op).setColor(context.getResources().getColor(R.color.red));
                                                    }
                                                    optionsBuilder.append(letters[op]);
                                                    optionsBuilder.append(",");
                                                }
                                            }
                                        }
                                    }
                                    // Correct options are painted green and lettered in both
                                    // cases, so a bonus question also shows which options were
                                    // correct.
                                    for (byte ca = 0; ca < correctAnsOptions.length(); ++ca) {
                                        String option = correctAnsOptions.getString(ca);
                                        int optionSize = question.getOptions().size();
                                        byte op = 0;
                                        while (op < optionSize) {
                                            if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                                correctOptionsBuilder.append(letters[op]);
                                                correctOptionsBuilder.append(",");
                                            }
                                            ++op;
                                        }
                                    }
                                }

                                if (partial) {
                                    solutionRemark = solutionRemark + "<br/>" + appLevel.getSpString(R.string.correct_options, "correct_options") + correctOptionsBuilder.substring(0, correctOptionsBuilder.length() - 1) + " | " + appLevel.getSpString(R.string.your_answers, "your_answers") + optionsBuilder.substring(0, optionsBuilder.length() - 1);
                                } else {
                                    solutionRemark = solutionRemark + "<br/>" + appLevel.getSpString(R.string.correct_options, "correct_options") + correctOptionsBuilder.substring(0, correctOptionsBuilder.length() - 1) + " | " + appLevel.getSpString(R.string.bonus_marks, "bonus_marks") + question.getMark();
                                }
                            }
                        } else if (flag == 0) {
                            solutionRemark = appLevel.getSpString(R.string.wrong_question_remark, "wrong_question_remark");
                            question.setReviseListColor(context.getResources().getColor(R.color.red));
                            // For a wrong objective answer, the chosen option is painted red first
                            // and the correct ones green afterwards.
                            switch (question.getQuestionType()) {
                                case "objective":
                                    for (byte op1 = 0; op1 < selectedOptions.length(); ++op1) {
                                        String option = selectedOptions.getString(op1);
                                        for (byte op = 0; op < question.getOptions().size(); ++op) {
                                            if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                question.getOptions().get(op).setColor(context.getResources().getColor(R.color.red));
                                            }
                                        }
                                    }

                                    for (byte op1 = 0; op1 < correctAnsOptions.length(); ++op1) {
                                        String option = correctAnsOptions.getString(op1);
                                        for (byte op = 0; op < question.getOptions().size(); ++op) {
                                            if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }

                                    break;
                                case "numerical":
                                    // The user's numerical answer is HTML-encoded before it is
                                    // added to the remark.
                                    solutionRemark += "<br/>" + appLevel.getSpString(R.string.your_answer, "your_answer")
                                            + TextUtils.htmlEncode(selectedAnsKeyFor);
                                    break;
                                case "multichoice":
                                    StringBuilder allOptionsBuilder = new StringBuilder();
                                    boolean partial = false;
                                    // Each chosen option is painted green or red depending on
                                    // whether it is among the correct ones; any red one sets
                                    // partial.
                                    for (byte su = 0; su < selectedOptions.length(); ++su) {
                                        String option = selectedOptions.getString(su);
                                        for (byte op = 0; op < question.getOptions().size(); ++op) {
                                            if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                if (Utility.checkJsonArrayContainsString(correctAnsOptions, option)) {
                                                    question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                                } else {
                                                    question.getOptions().get(op).setColor(context.getResources().getColor(R.color.red));
                                                    partial = true;
                                                }
                                                allOptionsBuilder.append(letters[op]);
                                                allOptionsBuilder.append(",");
                                            }
                                        }
                                    }

                                    // The remark is replaced with correct and chosen letters only
                                    // when a wrong option was chosen. A correct but incomplete
                                    // choice, such as [o1] against [o1,o3], keeps the plain wrong
                                    // remark, and o3 is not painted.
                                    if (partial) {
                                        StringBuilder correctOptBuilder = new StringBuilder();
                                        for (int ca = 0; ca < correctAnsOptions.length(); ++ca) {
                                            String option = correctAnsOptions.getString(ca);
                                            int optionSize = question.getOptions().size();
                                            int op = 0;
                                            while (op < optionSize) {
                                                if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                    question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                                    correctOptBuilder.append(letters[op]);
                                                    correctOptBuilder.append(",");
                                                }
                                                ++op;
                                            }
                                        }

                                        solutionRemark = appLevel.getSpString(R.string.correct_options, "correct_options") + correctOptBuilder.substring(0, correctOptBuilder.length() - 1) + " | " + appLevel.getSpString(R.string.your_answers, "your_answers") + allOptionsBuilder.substring(0, allOptionsBuilder.length() - 1);
                                    }

                                default:
                                    break;
                            }

                        } else if (flag == -1) {
                            // A skipped or unparsable answer gets the skipped remark and blue
                            // color; for option types the correct options are painted green.
                            solutionRemark = appLevel.getSpString(R.string.skipped_question_remark, "skipped_question_remark");
                            question.setReviseListColor(context.getResources().getColor(R.color.galridex_blue));
                            switch (question.getQuestionType()) {
                                case "objective":
                                case "multichoice":
                                    for (byte ca = 0; ca < correctAnsOptions.length(); ++ca) {
                                        String option = correctAnsOptions.getString(ca);
                                        for (byte op = 0; op < question.getOptions().size(); ++op) {
                                            if (question.getOptions().get(op).getOptionId().equals(option)) {
                                                question.getOptions().get(op).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }

                                    break;
                            }
                        }
                        // The remark and colors stay on the question and become visible when
                        // showSolution triggers a rebuild with instant solution on.
                        question.setSolutionRemark(solutionRemark);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @JavascriptInterface
            public void bookMarkQuestion(String questionId) {
                mListener.saveBookMark(questionId);
            }

            @JavascriptInterface
            public void deleteBookMarkedQuestion(String questionId) {
                mListener.deleteBookMark(questionId);
            }

            @JavascriptInterface
            public void openImageZoomer(String data) {
                // In an offline course, the course and assessment ids and the local course path
                // are passed so the zoomer can find files locally.
                Intent i = new Intent(context, ImageZoomerActivity.class);
                if (mListener.isOfflineCourse()) {
                    i.putExtra("course_id", mListener.getCourseId());
                    i.putExtra("assessment_id", mListener.getAssessmentId());
                    i.putExtra("course_path", mListener.getOfflineCoursePath());
                }
                // data: and http(s) URLs are passed as they are. Anything else is taken as
                // relative to the assessment folder, matching the page's base URL.
                if(data.startsWith("data:") || data.startsWith("http")) {
                    i.putExtra("URL", data);
                }else {
                    i.putExtra("URL", ApiClient.BASE_URL + "assessments/" + mListener.getAssessmentId() + "/" + data);
                }
                i.putExtra("TABLE_HTML", "");
                context.startActivity(i);
            }

            @JavascriptInterface
            public void openTableZoomer(String data) {
                // Table HTML is passed whole, with the assessment folder as the base for images
                // inside it.
                Intent i = new Intent(context, ImageZoomerActivity.class);
                if (mListener.isOfflineCourse()) {
                    i.putExtra("course_id", mListener.getCourseId());
                    i.putExtra("assessment_id", mListener.getAssessmentId());
                    i.putExtra("course_path", mListener.getOfflineCoursePath());
                }
                i.putExtra("IMG_BASE_URL", ApiClient.BASE_URL + "assessments/" + mListener.getAssessmentId() + "/");
                i.putExtra("URL", "");
                i.putExtra("TABLE_HTML", data);
                i.putExtra("IS_DOWNLOADED", "false");
                i.putExtra("BOOK_ID_EXIST", "");
                context.startActivity(i);
            }

            /**
             * Builds a comparable key. Option types map each id to the letter at that id's
             * position in the options list: options [o1,o2,o3] and answer ["o3","o1"] give "C|A".
             * Numerical types take the first entry. Match types strip each row's option id, show
             * "null" as "-", and return an empty key when every row is "null". An empty or null
             * array gives "".
             */
            private String calculateKeyForCorrectAnswer(String type, JSONArray answerArr, ArrayList<OptionsEntity> options) throws JSONException {
                String key = "";
                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> ids = new ArrayList<String>();

                if (options != null && options.size() > 0) {
                    for (OptionsEntity opts : options) {
                        ids.add(opts.getOptionId());
                    }
                }
                String[] labels = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
                if (answerArr == null || answerArr.length() == 0)
                    return "";


                if (type.equalsIgnoreCase("objective") || type.equalsIgnoreCase("multichoice")) {
                    if (answerArr.length() > 1) {
                        for (byte s = 0; s < answerArr.length(); s++)
                            keys.add(labels[ids.indexOf(answerArr.getString(s))]);
                    } else {
                        keys.add(labels[ids.indexOf(answerArr.getString(0))]);
                    }
                } else if (type.equalsIgnoreCase("numerical")) {
                    keys.add(answerArr.getString(0));
                } else if (type.equalsIgnoreCase("match")) {
                    boolean match = false;
                    for (byte s = 0; s < answerArr.length(); s++) {
                        // replace removes every literal occurrence of the row's id, so the row at
                        // position 0 with entry "o1B" becomes "B".
                        String key1 = answerArr.getString(s).replace(ids.get(s), "");
                        if (key1.equalsIgnoreCase("null"))
                            key1 = "-";
                        else
                            match = true;
                        keys.add(key1);
                    }

                    if (!match)
                        keys = new ArrayList<String>();
                }

                StringBuilder keysBuilder = new StringBuilder();
                // Several keys are joined with "|" and the leading separator is cut off; a single
                // key is returned as is.
                if (keys.size() > 1) {
                    for (String key1 : keys) {
                        keysBuilder.append("|").append(key1);
                    }
                    key = keysBuilder.toString().substring(1);
                } else if (keys.size() == 1) {
                    key = keys.get(0);
                }

                return key;
            }
        }
    }

}
