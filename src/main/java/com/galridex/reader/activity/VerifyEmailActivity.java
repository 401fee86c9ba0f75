/*
 * Runs a two-step screen that confirms either the user's email address or, when the launching
 * intent carries IS_MOBILE, their phone number. The first ViewFlipper page takes the address or
 * number and starts a background send. On success the flipper moves to a code-entry page. Its
 * submit either asks the server to check an email code, or compares the entry with the OTP the
 * send returned and then posts the verified phone to the profile; the result is stored in session
 * preferences and the screen closes. All four AsyncTasks share one ProgressDialog field and the
 * mUserEnteredValue captured at send time, so the send step must run before verification can
 * succeed.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailActivity extends AppCompatActivity {

	/**
	 * Set by SendOTPTask only when the server reports the OTP as sent; it stays null until then.
	 */
	private String otp;

	/**
	 * Always true in phone mode; in email mode it is read from the organisation flag. When true,
	 * both skip buttons are hidden and back presses are ignored.
	 */
	private boolean isVerficationCompulsory = false;
	private boolean isMobileVerification = false;
	/**
	 * Shared by every task: onPreExecute creates it lazily and onPostExecute nulls it after
	 * dismissing, so the next task builds a fresh dialog with its own message.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The email or full phone number as it was last sent. It is assigned only in
	 * sendVerificationCode and read later by the verify and profile tasks and the success labels.
	 */
	private String mUserEnteredValue;
	private CountryCodePicker ccp;
	/**
	 * Kept so that a repeated phone send can cancel the previous request before starting a new
	 * one.
	 */
	private SendOTPTask mSendOTPTask;
	private ViewFlipper mViewFlipper;
	private TextView mLabel, mTextLabel, mRemark;
	private EditText mEmailEditText, mVerifyCodeEditText, mPhoneNumberEditText;
	private LinearLayout mPhoneContainer;
	private TextInputLayout mInputLayoutEmail, mInputLayoutVerifyCode;
	private SessionUtility mPrefs;
	private ApplicationLevel mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_verify_email);
		mApp = ApplicationLevel.getInstance();

		mViewFlipper = findViewById(R.id.verify_email_view_flipper);
		Button mSkipButton = findViewById(R.id.skip_button);
		Button mSkipButton2 = findViewById(R.id.skip_button2);
		Button mSendCodeButton = findViewById(R.id.send_code_button);
		Button mVerifyCodeButton = findViewById(R.id.verify_code_button);
		mTextLabel = findViewById(R.id.text_label);
		mLabel = findViewById(R.id.label);
		mRemark = findViewById(R.id.remark);
		mVerifyCodeEditText = findViewById(R.id.verification_code);
		mEmailEditText = findViewById(R.id.email_id);
		mPhoneNumberEditText = findViewById(R.id.phone_number_edit);
		ccp = findViewById(R.id.ccp);
		mInputLayoutEmail = findViewById(R.id.input_layout_email);
		mPhoneContainer = findViewById(R.id.phone_number_container);
		mInputLayoutVerifyCode = findViewById(R.id.input_layout_verify_code);

		// Every visible text is fetched through mApp.getSpString, which is given both the resource
		// id and its key name.
		mEmailEditText.setHint(mApp.getSpString(R.string.enter_email_id, "enter_email_id"));
		mPhoneNumberEditText.setHint(mApp.getSpString(R.string.enter_phone_number, "enter_phone_number"));
		mSkipButton.setText(mApp.getSpString(R.string.skip, "skip"));
		mSkipButton2.setText(mApp.getSpString(R.string.skip, "skip"));
		mSendCodeButton.setText(mApp.getSpString(R.string.send_code, "send_code"));
		mVerifyCodeButton.setText(mApp.getSpString(R.string.submit, "submit"));

		// Only these two fields get watchers; each re-runs its validator after every edit, so an
		// error clears as soon as text is present again.
		mEmailEditText.addTextChangedListener(new MyTextWatcher(mEmailEditText));
		mVerifyCodeEditText.addTextChangedListener(new MyTextWatcher(mVerifyCodeEditText));

		mPrefs = SessionUtility.getInstance(this);


		// Only the presence of the extra selects phone mode; its value is never read.
		if (getIntent().hasExtra("IS_MOBILE")) {
			isMobileVerification = true;
		}

		if (isMobileVerification) {
			isVerficationCompulsory = true;
			mLabel.setText(mApp.getSpString(R.string.verify_phone_label, "verify_phone_label"));
			mRemark.setText(mApp.getSpString(R.string.verify_phone_remark, "verify_phone_remark"));
			// The picker is linked to the number field and its default country is applied before
			// prefilling, so getSelectedCountryCodeWithPlus below returns that country's code.
			ccp.registerPhoneNumberTextView(mPhoneNumberEditText);
			ccp.setDefaultCountryUsingNameCodeAndApply(Utility.getDefaultCountryNameCode(this));

			String _phone = mPrefs.getUserInfoByStringKey("phone");
			if (!_phone.isEmpty()) {
				String _code = ccp.getSelectedCountryCodeWithPlus();
				// The stored phone may hold a country prefix, and stripping the selected one
				// leaves the local part: "+441234567" with "+44" shows "1234567". A number from
				// another country is shown whole.
				if (_phone.startsWith(_code)) {
					mPhoneNumberEditText.setText(_phone.replace(_code, ""));
				} else {
					mPhoneNumberEditText.setText(_phone);
				}
			}

			mVerifyCodeEditText.setHint(mApp.getSpString(R.string.enter_otp_alert, "enter_otp_alert"));
			// Phone OTPs are entered on a numeric keypad, while email codes use plain text input.
			mVerifyCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			mEmailEditText.setVisibility(View.GONE);
			mPhoneContainer.setVisibility(View.VISIBLE);
		} else {
			mLabel.setText(mApp.getSpString(R.string.verify_email_label, "verify_email_label"));
			mRemark.setText(mApp.getSpString(R.string.verify_email_remark, "verify_email_remark"));
			mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());
			mVerifyCodeEditText.setHint(mApp.getSpString(R.string.enter_verification_code, "enter_verification_code"));
			mVerifyCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			mEmailEditText.setVisibility(View.VISIBLE);
			mPhoneContainer.setVisibility(View.GONE);
			// In email mode verification is compulsory only when the organisation flag is set.
			isVerficationCompulsory = mPrefs.getBooleanFromOrgByTag("userEmailVerifyCompulsory");
		}

		if (isVerficationCompulsory) {
			mSkipButton.setVisibility(View.GONE);
			mSkipButton2.setVisibility(View.GONE);
		}

		// Skipping closes the screen without recording anything in preferences.
		mSkipButton.setOnClickListener(view1 -> {
			hideSoftKeyboard();
			finish();
		});

        mSkipButton2.setOnClickListener(view1 -> {
            hideSoftKeyboard();
            finish();
        });

		mSendCodeButton.setOnClickListener(view12 -> sendVerificationCode());

		mVerifyCodeButton.setOnClickListener(view13 -> {
			// The code is passed exactly as typed, without trimming.
			String _verifyCode = mVerifyCodeEditText.getText().toString();
			verifyCode(_verifyCode);
		});
	}

	/**
	 * Checks the visible input, saves it in mUserEnteredValue and starts the matching send task.
	 * Empty phone input shows an alert and an invalid email sets a field error; in both cases no
	 * request starts.
	 */
	private void sendVerificationCode() {
		if (isMobileVerification) {
			mUserEnteredValue = mPhoneNumberEditText.getText().toString();

			if (mUserEnteredValue.isEmpty()) {
				Utility.alertdialog(this, mApp.getSpString(R.string.error, "error"), mApp.getSpString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
			} else {
				if (mSendOTPTask != null) {
					mSendOTPTask.cancel(true);
				}
				// Example: "+91" and "98765 43210" give "+9198765 43210", which goes to the task,
				// while mUserEnteredValue keeps "+919876543210" for the label and the profile
				// update.
				String _phoneNumber = ccp.getSelectedCountryCodeWithPlus() + mUserEnteredValue;
				mUserEnteredValue = _phoneNumber.replaceAll(" ", "");
				mSendOTPTask = new SendOTPTask();
				mSendOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _phoneNumber);
			}
		} else {
			mUserEnteredValue = mEmailEditText.getText().toString();

			if (!Utility.isValidEmail(mUserEnteredValue)) {
				mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
				requestFocus(mEmailEditText);
			} else {
				// This task reads mUserEnteredValue directly and takes no parameters.
				SendVerificationEmailTask mSendVerificationEmailTask = new SendVerificationEmailTask();
				mSendVerificationEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Phone codes are compared locally with the otp field, so any entry before a successful send
	 * gets the invalid toast. Email codes go to the server through VerifyCodeTask.
	 */
	private void verifyCode(String verifyCode) {
		if (isMobileVerification) {
			if (otp != null && otp.equals(verifyCode)) {
				new UpdateProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUserEnteredValue);
			} else {
				Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.invalid_otp, "invalid_otp"), Toast.LENGTH_LONG).show();
			}
		} else {
			VerifyCodeTask mVerifyCodeTask = new VerifyCodeTask();
			mVerifyCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, verifyCode);
		}
	}

	/**
	 * A window token is needed to hide the keyboard, so the call is skipped when no view has
	 * focus.
	 */
	private void hideSoftKeyboard() {
		View focusView = this.getCurrentFocus();
		if (focusView != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {
		hideSoftKeyboard();

		// When verification is compulsory, back only hides the keyboard and the screen stays open.
		if (isVerficationCompulsory) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Dismisses a visible progress dialog when the activity pauses; the field itself is not
		// cleared here.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		progressDialog = null;
		super.onDestroy();
	}

	/**
	 * Sends each edit to the validator that matches the watched view's id; other ids are ignored.
	 */
	private class MyTextWatcher implements TextWatcher {

		private View view;

		private MyTextWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable editable) {
			switch (view.getId()) {
				case R.id.email_id:
					validateEmail();
					break;
				case R.id.verification_code:
					validateVerificationCode();
					break;
			}
		}
	}

	/**
	 * Only checks for blank text after trimming. It shows the phone or email message depending on
	 * the mode, moves focus back to the field, and clears the error once text exists.
	 */
	private boolean validateEmail() {
		if (mEmailEditText.getText().toString().trim().isEmpty()) {
			if (isMobileVerification) {
				mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
			} else {
				mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
			}
			requestFocus(mEmailEditText);
			return false;
		} else {
			mInputLayoutEmail.setError(null);
			mInputLayoutEmail.setErrorEnabled(false);
		}

		return true;
	}

	/**
	 * Same blank-only check for the code field, with the error text chosen by mode.
	 */
	private boolean validateVerificationCode() {
		if (mVerifyCodeEditText.getText().toString().trim().isEmpty()) {
			if (isMobileVerification) {
				mInputLayoutVerifyCode.setError(mApp.getSpString(R.string.please_enter_verification_code, "please_enter_verification_code"));
			} else {
				mInputLayoutVerifyCode.setError(mApp.getSpString(R.string.enter_otp_alert, "enter_otp_alert"));
			}
			requestFocus(mVerifyCodeEditText);
			return false;
		} else {
			mInputLayoutVerifyCode.setError(null);
			mInputLayoutVerifyCode.setErrorEnabled(false);
		}

		return true;
	}

	/**
	 * The soft keyboard is forced visible only when focus actually moved to the view.
	 */
	private void requestFocus(View view) {
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Asks the server to email a code to mUserEnteredValue. doInBackground reduces the outcome to
	 * a string key that onPostExecute turns into a page change, a toast or a redirect to login.
	 */
	private class SendVerificationEmailTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(VerifyEmailActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp.getSpString(R.string.sending_verification_code, "sending_verification_code"));
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Without a connection no request is made and "no_internet" is returned.
			if (!Utility.isInternetConnected(VerifyEmailActivity.this)) {
				return "no_internet";
			}

			// Starts as an empty response with the null status code, so a request that throws ends
			// on the "false" path.
			ServiceResponse responseBean = new ServiceResponse("", Utility.NULL_STATUS_CODE);

			Map<String, String> map = new HashMap<>();
			map.put("email", mUserEnteredValue);
			// pubId is added only when an institute login id is stored.
			if (mPrefs.getInstituteLoginPubId().length() > 0) {
				map.put("pubId", mPrefs.getInstituteLoginPubId());
			}

			try {
				responseBean = ApiClient.doPostRequest("/users/emailVerify/sendEmail", map);
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
			}

			if (responseBean.getStatusCode() == 200) {
				String responseStr = responseBean.getResponse();
				// A 200 reply can carry this text in its body; it is passed on unchanged so that
				// onPostExecute sends the user back to login.
				if (responseStr.trim().equals("Auth token do not match")) {
					return responseBean.getResponse();
				}
				return "true";
			} else if (responseBean.getStatusCode() == 409) {
				return "409";
			}

			return "false";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Any result not matched below, including "false", falls to the generic error toast.
			switch (result) {
				case "true":
					Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.code_sent, "code_sent"), Toast.LENGTH_SHORT).show();
					String _text;
					if (isMobileVerification) {
						_text = mApp.getSpString(R.string.otp_sent_on, "otp_sent_on", mUserEnteredValue);
					} else {
						_text = "<p>The 5 digit code has been sent to <b>" + mUserEnteredValue + "</b>.</p>" +
								"<p><i>In case you didn't find in INBOX, please check in SPAM and other\n" +
								"                folders.</i></p>";
					}
					mTextLabel.setText(Html.fromHtml(_text));
					// Moves from the entry page to the code page; this happens only after a
					// successful send.
					mViewFlipper.showNext();
					break;
				case "409":
					Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.email_already_exists_alert, "email_already_exists_alert"), Toast.LENGTH_SHORT).show();
					break;
				case "Auth token do not match":
					cancel(true);
					Utility.startLoginActivity(VerifyEmailActivity.this);
					finish();
					break;
				case "no_internet":
					Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Requests an OTP for the phone number it receives and, on success, keeps the OTP from the
	 * reply in the otp field for verifyCode to compare against.
	 */
	private class SendOTPTask extends AsyncTask<String, Void, String> {

		/**
		 * The server's refusal text, written in doInBackground and shown by the "123" branch.
		 */
		String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog == null) {
				progressDialog = new ProgressDialog(VerifyEmailActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp.getSpString(R.string.sending_verification_code, "sending_verification_code"));
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!Utility.isInternetConnected(VerifyEmailActivity.this)) {
				return "no_internet";
			}

			ServiceResponse responseBean = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> map = new HashMap<>();
			// Spaces are removed here because the parameter still contains the ones typed in the
			// field.
			map.put("phone", params[0].replaceAll(" ", ""));
			map.put("token", "YOUR_OTP_SERVICE_TOKEN");

			try {
				responseBean = ApiClient.doPostRequest("signup/mobile/sendotp", map);
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
			}

			if (responseBean.getStatusCode() == 200) {
				try {
					JSONObject jsonObject = new JSONObject(responseBean.getResponse());

					// The reply is JSON with a boolean "response": true comes with "otp", false
					// comes with "message".
					boolean isOTPSent = jsonObject.getBoolean("response");
					if (isOTPSent) {
						otp = jsonObject.getString("otp");
					} else {
						// server refused to send the OTP; the reason is shown to the user
						message = jsonObject.getString("message");
						// "123" tells onPostExecute to show the server's message instead of the
						// generic error.
						return "123";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return "true";
			}
			return "false";
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			switch (result) {
				case "true":
					Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.code_sent, "code_sent"), Toast.LENGTH_SHORT).show();
					mTextLabel.setText(mApp.getSpString(R.string.otp_sent_on, "otp_sent_on", mUserEnteredValue));
					mViewFlipper.showNext();
					break;
				case "123":
					Toast.makeText(VerifyEmailActivity.this, message, Toast.LENGTH_SHORT).show();
					break;
				case "Auth token do not match":
					cancel(true);
					Utility.startLoginActivity(VerifyEmailActivity.this);
					finish();
					break;
				case "no_internet":
					Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Sends only the typed code to the server, which decides whether it matches the code emailed
	 * earlier.
	 */
	private class VerifyCodeTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(VerifyEmailActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp.getSpString(R.string.verifying_your_email, "verifying_your_email"));
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (!Utility.isInternetConnected(VerifyEmailActivity.this)) {
				return "no_internet";
			}

			ServiceResponse responseBean = new ServiceResponse("", Utility.NULL_STATUS_CODE);

			Map<String, String> map = new HashMap<>();
			map.put("code", params[0]);

			try {
				responseBean = ApiClient.doPostRequest("/users/emailVerify/verifyCode", map);
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
			}

			if (responseBean.getStatusCode() == 200) {
				String responseStr = responseBean.getResponse();
				if (responseStr.trim().equals("Auth token do not match")) {
					return responseBean.getResponse();
				}

				return "true";
			} else if (responseBean.getStatusCode() == 409) {
				return "409";
			}

			return "false";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// A plain if-chain with the same string keys as the send task's switch.
			if (result.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(VerifyEmailActivity.this);
				finish();
			} else if (result.equals("409")) {
				Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.email_already_exists_alert, "email_already_exists_alert"), Toast.LENGTH_SHORT).show();
			} else if (result.equals("true") && (mUserEnteredValue != null && !mUserEnteredValue.isEmpty())) {
				hideSoftKeyboard();
				// Marks the email as verified in session info and stores the address that was
				// sent, then closes the screen.
				mPrefs.updateUserInfoByKey("emailVerified", true);
				mPrefs.updateUserEmail(mUserEnteredValue);
				Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.email_verified_successfully, "email_verified_successfully"), Toast.LENGTH_LONG).show();
				finish();
			} else if (result.equals("no_internet")) {
				Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs after the local OTP match and posts the verified phone number to the user's profile
	 * endpoint.
	 */
	private class UpdateProfile extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(VerifyEmailActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp.getSpString(R.string.verifying_your_phone, "verifying_your_phone"));
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... phone) {
			if (!Utility.isInternetConnected(VerifyEmailActivity.this)) {
				return "no_internet";
			}

			Map<String, String> map = new HashMap<>();
			// Example: for "+919876543210" the form field userData holds
			// {"phoneVerified":true,"phone":"+919876543210"} as a JSON string.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("phoneVerified", true);
				jsonObject.put("phone", phone[0]);
				map.put("userData", jsonObject.toString());
				ServiceResponse responseBean;
				responseBean = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", map);
				if (responseBean.getStatusCode() == 200) {
					return "true";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "false";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result.equals("true")) {
				hideSoftKeyboard();
				// The local session gets the same flag and number that were sent to the server, so
				// both agree once the screen closes.
				mPrefs.updateUserInfoByKey("phoneVerified", true);
				mPrefs.updateUserInfoByKey("phone", mUserEnteredValue);
				Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.phone_verified_successfully, "phone_verified_successfully"), Toast.LENGTH_LONG).show();
				finish();
			} else if (result.equals("no_internet")) {
				Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
