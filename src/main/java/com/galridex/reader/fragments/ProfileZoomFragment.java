/*
 * Lets the signed-in user view and edit their profile on a zoomed screen. onCreateView loads the
 * avatar into two image views and builds one input row per entry of the organization's
 * userProfileFields list from the session. It fills those rows from the stored user JSON and then
 * posts zoomIn, which grows the large avatar frame out of the small one. A picked image either
 * becomes the new profile picture or fills a file field, and is uploaded on an AsyncTask that
 * shares one progress dialog with the other tasks. Saving finds each row again by the field key
 * stored as its tag, checks required fields and posts the JSON. zoomOut reverses the animation and
 * swaps in ProfileFragment; it reuses the startScale that zoomIn computes, so zoomIn has to run
 * first.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its view state lives in fields because the click lambdas, animation listeners and AsyncTask
 * callbacks read and write it long after onCreateView returns.
 */
public class ProfileZoomFragment extends Fragment {


    /**
     * Small avatar frame; its bounds, left and top are where zoomIn starts and where zoomOut ends.
     */
    private FrameLayout mFrameLayoutOut;
    /**
     * Enlarged avatar frame that both animations move and scale; zoomIn makes it visible and the
     * end of zoomOut hides it.
     */
    private FrameLayout mFrameLayoutIn;
    /**
     * Container that is hidden during the zoom and shown again when zoomOut finishes.
     */
    private LinearLayout mLinearLayout;
    /**
     * Parent of every dynamically built field row; saveProfileData and uploadPhoto find rows in it
     * by their key tag.
     */
    private LinearLayout mInnerContainer;
    /**
     * Camera button that starts the profile picture pick; it becomes visible when zoomIn ends and
     * is hidden as zoomOut begins.
     */
    private ImageView mCameraIcon;
    private ImageView zoomOutImage;
    private ImageView zoomInImage;
    private GlideRequests mGlideRequests;
    private ApplicationLevel mApp;
    /**
     * Animation in progress, if any; each zoom cancels it first so two sets never drive the same
     * frame at once.
     */
    private Animator mCurrentAnimator;
    private int mShortAnimationDuration;
    /**
     * Ratio of small to large frame height, computed by zoomIn and reused by zoomOut to shrink
     * back to the same size.
     */
    private float startScale;
    /**
     * Request code for a new profile picture; onActivityResult also shows that pick at once in
     * both avatar views.
     */
    private static final int SELECT_PICTURE = 0;
    /**
     * Request code for a file field image, also used as the permission request code in selectFile.
     */
    private static final int SELECT_FILE = 1;
    /**
     * First name read from the name box on save, sent only while the name box is in use.
     */
    private String fName = "";
    private Spinner mStatesSpinner;
    private SessionUtility session;
    private CountryCodePicker ccp;
    /**
     * Phone text captured by the save click before the country code is put in front of it.
     */
    private String phone = "";
    private EditText mPhone;
    /**
     * Display name of the phone field from the profile field list, used as the hint when no phone
     * is stored.
     */
    private String mPhoneHint = "";
    /**
     * Progress dialog shared by the three background tasks; each task creates it only when it is
     * null and shows it only when it is not already showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Set when the profile field list has at least one entry; tells saveProfileData to walk the
     * list and collect the dynamic values.
     */
    private boolean mFlag = false;
    /**
     * Set when the list contains a field whose key is phone; this shows the phone row.
     */
    private boolean mPhoneFlag = false;
    /**
     * Set together with mFlag on every listed field, so the name box is shown and its value is
     * sent.
     */
    private boolean mFirstNameFlag = false;
    /**
     * Whether the phone box was left enabled; when false, save neither checks nor sends the phone.
     */
    private boolean updatePhoneFlag = true;
    /**
     * Set when zoomOut ends or is cancelled.
     */
    public boolean zoom_out_flag = false;
    private boolean isPhoneEditable = false;
    /**
     * Turns on both the ten-digit phone check on save and the input length limit.
     */
    private boolean isTenDigitValidation = false;
    /**
     * Preview image of the file field whose upload button was tapped last; a later tap replaces
     * it.
     */
    private ImageView tempImageView;
    /**
     * Key of that same field, read in onActivityResult to route the upload to the right endpoint.
     */
    private String mTempKey;

    /**
     * Server file name per file field key, seeded from the stored user JSON and updated after each
     * successful upload; saveProfileData sends these names rather than the label text.
     */
    private HashMap<String, String> mUserFileData = new HashMap<>();

    /**
     * Binds the views, loads the avatar, builds the dynamic rows, sets up the phone row and save
     * button, then schedules zoomIn. A JSONException while reading the session JSON is printed,
     * and the rows built so far stay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.profile_zoom_fragment, container, false);

        mFrameLayoutOut = (FrameLayout) rootView.findViewById(R.id.frame_zoom_out);
        mFrameLayoutIn = (FrameLayout) rootView.findViewById(R.id.frame_zoom_in);
        mLinearLayout = (LinearLayout) rootView.findViewById(R.id.container_1);
        mCameraIcon = (ImageView) rootView.findViewById(R.id.icon_image_view);


        zoomOutImage = (ImageView) rootView.findViewById(R.id.zoom_out_image);

        zoomInImage = (ImageView) rootView.findViewById(R.id.zoom_in_image);
        ccp = (CountryCodePicker) rootView.findViewById(R.id.ccp);
        LinearLayout mPhoneNumberContainer = (LinearLayout) rootView.findViewById(R.id.phone_number_container);
        LinearLayout mStatesContainer = (LinearLayout) rootView.findViewById(R.id.states_list_container);
        mStatesSpinner = (Spinner) rootView.findViewById(R.id.state_spinner);
        mApp = ApplicationLevel.getInstance();
        // Platform short animation time in milliseconds, used as the duration of both zoom sets.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The ten-digit rule applies only to builds whose packageName string contains a fixed
        // marker.
        if (getResources().getString(R.string.packageName).contains("sampleacademy")) {
            isTenDigitValidation = true;
        }
        session = SessionUtility.getInstance(getActivity());
        mGlideRequests = GlideApp.with(getActivity());
        // The profilePicVersion value goes into the v query parameter, so a new version gives a
        // new URL and Glide does not reuse the image it cached for the old one.
        String url = ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion");
        // Both avatar views load the same thumbnail cropped to a circle, and fall back to the
        // avatar drawable when the request fails.
        mGlideRequests.asBitmap().load(url)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .into(zoomOutImage);
        mGlideRequests.asBitmap().load(url)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .into(zoomInImage);


        // The result of this pick returns to onActivityResult with SELECT_PICTURE.
        mCameraIcon.setOnClickListener(v -> selectFile(SELECT_PICTURE));

        mInnerContainer = (LinearLayout) rootView.findViewById(R.id.inner_container);
        final EditText mName = (EditText) rootView.findViewById(R.id.first_name);
        final EditText mEmail = (EditText) rootView.findViewById(R.id.edit_profile_email);
        Button mSave = (Button) rootView.findViewById(R.id.save_button);
        mPhone = (EditText) rootView.findViewById(R.id.edit_profile_phone);
        // Gets focus after a save click, which takes focus off the field being edited.
        final EditText mDummyView = (EditText) rootView.findViewById(R.id.dummy_view);

        mName.setHint(mApp.getSpString(R.string.name, "name"));
        mEmail.setHint(mApp.getSpString(R.string.email, "email"));
        mPhone.setHint(mApp.getSpString(R.string.phone, "phone"));
        mSave.setHint(mApp.getSpString(R.string.save, "save"));
        try {
            // Getting Profile fields response from org response params and displaying to user
            JSONObject jsonObjectForOrgResponse = session.getOrgResponseJson();
            JSONObject jsonObjectForUserInfo = new JSONObject(session.getUser());
            // The GST state row is shown only when the session currency code is INR.
            if (session.getCurrencyCode().equals("INR")) {
                mStatesContainer.setVisibility(View.VISIBLE);
                if (jsonObjectForUserInfo.has("gstState")) {
                    // getStateIndex falls back to 0 for an unknown state, which selects the first
                    // entry of the list.
                    mStatesSpinner.setSelection(getStateIndex(jsonObjectForUserInfo.getString("gstState")));
                }
            } else {
                mStatesContainer.setVisibility(View.GONE);
            }

            if (jsonObjectForOrgResponse.has("userProfileFields")) {
                LinearLayout linearLayout;
                LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray jsonArrayProfileFields = jsonObjectForOrgResponse.getJSONArray("userProfileFields");

                // Width comes from an integer resource and height is 40, each passed through
                // Utility.pixelsToDip; the list rows and text rows share these params.
                int width = Utility.pixelsToDip(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                int height = Utility.pixelsToDip(getActivity(), 40);
                LayoutParams params = new LayoutParams(width, height);
                // setMargins takes raw pixels here: 10 above and 15 below each row.
                params.setMargins(0, 10, 0, 15);

                // Each entry adds one row, except phone, which only sets up the fixed phone row.
                // The flags are set on every pass, so any non-empty list shows the name box.
                for (byte i = 0; i < jsonArrayProfileFields.length(); i++) {
                    mFlag = true;
                    mFirstNameFlag = true;
                    mName.setVisibility(View.VISIBLE);

                    JSONObject jsonObject = jsonArrayProfileFields.getJSONObject(i);
                    String key = jsonObject.getString("key");
                    // A field is editable unless isEditable is false, and for the dynamic rows
                    // that flag only locks a field that already holds a value.
                    boolean isEditable = jsonObject.optBoolean("isEditable", true);
                    // The phone key is matched ignoring case and builds no dynamic row; only its
                    // display name and editability are kept for the fixed phone row.
                    if (key.equalsIgnoreCase("phone")) {
                        mPhoneFlag = true;
                        mPhoneHint = jsonObject.getString("displayName");
                        isPhoneEditable = isEditable;
                    } else {
                        if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("list")) {
                            linearLayout = (LinearLayout) inflater1.inflate(R.layout.dynamic_spinner, null);
                            linearLayout.setLayoutParams(params);
                            Spinner spinner = (Spinner) linearLayout.findViewById(R.id.list_spinner);
                            // With the key as its tag, saveProfileData can find this spinner
                            // again.
                            spinner.setTag(key);
                            List list = Utility.getSpinnerData(jsonObject.getString("displayName"), jsonObject.getJSONArray("listValues"));
                            ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(dataAdapter);
                            // The stored value picks the selected item. Without one, the spinner
                            // stays on its first item and stays enabled whatever isEditable says.
                            if (jsonObjectForUserInfo.has(key)) {
                                spinner.setSelection(Utility.geIndexOfItemInList(jsonObjectForUserInfo.getString(key), list));
                                spinner.setEnabled(isEditable);
                            }

                            mInnerContainer.addView(linearLayout);
                        } else if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("radio")) {
                            LinearLayout mRadioButtonContainer = (LinearLayout) inflater1.inflate(R.layout.dynamic_radio_button_container, null);
                            // Width matches the other rows, and -2 is WRAP_CONTENT, so the group
                            // grows with its options.
                            LayoutParams mRadioButtonContainerLayoutParams = new LayoutParams(Utility.pixelsToDip(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width)), -2);
                            mRadioButtonContainerLayoutParams.setMargins(5, 0, 0, 15);
                            mRadioButtonContainer.setLayoutParams(mRadioButtonContainerLayoutParams);
                            TextView mRadioButtonLabel = (TextView) mRadioButtonContainer.findViewById(R.id.radio_button_label);
                            mRadioButtonLabel.setText(jsonObject.getString("displayName"));
                            RadioGroup mRadioGroup = (RadioGroup) mRadioButtonContainer.findViewById(R.id.radio_group);
                            mRadioGroup.setTag(key);
                            boolean keyFound = false;
                            if (jsonObjectForUserInfo.has(key)) {
                                keyFound = true;
                            }
                            JSONArray jsonArrayRadioOptions = jsonObject.getJSONArray("listValues");
                            // One button is added per entry of listValues, in list order.
                            for (byte k = 0; k < jsonArrayRadioOptions.length(); k++) {

                                RadioButton radioButton = new RadioButton(getActivity());
                                // A generated id lets the group track the checked button, and
                                // saveProfileData resolves getCheckedRadioButtonId back to this
                                // button.
                                radioButton.setId(View.generateViewId());
                                radioButton.setText(jsonArrayRadioOptions.getString(k));
                                // Matching ignores case, so a stored value male checks an option
                                // labelled Male.
                                if (keyFound && jsonArrayRadioOptions.getString(k).equalsIgnoreCase(jsonObjectForUserInfo.getString(key))) {
                                    radioButton.setChecked(true);
                                }
                                if (keyFound)
                                    radioButton.setEnabled(isEditable);
                                mRadioGroup.addView(radioButton);
                            }
                            if (keyFound)
                                mRadioGroup.setEnabled(isEditable);
                            mInnerContainer.addView(mRadioButtonContainer);
                        } else if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("file")) {

                            boolean keyFound = false;
                            if (jsonObjectForUserInfo.has(key)) {
                                keyFound = true;
                            }

                            LinearLayout mDynamicContainer = (LinearLayout) inflater1.inflate(R.layout.dynamic_file_upload_container, null);
                            LayoutParams mDynamicContainerLayoutParams = new LayoutParams(Utility.pixelsToDip(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width)), -2);
                            mDynamicContainerLayoutParams.setMargins(0, 25, 0, 20);
                            mDynamicContainer.setLayoutParams(mDynamicContainerLayoutParams);
                            ImageView staticImageView = (ImageView) mDynamicContainer.findViewById(R.id.img_file);
                            // For a file field, this label EditText carries the key tag, so
                            // saveProfileData and uploadPhoto find it rather than the button. Its
                            // hint is the display name and its text is the picked file name.
                            EditText label = (EditText) mDynamicContainer.findViewById(R.id.upload_button_label);
                            Button uploadButton = (Button) mDynamicContainer.findViewById(R.id.dynamic_upload_button);
                            label.setHint(jsonObject.getString("displayName"));
                            label.setTag(key);
                            if (keyFound) {
                                String fileUrl = jsonObjectForUserInfo.getString(key);
                                // The bare stored name goes into mUserFileData before the auth
                                // parameters are added, so save sends the name without them.
                                mUserFileData.put(key, fileUrl);
                                // Auth parameters join an existing query with & when the name
                                // already has a v parameter, and otherwise start one with ?. For
                                // example, name.png?v=2 becomes name.png?v=2&authToken=..., while
                                // name.png becomes name.png?authToken=....
                                if (fileUrl.contains("?v=")) {
                                    fileUrl = fileUrl + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                                } else {
                                    fileUrl = fileUrl + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                                }
                                String requestStringUrl = ApiClient.BASE_URL + "profile/images/" + fileUrl;
                                // The file image loads at full size with a cross-fade, unlike the
                                // circle-cropped avatars.
                                mGlideRequests.load(requestStringUrl)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .override(Target.SIZE_ORIGINAL)
                                        .into(staticImageView);
                                staticImageView.setVisibility(View.VISIBLE);
                                // An already uploaded file can only be replaced if the field is editable
                                uploadButton.setEnabled(isEditable);
                                if (isEditable)
                                    uploadButton.setAlpha(1);
                                else
                                    uploadButton.setAlpha(0.40f);
                            } else {
                                staticImageView.setVisibility(View.GONE);
                            }

                            // The lambda captures this row's key and preview, so the picked image
                            // lands in the row that asked for it.
                            uploadButton.setOnClickListener(v -> selectFile(key, staticImageView));

                            mInnerContainer.addView(mDynamicContainer);
                        } else {
                            // Any other type, including none, becomes a text box tagged and hinted
                            // like the other rows.
                            EditText editText = (EditText) inflater1.inflate(R.layout.dynamic_edit_text, null);
                            editText.setLayoutParams(params);
                            editText.setTag(key);
                            editText.setHint(jsonObject.getString("displayName"));


                            // A field without "type" is treated as plain text.
                            if (jsonObject.optString("type").equalsIgnoreCase("number")) {
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            } else {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            }

                            // Date fields keep text input but are not focusable, so a tap opens
                            // the picker instead of the keyboard.
                            if (jsonObject.optString("type").equalsIgnoreCase("date")) {
                                editText.setFocusable(false);
                                editText.setOnClickListener(v -> {
                                    // The picker opens on the current date, not on the date
                                    // already in the box.
                                    Calendar c = Calendar.getInstance();
                                    int year = c.get(Calendar.YEAR);
                                    int month = c.get(Calendar.MONTH);
                                    int day = c.get(Calendar.DAY_OF_MONTH);
                                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (view, year1, monthOfYear, dayOfMonth) -> {
                                        // Picker months are zero-based, so one is added, and month
                                        // and day are padded to two digits: monthOfYear 8 and
                                        // dayOfMonth 5 give -09-05 after the year.
                                        String selectedMonth = monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : "" + (monthOfYear + 1);
                                        String selectedDay = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;
                                        editText.setText(year1 + "-" + selectedMonth + "-" + selectedDay);
                                    }, year, month, day);
                                    datePickerDialog.show();
                                });
                            }
                            // Only a non-empty stored value fills the box.
                            if (jsonObjectForUserInfo.has(key) && !jsonObjectForUserInfo.getString(key).isEmpty()) {
                                editText.setText(jsonObjectForUserInfo.getString(key));
                            }
                            // A text field is locked only when it holds text, so an empty
                            // non-editable field can still be filled in.
                            if (!editText.getText().toString().isEmpty())
                                editText.setEnabled(isEditable);
                            mInnerContainer.addView(editText);
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mPhoneFlag) {
            // This links the phone box to the country picker, and the default country is applied
            // before the stored number is compared with its code.
            ccp.registerPhoneNumberTextView(mPhone);
            ccp.setDefaultCountryUsingNameCodeAndApply(Utility.getDefaultCountryNameCode(getActivity()));
            String phone = session.getUserInfoByStringKey("phone");
            if (!phone.isEmpty()) {
                // A stored number that starts with the selected country code loses that code: with
                // +91 selected, +919876543210 shows as 9876543210.
                String code = ccp.getSelectedCountryCodeWithPlus();
                if (phone.startsWith(code))
                    mPhone.setText(phone.replace(code, ""));
                else
                    mPhone.setText(phone);
            } else {
                mPhone.setHint(mPhoneHint);
            }
            mPhoneNumberContainer.setVisibility(View.VISIBLE);
            if (isTenDigitValidation) {
                setEditTextMaxLength();
            }
            // The box stays editable only while the phone is unverified and either empty or marked
            // editable; a verified phone is always locked.
            boolean isEnabled = false;
            if (!session.getBooleanFromUserJson("phoneVerified")) {
                if (mPhone.getText().toString().isEmpty()) {
                    isEnabled = true;
                } else {
                    if (isPhoneEditable) {
                        isEnabled = true;
                    } else {
                        isEnabled = false;
                    }
                }
            }
            mPhone.setEnabled(isEnabled);
            // A locked phone also makes the country picker unclickable, and the same value decides
            // whether save sends the phone.
            ccp.setClickable(isEnabled);
                updatePhoneFlag=isEnabled;

        } else {
            mPhoneNumberContainer.setVisibility(View.GONE);
        }
        // The name box is filled only when profile fields are configured.
        if (mFirstNameFlag)
            mName.setText(session.getUserInfoByStringKey("fname"));
        mEmail.setText(session.getUseremailWithoutAlias());


        // Values are read at click time, and the phone checks run only when the phone row is shown
        // and unlocked.
        mSave.setOnClickListener(v -> {
            if (mFirstNameFlag) {
                fName = mName.getText().toString();
            }
            if (mPhoneFlag && updatePhoneFlag) {
                phone = mPhone.getText().toString();
                // Spaces are removed before counting, so 98765 43210 counts as 10 digits and
                // passes.
                if (isTenDigitValidation && phone.replaceAll(" ", "").length() != 10) {
                    Toast.makeText(getActivity(), mApp.getSpString(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert"), Toast.LENGTH_SHORT).show();
                    // Returning here skips the save and leaves focus and the keyboard as they
                    // were.
                    return;
                }
                // An empty phone shows an error alert and nothing is saved, but focus still moves
                // and the keyboard is hidden below.
                if (phone.isEmpty()) {
                    Utility.alertdialog(getActivity(), mApp.getSpString(R.string.error, "error"), mApp.getSpString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
                } else {
                    // The sent phone is the country code plus the digits without spaces: +91 and
                    // 98765 43210 give +919876543210.
                    saveProfileData(ccp.getSelectedCountryCodeWithPlus() + phone.replaceAll(" ", ""));
                }
            } else {
                // An empty string is passed, but saveProfileData adds phone only when the row is
                // shown and unlocked, so nothing is sent for it.
                saveProfileData("");
            }
            mDummyView.requestFocus();
            hideSoftKeyboard(getActivity(), v);
        });


        // The zoom is posted to run 10 ms later, after onCreateView has returned the view, because
        // zoomIn reads the on-screen bounds of both frames.
        new Handler().postDelayed(() -> zoomIn(mFrameLayoutOut), 10);
        return rootView;
    }

    /**
     * Remembers which file field asked, then runs the same pick flow with SELECT_FILE.
     */
    private void selectFile(String key, ImageView img) {
        mTempKey = key;
        tempImageView = img;
        selectFile(SELECT_FILE);
    }

    /**
     * On Marshmallow and later, both permissions must already be granted; if not, they are
     * requested, no picker opens, and the user has to tap again after granting.
     */
    private void selectFile(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            };

            if (!Utility.hasPermissions(getActivity(), permissions)) {
                // The request is made through the activity with SELECT_FILE as its code, so the
                // answer reaches the activity's permission callback.
                ActivityCompat.requestPermissions(getActivity(), permissions, SELECT_FILE);
            } else {
                // The chooser wraps an ACTION_PICK for any image type and returns to
                // onActivityResult with the given request code.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, mApp.getSpString(R.string.select_image, "select_image")), requestCode);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, mApp.getSpString(R.string.select_image, "select_image")), requestCode);
        }
    }

    /**
     * Finds the state name in the state_list array ignoring case and returns its position, or 0
     * when it is absent.
     */
    private int getStateIndex(String state) {
        String[] states = getResources().getStringArray(R.array.state_list);
        for (byte i = 0; i < states.length; i++) {
            if (states[i].equalsIgnoreCase(state)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Replaces every filter on the phone box with this single length limit; it is called only when
     * the ten-digit rule is on.
     */
    public void setEditTextMaxLength() {
        InputFilter[] FilterArray = new InputFilter[1];
        // Ten digits and the space that the formatting watcher inserts, e.g. "98765 43210".
        FilterArray[0] = new InputFilter.LengthFilter(11);
        mPhone.setFilters(FilterArray);
    }

    /**
     * Grows the enlarged frame from the small frame's place and size to its own, while the small
     * frame is kept transparent.
     */
    public void zoomIn(final View view) {

        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        mFrameLayoutOut.getGlobalVisibleRect(startBounds);
        mFrameLayoutIn.getGlobalVisibleRect(finalBounds);


        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // The scale uses heights only: a 100 pixel small frame and a 400 pixel large frame give
        // 0.25, so the large frame starts at a quarter of its size and grows to 1.
        startScale = (float) startBounds.height() / finalBounds.height();


        // The passed view, here the small frame, is hidden by alpha so only the moving frame is
        // seen; the end of zoomOut restores alpha 1.
        view.setAlpha(0f);
        mLinearLayout.setVisibility(View.INVISIBLE);
        mFrameLayoutIn.setVisibility(View.VISIBLE);

        // A top-left pivot keeps the scaled frame's corner on the animated X and Y, so both
        // position and size track the small frame.
        mFrameLayoutIn.setPivotX(0f);
        mFrameLayoutIn.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        // X and Y run from the small frame's left and top to the large frame's own, in parent
        // coordinates, together with both scale animations.
        set
                .play(ObjectAnimator.ofFloat(mFrameLayoutIn,
                        View.X, mFrameLayoutOut.getLeft(), mFrameLayoutIn.getLeft()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn,
                        View.Y, mFrameLayoutOut.getTop(), mFrameLayoutIn.getTop()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn,
                        View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn,
                        View.SCALE_Y, startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The camera button appears only once the grow has finished.
                mLinearLayout.setVisibility(View.INVISIBLE);
                mCameraIcon.setVisibility(View.VISIBLE);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Stored after start so a later zoom call can cancel it.
        mCurrentAnimator = set;
    }

    /**
     * Shrinks the large frame back onto the small one and, when done, replaces this fragment with
     * ProfileFragment; it relies on the startScale set by zoomIn.
     */
    public void zoomOut() {

        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        mCameraIcon.setVisibility(View.INVISIBLE);
        AnimatorSet set = new AnimatorSet();
        // Only end values are given, so each property animates from its current value, which lets
        // a cancelled zoomIn reverse from wherever it stopped.
        set.play(ObjectAnimator.ofFloat(mFrameLayoutIn, View.X, mFrameLayoutOut.getLeft()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn,
                        View.Y, mFrameLayoutOut.getTop()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn,
                        View.SCALE_X, startScale))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn,
                        View.SCALE_Y, startScale));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the small layout and its alpha, then swaps ProfileFragment into
                // content_frame, clears ProfileActivity.flag and sets the screen title.
                mFrameLayoutIn.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
                mFrameLayoutOut.setAlpha(1f);
                zoom_out_flag = true;
                mCurrentAnimator = null;
                ProfileFragment fragmentProfile = new ProfileFragment();
                FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                mFragmentTransaction.replace(R.id.content_frame, fragmentProfile);
                mFragmentTransaction.commit();
                ProfileActivity.flag = false;
                requireActivity().setTitle(mApp.getSpString(R.string.myprofile, "myprofile"));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mFrameLayoutIn.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
                mFrameLayoutOut.setAlpha(1f);
                zoom_out_flag = true;
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
    }


    /**
     * Handles both kinds of pick: it decodes the image from its MediaStore file path, then uploads
     * it either as the profile picture or as a file field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as backing out of the picker, does nothing and
        // shows no toast.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bm = null;
            String name = "";
            if (data.getData() != null) {
                // A new profile picture shows in both avatar views straight from the picked URI,
                // before any upload.
                if (requestCode == SELECT_PICTURE) {
                    mGlideRequests.asBitmap().load(data.getData())
                            .apply(RequestOptions.circleCropTransform())
                            .error(R.drawable.avatar)
                            .into(zoomOutImage);
                    mGlideRequests.asBitmap().load(data.getData())
                            .apply(RequestOptions.circleCropTransform())
                            .error(R.drawable.avatar)
                            .into(zoomInImage);

                }
                Uri uri = data.getData();
                // The DATA column gives a file system path. When the provider lacks it or returns
                // no row, the path stays null and the error toast below is shown.
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor1 = getActivity().getContentResolver().query(uri, projection, null, null, null);
                if (cursor1 != null) {
                    int column_index = cursor1.getColumnIndex(MediaStore.Images.Media.DATA);
                    String selectedImagePath = null;
                    if (column_index >= 0 && cursor1.moveToFirst())
                        selectedImagePath = cursor1.getString(column_index);
                    cursor1.close();
                    if (selectedImagePath != null && selectedImagePath.length() > 0) {
                        // The file name is the text after the last slash, so a/b/cat.jpg gives
                        // cat.jpg; it becomes the upload name of a field file.
                        name = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A first decode with inJustDecodeBounds reads only the dimensions, so the
                        // sample size can be chosen before any pixels are allocated.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(selectedImagePath, options);
                        // The target is 120 by 120. For a file field the factor is capped at 8, so
                        // a helper result of 16 becomes 8 and the field image keeps more detail.
                        int size = Utility.calculateInSampleSize(options, 120, 120);
                        if (requestCode == SELECT_FILE && size > 8) {
                            size = 8;
                        }
                        options.inSampleSize = size;
                        options.inJustDecodeBounds = false;
                        bm = BitmapFactory.decodeFile(selectedImagePath, options);
                    } else {
                        Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    }
                }
                // The content type comes from the resolver for the URI and is passed unchanged to
                // the upload.
                String contentType = getActivity().getContentResolver().getType(data.getData());

                if (requestCode == SELECT_PICTURE && bm != null) {
                    // Profile pictures are compressed at quality 80 and field files at 100 through
                    // Utility.compressBitmap.
                    byte[] profile = Utility.compressBitmap(bm, 80);
                    uploadProfilePic(contentType, profile);
                } else if (requestCode == SELECT_FILE && bm != null && !name.isEmpty()) {
                    // A field upload also needs a remembered field key and a non-empty file name.
                    if (mTempKey != null && mTempKey.length() > 0) {
                        byte[] profile = Utility.compressBitmap(bm, 100);
                        uploadPhoto(mTempKey, name, contentType, profile);
                    }
                }
            }
            // bm stays null when there is no data URI or no decodable file, and then the
            // unsupported file toast is shown, sometimes after the error toast above.
            if (bm == null)
                Toast.makeText(getActivity(), mApp.getSpString(R.string.unsupported_file_alert, "unsupported_file_alert"), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Uploads one field image as multipart to that key's uploadField endpoint, then records the
     * returned server name and shows the image in the remembered preview.
     */
    public void uploadPhoto(String key, String filePath, String contentType, byte[] data) {
        new AsyncTask<Void, Void, String>() {

            String fileName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The shared dialog is created only when no other task left one in place.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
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
                String isSuccess = "false";
                try {
                    // filePath here is the file name picked in onActivityResult, used as the
                    // multipart file name.
                    ServiceResponse response = ApiClient.doPostRequestWithMultiPart("/users/" + key + "/uploadField", new HashMap(), data, filePath, contentType);

                    // Only status 200 with a fileName in the JSON body counts as success. Any
                    // exception, including a missing fileName, leaves the result false.
                    if (response.getStatusCode() == 200) {
                        JSONObject jObj = new JSONObject(response.getResponse());
                        fileName = jObj.getString("fileName");
                        isSuccess = "true";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The dialog is dismissed and dropped, so the next task builds a fresh one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!result.equalsIgnoreCase("true")) {
                    Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    // The server name replaces any earlier value, so saveProfileData sends the
                    // newest upload.
                    mUserFileData.put(key, fileName);
                    // The label found by the key tag now shows the picked file name, which also
                    // makes saveProfileData treat the field as filled.
                    EditText t = (EditText) mInnerContainer.findViewWithTag(key);
                    t.setText(filePath);
                    // Without a remembered preview, the name is still stored but no image is
                    // loaded.
                    if (tempImageView == null)
                        return;
                    // Same auth query rule as in onCreateView: & after an existing v parameter,
                    // otherwise ?.
                    if (fileName.contains("?v=")) {
                        fileName = fileName + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    } else {
                        fileName = fileName + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    }
                    String requestStringUrl = ApiClient.BASE_URL + "profile/images/" + fileName;
                    mGlideRequests.load(requestStringUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .override(Target.SIZE_ORIGINAL)
                            .into(tempImageView);
                    tempImageView.setVisibility(View.VISIBLE);
                }
            }
        }.execute(null, null, null);
    }
    /**
     * Uploads the compressed profile picture in the background and, on success, calls
     * session.updateProfilePicVersion.
     */
    public void uploadProfilePic(String contentType, byte[] data) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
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
                // Runs the blocking upload off the main thread and returns its true or false
                // string.
                return executeMultipartPost(contentType, data);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!result.equalsIgnoreCase("true")) {
                    Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    session.updateProfilePicVersion();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Posts the image bytes to the user's uploadpic endpoint as a multipart body and returns the
     * string true only on status 200.
     */
    public String executeMultipartPost(String contentType, byte[] data) {

        try {
            // The upload name is profile_ plus the current time in milliseconds with a png
            // extension, whatever the content type; a time value of 123 gives profile_123.png.
            String imageName = String.format("profile_%d.png", new Date().getTime());
            ServiceResponse response = ApiClient.doPostRequestWithMultiPart("/users/" + mApp.getUserId_2() + "/uploadpic", new HashMap(), data, imageName, contentType);

            if (response.getStatusCode() == 200) {
                // On success, the home screen is flagged to refresh its profile picture.
                HomeScreenActivity.mRefreshProfilePic = true;
                return "true";
            } else {
                return "false";
            }
        } catch (Exception e) {
            // Any exception, including a network error, is printed and reported as false.
            e.printStackTrace();
            return "false";
        }
    }

    /**
     * Builds the user data JSON from the fixed rows and every dynamic row. If a required field is
     * empty it stops with an alert; otherwise it hands the JSON string to saveProfileInBackground.
     */
    private void saveProfileData(String phone) {
        boolean isRequired = false;
        String requiredFields = "";
        JSONObject jsonUserData = new JSONObject();
        try {
            // The state is sent only when something other than the *Select State prompt is chosen.
            if (!mStatesSpinner.getSelectedItem().toString().equalsIgnoreCase("*Select State"))
                jsonUserData.put("gstState", mStatesSpinner.getSelectedItem().toString());

            if (mFirstNameFlag)
                jsonUserData.put("fname", fName);

            if (mPhoneFlag && updatePhoneFlag)
                jsonUserData.put("phone", phone);

            // Walks the same field list that onCreateView used, so each key maps back to the view
            // tagged with it.
            if (mFlag) {
                JSONObject jsonObjectForOrgResponse = session.getOrgResponseJson();
                JSONArray jsonArrayProfileFields = jsonObjectForOrgResponse.getJSONArray("userProfileFields");
                View view;
                for (byte i = 0; i < jsonArrayProfileFields.length(); i++) {
                    JSONObject jsonObject1 = jsonArrayProfileFields.getJSONObject(i);
                    isRequired = jsonObject1.optBoolean("isRequired", false);
                    String key = jsonObject1.getString("key");
                    // Name and phone are sent from their fixed rows above, so their entries are
                    // skipped here.
                    if (key.equalsIgnoreCase("fname") || key.equalsIgnoreCase("phone")) {
                        continue;
                    }
                    // The result is null when no row carries this tag, and then none of the
                    // branches below apply.
                    view = mInnerContainer.findViewWithTag(jsonObject1.getString("key"));
                    // For a file field, the tagged view is the label, and the value sent is the
                    // server file name from mUserFileData, not the label text.
                    if (view instanceof EditText && jsonObject1.has("type") && jsonObject1.getString("type").equalsIgnoreCase("file")) {
                        if (((EditText) view).getText().length() > 0 || mUserFileData.containsKey(key))
                            jsonUserData.put(key, mUserFileData.get(key));
                        else if (isRequired) {
                            // Each missing required field adds a comma, a space and its display
                            // name.
                            requiredFields += ", " + jsonObject1.getString("displayName");
                        }
                    }
                    else if (view instanceof EditText) {
                        // Text fields send their current text only when it is non-empty; an empty
                        // optional field is left out of the JSON.
                        if (((EditText) view).getText().length() > 0)
                            jsonUserData.put(key, ((EditText) view).getText());
                        else if (isRequired) {
                            requiredFields += ", " + jsonObject1.getString("displayName");
                        }
                    } else if (view instanceof Spinner) {
                        // A spinner still showing its prompt, which is the display name, counts as
                        // unanswered and sends no value.
                        if (((Spinner) view).getSelectedItem().toString().equalsIgnoreCase(jsonObject1.getString("displayName"))) {
                            if (isRequired)
                                requiredFields += ", " + jsonObject1.getString("displayName");
                        } else
                            jsonUserData.put(key, ((Spinner) view).getSelectedItem().toString());
                    } else if (view instanceof RadioGroup) {
                        // With no button checked the id is -1, findViewById then returns null, and
                        // the field counts as unanswered.
                        RadioButton rb = (RadioButton) ((RadioGroup) view).findViewById(((RadioGroup) view).getCheckedRadioButtonId());
                        if (rb != null) {
                            jsonUserData.put(key, rb.getText().toString());
                        } else if (isRequired) {
                            requiredFields += ", " + jsonObject1.getString("displayName");
                        }
                    }

                }
                // Only the leading comma is cut off: missing City and Grade build ", City, Grade",
                // and the message receives " City, Grade".
                if (requiredFields.length() != 0) {
                    String msg = mApp.getSpString(R.string.please_enter_post_parameter, "please_enter_post_parameter", requiredFields.substring(1));
                    Utility.alertdialog(getActivity(), mApp.getSpString(R.string.error, "error"), msg);
                    // After this alert, nothing is posted.
                    return;
                }

            }

        } catch (JSONException e) {
            // A JSONException is printed, and the object built so far is still posted.
            e.printStackTrace();
        }
        saveProfileInBackground(jsonUserData.toString());
    }

    /**
     * Posts the JSON as the single form field userData to the user's profile endpoint and, on
     * status 200, stores it in the session.
     */
    private void saveProfileInBackground(final String userData) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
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
                // The default response carries Utility.NULL_STATUS_CODE, so a caught exception
                // leaves a non-200 status and the task reports false.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("userData", userData);
                try {
                    response = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", hashMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200)
                    return "true";
                else
                    return "false";
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed but the field keeps it, so the next task shows this same
                // instance with its saving message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result.equals("true")) {
                    Toast.makeText(getActivity(), mApp.getSpString(R.string.profile_updated_msg, "profile_updated_msg"), Toast.LENGTH_LONG).show();
                    try {
                        // The posted JSON string, not the server's reply, is what goes into the
                        // stored user data.
                        session.saveUserDataInPrefs(userData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Hides the soft keyboard of the window that holds the given view.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }


}
