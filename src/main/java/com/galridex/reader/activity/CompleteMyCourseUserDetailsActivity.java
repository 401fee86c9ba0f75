/*
 * Builds a form for the organisation's profile fields that are flagged "isPartOfMyCourses" and
 * whose key is not yet in the stored user JSON, then posts the user's answers to the profile
 * endpoint. Each input is tagged with its field key, and saveProfileData later finds it again with
 * findViewWithTag while walking the same "userProfileFields" array. File fields use three steps.
 * selectFile stores the key and preview view in mTempKey and tempImageView, onActivityResult
 * decodes the picked image, and uploadPhoto sends it and records the server file name in
 * mUserFileData. Leaving through Skip or Back is allowed only when no missing field counts as
 * required.
 */
package com.galridex.reader.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteMyCourseUserDetailsActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for the image picker.
     */
    private final static int SELECT_PICTURE = 0;
    /**
     * Progress dialog shared by the upload and save tasks. The upload task sets it to null after
     * dismissing it, so its next run builds a new one with its own message.
     */
    public ProgressDialog progressDialog;
    private LinearLayout mInnerContainer;
    /**
     * Maps a file field's key to the file name the server returned for the last successful upload.
     * saveProfileData sends this name as the field's value.
     */
    private HashMap<String, String> mUserFileData = new HashMap<>();
    /**
     * The key and preview view of the file field whose upload button was tapped last. Each tap
     * overwrites both, so only one pick can be pending; onActivityResult and the upload task read
     * them.
     */
    private String mTempKey;
    private ImageView tempImageView;
    private ApplicationLevel mApp;
    private GlideRequests mGlideRequests;
    private SessionUtility mSession;
    /**
     * Set when at least one field is flagged for this screen. When it stays false, saveProfileData
     * skips validation and sends an empty JSON object.
     */
    private boolean mCustomFieldFlag = false;
    /**
     * Initial date for the date picker, reset to today on every tap of a date field.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Cleared by any missing field that counts as required. It decides whether the Skip button is
     * shown and whether onBackPressed lets the user leave.
     */
    private boolean showSkipButton = true;

    /**
     * Builds one input per missing, flagged field inside mInnerContainer. It wires Submit to
     * saveProfileData and Skip to onBackPressed, and the Skip button's visibility is set only
     * after the loop has seen every field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_my_course_user_details);
        mApp = ApplicationLevel.getInstance();
        mSession = SessionUtility.getInstance(getApplicationContext());
        mGlideRequests = GlideApp.with(this);
        mInnerContainer = (LinearLayout) findViewById(R.id.inner_container);
        Button submitBtn = (Button)findViewById(R.id.submit_button);
        Button skipBtn = (Button)findViewById(R.id.skip_button);
        submitBtn.setText(mApp.getSpString(R.string.submit, "submit"));
        skipBtn.setText(mApp.getSpString(R.string.skip, "skip"));
        submitBtn.setOnClickListener(v -> CompleteMyCourseUserDetailsActivity.this.saveProfileData());
        try {
            // Keys already present in the stored user JSON count as answered and get no input. A
            // JSONException anywhere stops the form build, but views already added stay and the
            // skip logic still runs.
            JSONObject userDataJson = new JSONObject(mSession.getUser());
            JSONObject orgResponseJson = mSession.getOrgResponseJson();
            if (orgResponseJson.has("userProfileFields")) {
                LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userProfileFields = orgResponseJson.getJSONArray("userProfileFields");
                // Shared size for spinner and text inputs: the width comes from an integer
                // resource and the height from 40, both passed through pixelsToDip.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.pixelsToDip(this, this.getResources().getInteger(R.integer.login_screen_editbox_width)), Utility.pixelsToDip(this, 40));
                params.setMargins(0, 25, 0, 0);
                for (byte i = 0; i < userProfileFields.length(); ++i) {

                    JSONObject fieldObj = userProfileFields.getJSONObject(i);
                    if (fieldObj.optBoolean("isPartOfMyCourses",false)) {
                        mCustomFieldFlag = true;
                        String fieldKey = fieldObj.getString("key");
                        if (!userDataJson.has(fieldKey)) {
                            // While building, a field with no "isRequired" entry counts as
                            // required, so it hides the Skip button.
                            if(fieldObj.optBoolean("isRequired",true)){
                                showSkipButton = false;
                            }
                            // The "type" value picks the widget: "list" gives a spinner, "radio" a
                            // radio group, "file" an upload row, and any other or missing type a
                            // text input.
                            if (fieldObj.has("type") && fieldObj.getString("type").equalsIgnoreCase("list")) {
                                LinearLayout viewToLoad = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
                                viewToLoad.setLayoutParams(params);
                                Spinner spinner = viewToLoad.findViewById(R.id.list_spinner);
                                // The tag is the field key, and saveProfileData looks the spinner
                                // up by this tag.
                                spinner.setTag(fieldKey);
                                // saveProfileData treats a selected item equal to this
                                // displayName, compared ignoring case, as no choice.
                                List<String> categories = Utility.getSpinnerData(fieldObj.getString("displayName"), fieldObj.getJSONArray("listValues"));
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                                        android.R.layout.simple_spinner_item, categories);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(dataAdapter);
                                mInnerContainer.addView(viewToLoad);
                            } else if (fieldObj.has("type") && fieldObj.getString("type").equalsIgnoreCase("radio")) {
                                LinearLayout viewToLoad = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(Utility.pixelsToDip(this, this.getResources().getInteger(R.integer.login_screen_editbox_width)), LinearLayout.LayoutParams.WRAP_CONTENT);
                                lparam.setMargins(10, 25, 0, 0);
                                viewToLoad.setLayoutParams(lparam);
                                TextView textView = viewToLoad.findViewById(R.id.radio_button_label);
                                textView.setText(fieldObj.getString("displayName"));
                                RadioGroup radioGroup = viewToLoad.findViewById(R.id.radio_group);
                                // The key is tagged on the group, not on its buttons, so
                                // saveProfileData reads the checked button through the group.
                                radioGroup.setTag(fieldKey);
                                JSONArray radioOptions = fieldObj.getJSONArray("listValues");
                                for (int count = 0; count < radioOptions.length(); ++count) {
                                    RadioButton radioButton = new RadioButton(this);
                                    // Each button needs its own id so getCheckedRadioButtonId can
                                    // later be resolved back to the button with findViewById.
                                    int id = View.generateViewId();
                                    radioButton.setId(id);
                                    radioButton.setText(radioOptions.getString(count));
                                    radioGroup.addView(radioButton);
                                }
                                mInnerContainer.addView(viewToLoad);
                            } else if (fieldObj.has("type") && fieldObj.getString("type").equalsIgnoreCase("file")) {
                                final LinearLayout viewToLoad = (LinearLayout) inflater.inflate(R.layout.dynamic_file_upload_container, null);
                                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(Utility.pixelsToDip(this, this.getResources().getInteger(R.integer.login_screen_editbox_width)), LinearLayout.LayoutParams.WRAP_CONTENT);
                                lparam.setMargins(0, 25, 0, 20);
                                viewToLoad.setLayoutParams(lparam);
                                final ImageView imgFileView = viewToLoad.findViewById(R.id.img_file);
                                final EditText text = viewToLoad.findViewById(R.id.upload_button_label);
                                Button button = viewToLoad.findViewById(R.id.dynamic_upload_button);
                                text.setHint(fieldObj.getString("displayName"));
                                // The key goes on the label EditText, so saveProfileData sees file
                                // fields as EditText and branches on "type". The upload task also
                                // finds this label by the key and writes the local file name into
                                // it.
                                text.setTag(fieldKey);
                                button.setOnClickListener((v) -> {
                                    // Each row's lambda captures its own key and preview view,
                                    // which selectFile then stores for the picker result.
                                    CompleteMyCourseUserDetailsActivity.this.selectFile(fieldKey, imgFileView);
                                });
                                mInnerContainer.addView(viewToLoad);
                            } else {
                                final EditText viewToLoad = (EditText) inflater.inflate(R.layout.dynamic_edit_text, null);
                                viewToLoad.setLayoutParams(params);
                                viewToLoad.setTag(fieldKey);
                                viewToLoad.setHint(fieldObj.getString("displayName"));
                                // A missing "type" is read as empty, so the field is shown as a
                                // plain text input.
                                if(fieldObj.optString("type").equalsIgnoreCase("number")){
                                    viewToLoad.setInputType(InputType.TYPE_CLASS_NUMBER);
                                }else{
                                    viewToLoad.setInputType(InputType.TYPE_CLASS_TEXT);
                                }
                                if(fieldObj.optString("type").equalsIgnoreCase("date")){
                                    // A date field cannot take focus, so no keyboard opens.
                                    // Tapping it opens a date picker instead.
                                    viewToLoad.setFocusable(false);
                                    viewToLoad.setOnClickListener(v -> {
                                        // Get Current Date
                                        final Calendar c = Calendar.getInstance();
                                        mYear = c.get(Calendar.YEAR);
                                        mMonth = c.get(Calendar.MONTH);
                                        mDay = c.get(Calendar.DAY_OF_MONTH);
                                        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                                                (view, year, monthOfYear, dayOfMonth) -> {
                                                    // The picker's month is zero-based, so it is
                                                    // incremented first. Month and day are then
                                                    // zero-padded, for example month index 0 and day 7
                                                    // become "01" and "07", giving year-MM-dd text.
                                                    monthOfYear+=1;
                                                    String yr = year+"";
                                                    String mt = monthOfYear < 10 ? "0"+monthOfYear : ""+monthOfYear;
                                                    String dt = dayOfMonth < 10 ? "0"+dayOfMonth : ""+dayOfMonth;
                                                    viewToLoad.setText(yr+"-"+mt+"-"+dt);
                                                }, mYear, mMonth, mDay);
                                        datePickerDialog.show();
                                    });
                                }
                                mInnerContainer.addView(viewToLoad);
                            }
                        }
                    }
                }
            }
        }catch (JSONException e) {
              e.printStackTrace();
        }
        // Skip goes through onBackPressed, so it is guarded by the same showSkipButton rule as the
        // system Back key.
        skipBtn.setOnClickListener(v -> {
            onBackPressed();
        });
        if(showSkipButton) {
            skipBtn.setVisibility(View.VISIBLE);
        }else{
            skipBtn.setVisibility(View.GONE);
        }
    }

    /**
     * When skipping is allowed, sets both HomeScreenActivity static flags before closing normally.
     * Otherwise the press is ignored, so the user can leave only by a successful submit.
     */
    @Override
    public void onBackPressed() {
        if(showSkipButton) {
            HomeScreenActivity.mUserProfileSkipFlag = true;
            HomeScreenActivity.mGoToLibraryFlag = true;
            super.onBackPressed();
        }
    }


    /**
     * Remembers which field the pick is for, then opens a chooser for an image via ACTION_PICK. On
     * API 23 and later with either permission missing, it only requests them with code 1, and no
     * picker opens on that tap.
     */
    private void selectFile(String key, ImageView i) {
        mTempKey = key;
        tempImageView = i;
        if (Build.VERSION.SDK_INT >= 23) {
            String[] PERMISSIONS = {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE
            };
            if (!Utility.hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        }
    }


    /**
     * Handles any OK result as a picked image. It resolves the content URI to a file path through
     * the DATA column, decodes a reduced bitmap and uploads it for mTempKey.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap bitmap = null;
        if (resultCode == RESULT_OK) {
            if (intent.getData() != null) {
                Uri selectedImageUri = intent.getData();
                String fileName = "";
                String filePath = "";
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                if (cursor != null) {
                    // A cursor with no rows makes moveToFirst false, and getString then fails.
                    // This step assumes the query matched the picked item.
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    cursor.moveToFirst();
                    filePath = cursor.getString(columnIndex);
                    cursor.close();
                    if (filePath != null && filePath.length() > 0) {
                        // The file name is the text after the last '/', for example "photo.jpg"
                        // from a path ending "/DCIM/photo.jpg".
                        fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Two-pass decode: the first pass reads only the image size, then the
                        // sample size for roughly 120 by 120 is computed. It is capped at 8, so a
                        // computed 16 becomes 8, and the second pass decodes at 1/8 of each
                        // dimension.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        int position = Utility.calculateInSampleSize(options, 120, 120);
                        options.inSampleSize = position > 8 ? 8 : position;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(filePath, options);
                    }
                }
                // The MIME type comes from the content URI, not from the file path.
                String mimeType = getContentResolver().getType(intent.getData());
                // Upload happens only when a bitmap was decoded, a name was found and a field key
                // is pending. The bytes sent come from compressBitmap, not the original file.
                if (bitmap != null && !fileName.isEmpty()) {
                    if (mTempKey != null && mTempKey.length() > 0)
                        uploadPhoto(mTempKey, fileName, mimeType, Utility.compressBitmap(bitmap, 100));
                }
            }
            // Any OK result that produced no bitmap shows the unsupported-file toast, including a
            // null URI or an unresolved path.
            if (bitmap == null) {
                Toast.makeText(CompleteMyCourseUserDetailsActivity.this, mApp.getSpString(R.string.unsupported_file_alert, "unsupported_file_alert"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads one file as multipart to a path built from the field key. It shows the shared
     * progress dialog meanwhile and, on success, fills the field's label and preview.
     */
    public void uploadPhoto(final String key, final String localFileName, final String mimeType, final byte[] data) {

        new AsyncTask<Void, Void, String>() {
            // Name of the uploaded file as returned by the server
            String fileName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UpdateprofilePicTask", "Task onPreExecute ");
                // The dialog is built only if none exists, and shown only if not already showing,
                // so an overlapping task reuses it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CompleteMyCourseUserDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.updating, "updating"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {

                try {
                    HashMap<String, String> postParams = new HashMap<String, String>();
                    ServiceResponse serviceResponse = ApiClient.doPostRequestWithMultiPart("/users/" + key + "/uploadField", postParams, data, localFileName, mimeType);
                    // Only status 200 counts as success, and the reply must carry "fileName". Any
                    // exception, such as a missing name or bad JSON, is returned as "false".
                    if (serviceResponse.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        fileName = jsonObject.getString("fileName");
                        return "true";
                    } else {
                        return "false";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Setting the dialog to null makes the next task create a new one with its own
                    // message.
                    progressDialog = null;
                }

                if (!result.equalsIgnoreCase("true")) {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    // Records the server's name for saveProfileData and shows the local name in
                    // the field's label.
                    mUserFileData.put(key, fileName);
                    EditText editText = mInnerContainer.findViewWithTag(key);
                    editText.setText(localFileName);
                    // The preview is skipped when no preview view is pending.
                    if (tempImageView == null) {
                        return;
                    }
                    // Auth parameters are appended with "&" when the name already has a "?v="
                    // query and with "?" otherwise. For example, "a.png?v=3" becomes
                    // "a.png?v=3&authToken=...".
                    if (fileName.contains("?v=")) {
                        fileName = fileName + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    } else {
                        fileName = fileName + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    }
                    String url = ApiClient.BASE_URL + "profile/images/" + fileName;
                    // Glide loads the image from ApiClient.BASE_URL plus "profile/images/" at
                    // original size with a cross-fade, and the preview is then made visible.
                    mGlideRequests.load(url).transition(DrawableTransitionOptions.withCrossFade()).override(Target.SIZE_ORIGINAL).into(tempImageView);
                    tempImageView.setVisibility(View.VISIBLE);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Walks the same fields again and reads each view found by its key tag. Fields with no input,
     * because their keys were already in the user JSON, give a null view and match no branch.
     */
    private void saveProfileData() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (mCustomFieldFlag) {
                String textList = "";
                JSONArray profileFields = mSession.getOrgResponseJson().getJSONArray("userProfileFields");
                for (byte i = 0; i < profileFields.length(); ++i) {
                    JSONObject fieldObj = profileFields.getJSONObject(i);
                    if (fieldObj.optBoolean("isPartOfMyCourses",false)) {
                        // Here a missing "isRequired" counts as optional.
                        boolean fieldIsRequired = fieldObj.optBoolean("isRequired", false);
                        String key = fieldObj.getString("key");
                        View view = mInnerContainer.findViewWithTag(fieldObj.getString("key"));
                        if (view instanceof EditText) {
                            if (fieldObj.has("type") && fieldObj.getString("type").equalsIgnoreCase("file")) {
                                // A file field counts as filled if its label has text or an upload
                                // was recorded. The value sent is the recorded server file name.
                                if (((EditText) view).getText().length() > 0 || mUserFileData.containsKey(key)) {
                                    jsonObject.put(key, mUserFileData.get(key));
                                } else if (fieldIsRequired) {
                                    // Missing required names build up as ", A, B". The substring
                                    // below drops only the first comma, giving " A, B" for the
                                    // message.
                                    textList = textList + ", " + fieldObj.getString("displayName");
                                }
                            } else {
                                EditText text = (EditText) view;
                                if (text.getText().length() > 0) {
                                    jsonObject.put(key, text.getText());
                                } else if (fieldIsRequired) {
                                    textList = textList + ", " + fieldObj.getString("displayName");
                                }
                            }
                        } else if (view instanceof Spinner) {
                            Spinner spinner = (Spinner) view;
                            // A spinner left on its placeholder sends no value.
                            if (spinner.getSelectedItem().toString().equalsIgnoreCase(fieldObj.getString("displayName"))) {
                                if (fieldIsRequired) {
                                    textList = textList + ", " + fieldObj.getString("displayName");
                                }
                            } else {
                                jsonObject.put(key, spinner.getSelectedItem().toString());
                            }
                        } else if (view instanceof RadioGroup) {
                            RadioGroup rg = (RadioGroup) view;
                            int id = rg.getCheckedRadioButtonId();
                            // With nothing checked the id is -1, findViewById returns null, and
                            // the field counts as missing.
                            RadioButton radioButton = rg.findViewById(id);
                            if (radioButton != null) {
                                jsonObject.put(key, radioButton.getText().toString());
                            } else if (fieldIsRequired) {
                                textList = textList + ", " + fieldObj.getString("displayName");
                            }
                        }
                    }
                }
                // Any missing required field shows an error dialog and stops here, so nothing is
                // sent.
                if (textList.length() != 0) {
                    String msg = mApp.getSpString(R.string.please_enter_post_parameter, "please_enter_post_parameter",textList.substring(1));
                    Utility.alertdialog(CompleteMyCourseUserDetailsActivity.this, mApp.getSpString(R.string.error, "error"), msg);
                    return;
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the collected answers as a JSON string, or "{}" when no field was flagged for this
        // screen.
        saveProfileInBackground(jsonObject.toString());
    }

    /**
     * Posts the answers as the form parameter "userData" to the current user's profile endpoint.
     * On success it stores them in the session, flags the home screen to open the library, and
     * closes.
     */
    private void saveProfileInBackground(final String userData) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UserSignUpActivity", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CompleteMyCourseUserDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.saving, "saving"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // The response starts with NULL_STATUS_CODE, so a caught IllegalStateException or
                // IOException leaves a non-200 code and yields "false".
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("userData", userData);
                try {
                    response = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", postParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(final String result) {
                // Unlike the upload task, this dismisses the dialog without setting it to null.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result.equals("true")) {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, mApp.getSpString(R.string.profile_updated_msg, "profile_updated_msg"), Toast.LENGTH_LONG).show();
                    try {
                        // A JSONException from saving to prefs is only logged; the success path
                        // still continues.
                        mSession.saveUserDataInPrefs(userData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    HomeScreenActivity.mGoToLibraryFlag = true;
                    // finish() closes the screen directly, so a successful save leaves even when
                    // onBackPressed would block leaving.
                    finish();
                } else {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);
    }
}
