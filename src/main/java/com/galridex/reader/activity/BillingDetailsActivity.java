/*
 * Runs a two-page checkout screen. The first page collects name, email, phone, org-defined profile
 * fields, GST invoice details and a state. The second page shows the payable amount and starts
 * payment. The amount starts either as the price plus setup fee of a subscription item passed in
 * the intent, or as the sum of the cart subtotals. Background tasks then lower it by a redeemed
 * promo code and by applicable credits, writing the shared amount fields as they go. The next
 * button validates input and copies it into userData and UpdatedItemsUserData. The payment button
 * then saves the profile, records a pre-transaction on the server, and opens a gateway-specific
 * activity, or goes straight to the post-payment screen when nothing is payable.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.PromoCodesEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GSTINValidator;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingDetailsActivity extends AppCompatActivity {

	private SessionUtility mPrefs;

	private RecyclerView mPromoCodeRecyclerView;

	private TextView mTotalAmountText;
	private TextView mOfferAmountText;
	private TextView mPayableAmountText;
	private TextView mInstructionLabelTextView;
	private TextView mPromoCodeMessageText;

	private EditText mApplyPromoCode;

	private ApplicationLevel mApp;
	private EditText mEmailEditText, mFirstNameEditText, mPhoneEditText, mGstinName, mGstinNumber, mGstinAddress;

	private ProgressDialog progressDialog;
	private Toolbar mToolbar;
	private BookEntity mCourse;
	/**
	 * Set to the "#.00" pattern in onCreate before the first call to setPayableAmountText. Every
	 * amount shown on screen goes through it.
	 */
	DecimalFormat numberFormat;
	/**
	 * Takes focus when the screen opens and after a coupon is applied, so that no input field
	 * holds focus at those moments.
	 */
	View dummy_view;
	/**
	 * These three fields are reset to today's date each time a date field is tapped, and they seed
	 * the date picker.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private LinearLayout mInnerContainer, mTotalAmountLayout, mOfferAmountLayout, mPromocodeLayout;
	/**
	 * The profile field key whose upload button was tapped last. onActivityResult uses it to
	 * decide which field the picked image is uploaded for.
	 */
	private String mTempKey;
	private Button mApplyPromoCodeButton;
	private String mCurrencySymbol = "";
	private LinearLayout mPhoneContainer;
	/**
	 * False for subscriptions. Otherwise it follows the org flag. It decides whether the promo
	 * section is shown and whether promo data goes into the pre-transaction.
	 */
	private boolean isPromoCodeSupported = true;
	/**
	 * The promo id returned by the redeem call. It stays empty until a coupon is accepted.
	 */
	private String mPromoCodeId = "";
	private String mPromoCode = "";
	/**
	 * The discount returned by the redeem call. It is shown in the offer row and sent as
	 * promoDiscount.
	 */
	private Double mOfferDiscount = 0.0;
	/**
	 * mAmount is the running payable amount, and credits and promo results change it in place.
	 * mTotalWoPromoAmount is the starting total before either is applied, and it is the amount
	 * sent to the promo and credits endpoints.
	 */
	private Double mAmount = 0.0, mTotalWoPromoAmount = 0.0;
	private LinearLayout mGSTLayout, mCreditsContainer;
	/**
	 * When true, the phone field is capped at 11 characters and the next button enforces the
	 * ten-digit rule.
	 */
	private boolean isTenDigitValidation = false;
	/**
	 * Set when at least one checkout field other than phone was built. Only then does the next
	 * button walk the field list to collect values.
	 */
	private boolean mCustomFieldFlag = false;
	/**
	 * Cleared when the phone is verified, or when the org marks a filled phone field as not
	 * editable. While it is cleared, the phone is not written into the profile updates.
	 */
	private boolean updatePhoneFlag = true;
	/**
	 * The whole user JSON loaded from preferences. The next button writes collected values into it
	 * and saves it back to preferences.
	 */
	private JSONObject userData;
	/**
	 * The request code for the image picker. onActivityResult does not compare against it.
	 */
	private static final int SELECT_PICTURE = 0;
	private ImageView tempImageView;
	/**
	 * Holds only the keys changed on this screen. It is sent as userData in the profile update
	 * that comes before the pre-transaction.
	 */
	private JSONObject UpdatedItemsUserData = new JSONObject();
	private CheckBox mGSTINCheckbox, mCreditsCheckBox;
	private LinearLayout mStateLayout;
	private Spinner mStatesSpinner;
	private String mGstState;
	/**
	 * The number of credits the server reports as usable, sent as creditsUsed.
	 */
	private long mCreditsApplicable = 0;
	/**
	 * The money value of those credits, subtracted from mAmount while the credits checkbox is
	 * ticked.
	 */
	private double mCreditsValue = 0;
	/**
	 * Tracks the checkbox state. The credit fields are added to the pre-transaction only while
	 * this is true and mCreditsValue is above zero.
	 */
	private boolean isCreditsUsed = false;
	private TextView mCreditsValueText, mCreditsRemarkText;
	private TextView mCreditsLabelText;
	private String mOrgCreditLabel, mCreditsRemark;
	private String mCurrencyCode;
	/**
	 * Filled by GetApplicableCredits and read directly by PromoCodesAdapter.
	 */
	private ArrayList<PromoCodesEntity> mPromoCodesList = new ArrayList<>();
	/**
	 * Maps a file-type field key to the file name the server knows. It is filled from saved user
	 * data or from a successful upload.
	 */
	private HashMap<String, String> mUserFileData = new HashMap<>();
	private ProgressBar mProgressBar;
	private ViewFlipper viewFlipper;
	private TextInputLayout mInputLayoutBillingEmail, mInputLayoutName;
    private CountryCodePicker ccp;
    /**
     * Makes sure the add-payment-info analytics event is logged only the first time the user
     * reaches the payment page.
     */
    private boolean isPaymentInfoLogged;
    /**
     * True while the flipper shows the payment page. Back and home then return to the details page
     * instead of leaving.
     */
    private boolean prevButtonFlag;
    /**
     * Set only when the org requires a country code. When null, it is left out of the requests
     * that check for it.
     */
    private String mCountryCode;
	/**
	 * True when the intent carried an ITEM extra. The screen then sells that one subscription item
	 * and ignores the cart.
	 */
	private boolean isRecurring;
	/**
	 * The country code from the picker plus the typed number, set by the next button. The payment
	 * button rebuilds it if it is still empty.
	 */
	private String mUserPhone;
	/**
	 * A fresh order id is created on every payment-button tap. It is shared by the pre-transaction
	 * and the next activity.
	 */
	private String mOrderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing_details2);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mApp = ApplicationLevel.getInstance();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(
					mApp.getSpString(R.string.checkout_confirm_detail,
							"checkout_confirm_detail"));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// The subscription mode depends only on whether this extra is present. Its value is cast
		// to BookEntity.
		if(getIntent().hasExtra("ITEM")){
		    isRecurring = true;
		    mCourse = (BookEntity)getIntent().getSerializableExtra("ITEM");
        }
		mPrefs = SessionUtility.getInstance(BillingDetailsActivity.this);
		// mGlideRequests is declared further down but must be set here, before file fields with
		// saved images load their previews.
		mGlideRequests = GlideApp.with(BillingDetailsActivity.this);
		mCurrencySymbol = mPrefs.getCurrencySymbol();
		// If preferences hold no currency symbol, the app's string resource is used.
		if (mCurrencySymbol.isEmpty()) {
			mCurrencySymbol = getString(R.string.currency_symbol);
		}
		mOrgCreditLabel = mPrefs.getOrgCreditsAlias();
		mCurrencyCode = mPrefs.getCurrencyCode();
		// The gateway name comes from a different preference source depending on the platform
		// type. The next button requires it to be non-empty.
		if (mPrefs.isCoursePlatform()) {
			paymentGateway = mPrefs.getPaymentGateway();
        } else {
			paymentGateway = mPrefs.getOrganizationInfoByString("paymentGateway");
		}

		if (isRecurring) {
			isPromoCodeSupported = false;
		}else{
			isPromoCodeSupported = mPrefs.getBooleanFromOrgByTag("promoCodeSupport");
		}

		mPhoneContainer = (LinearLayout) findViewById(R.id.phone_number_container);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
		dummy_view = (View) findViewById(R.id.dummy_view);
		mEmailEditText = (EditText) findViewById(R.id.billing_email);
		mFirstNameEditText = (EditText) findViewById(R.id.first_name);
		mApplyPromoCode = (EditText) findViewById(R.id.discount_coupon_editText);
		mApplyPromoCodeButton = (Button) findViewById(R.id.apply_discount_coupon_button);
		mTotalAmountText = (TextView) findViewById(R.id.total_amount_text);
		mOfferAmountText = (TextView) findViewById(R.id.offer_amount_text);
		mPayableAmountText = (TextView) findViewById(R.id.total_payable_amount_text);
		mPromoCodeMessageText = (TextView) findViewById(R.id.promo_code_message);
		mInstructionLabelTextView = (TextView) findViewById(R.id.instruction_label);
		mTotalAmountLayout = (LinearLayout) findViewById(R.id.total_amount_layout);
		mOfferAmountLayout = (LinearLayout) findViewById(R.id.offer_amount_layout);
		mPromocodeLayout = (LinearLayout) findViewById(R.id.promocode_layout);
		mPhoneEditText = (EditText) findViewById(R.id.phone_number);
		mGSTLayout = (LinearLayout) findViewById(R.id.gstin_layout);
		mInnerContainer = (LinearLayout) findViewById(R.id.inner_container);
		mCreditsContainer = (LinearLayout) findViewById(R.id.credits_container);
		mCreditsValueText = (TextView) findViewById(R.id.credits_amount);
		mCreditsLabelText = (TextView) findViewById(R.id.credits_label);
		mCreditsCheckBox = (CheckBox) findViewById(R.id.credits_checkbox);
		mGstinName = (EditText) findViewById(R.id.gstin_name);
		mGstinNumber = (EditText) findViewById(R.id.gstin_number);
		mGstinAddress = (EditText) findViewById(R.id.gstin_address);
		mCreditsRemarkText = (TextView) findViewById(R.id.credits_remarks);
		mStateLayout = (LinearLayout) findViewById(R.id.states_list_container);
		mStatesSpinner = (Spinner) findViewById(R.id.state_spinner);
		Button paymentButton = (Button) findViewById(R.id.payment_button);
		mGSTINCheckbox = (CheckBox) findViewById(R.id.gstin_checkbox);
		mPromoCodeRecyclerView = (RecyclerView) findViewById(R.id.promo_codes_recycler_view);
		mProgressBar = (ProgressBar) findViewById(R.id.billing_progress);
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		Button nextButton = (Button) findViewById(R.id.next_button);
		mInputLayoutBillingEmail = (TextInputLayout) findViewById(R.id.input_layout_billing_email);
		mInputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_first_name);

		TextView discountLabelText = (TextView) findViewById(R.id.offer_discount_label);
		TextView payableLabelText = (TextView) findViewById(R.id.payable_amount);
		TextView totalLabelText = (TextView) findViewById(R.id.total_amount_label);
		payableLabelText.setText(mApp.getSpString(R.string.payableamount, "payableamount"));
		totalLabelText.setText(mApp.getSpString(R.string.cartamount, "cartamount"));
		paymentButton.setText(mApp.getSpString(R.string.checkout_proceed_payment,
				"checkout_proceed_payment"));
		nextButton.setText(mApp.getSpString(R.string.next, "next"));
		mApplyPromoCode.setHint(mApp.getSpString(R.string.checkout_have_code,
				"checkout_have_code"));
		mPhoneEditText.setHint(mApp.getSpString(R.string.mobile, "mobile"));
		mFirstNameEditText.setHint(mApp.getSpString(R.string.name, "name"));
		mEmailEditText.setHint(mApp.getSpString(R.string.email, "email"));
		mApplyPromoCodeButton.setText(mApp.getSpString(R.string.apply,
				"apply"));
		mGstinName.setHint(mApp.getSpString(R.string.gstin_name, "gstin_name"));
		mGstinNumber.setHint(mApp.getSpString(R.string.gstin_number, "gstin_number"));
		mGstinAddress.setHint(mApp.getSpString(R.string.gstin_address, "gstin_address"));
		discountLabelText.setText(mApp.getSpString(R.string.offerdiscount, "offerdiscount"));
        // These watchers re-run the field checks on every edit, so an error set by the next button
        // clears once the text becomes valid.
        mFirstNameEditText.addTextChangedListener(new MyTextWatcher(mFirstNameEditText));
        mEmailEditText.addTextChangedListener(new MyTextWatcher(mEmailEditText));

		// The GST invoice block is shown only when the org enables it. Its checkbox toggles the
		// three company fields together.
		if(mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")){
			mGSTLayout.setVisibility(View.VISIBLE);
			mGSTINCheckbox.setOnClickListener( v -> {
				if (((CheckBox)v).isChecked()){
					mGstinName.setVisibility(View.VISIBLE);
					mGstinNumber.setVisibility(View.VISIBLE);
					mGstinAddress.setVisibility(View.VISIBLE);
				}else{
					mGstinName.setVisibility(View.GONE);
					mGstinNumber.setVisibility(View.GONE);
					mGstinAddress.setVisibility(View.GONE);
				}
			});
		}else{
			mGSTLayout.setVisibility(View.GONE);
		}

		boolean invalidPackageFlag = false;
		// Prices are strings parsed with the default-locale NumberFormat, which reads a leading
		// number. For example, "499" parses to 499.0, while a string that starts with a
		// non-numeric character throws ParseException.
		NumberFormat currencyParser = NumberFormat.getInstance();
		if (isRecurring) {
            try {
				// A free trial skips the price and charges only the setup fee. For example, a
				// price of 499 with a setup fee of 100 gives 100 during a trial and 599 otherwise.
				if(!mCourse.isFreeTrial()) {
					Number n = currencyParser.parse(mCourse.getPrice());
					mAmount += n.doubleValue();
				}
                if(mCourse.getSetupFee() != null){
					Number n = currencyParser.parse(mCourse.getSetupFee());
					mAmount += n.doubleValue();
				}
				mTotalWoPromoAmount = mAmount;
            } catch (ParseException e) {
                invalidPackageFlag = true;
                e.printStackTrace();
            }
        }else{
			mCart = ShoppingCartFragment.getInstance();
			if (mCart.getCartItems().size() > 0) {
				// A subtotal that fails to parse is only logged and adds nothing. The cart total
				// is the sum of the subtotals that do parse.
				for (ShoppingCartOrderEntity item : mCart.getCartItems()) {
					try {
						Number n = currencyParser.parse(item.getSubTotal());
						mAmount += n.doubleValue();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				mTotalWoPromoAmount = mAmount;
			} else {
				invalidPackageFlag = true;
			}
		}
		// finish() only schedules the close, so the rest of onCreate still runs after this toast.
		if (invalidPackageFlag) {
			Toast.makeText(BillingDetailsActivity.this,
					mApp.getSpString(R.string.somethingwentwrong,
							"somethingwentwrong"), Toast.LENGTH_LONG).show();
			finish();

		}
		if (isPromoCodeSupported) {
			mPromocodeLayout.setVisibility(View.VISIBLE);
        } else {
			mPromocodeLayout.setVisibility(View.GONE);
		}
		// The total and offer rows stay hidden until the subscription setup, a coupon or credits
		// reveal them.
		mOfferAmountLayout.setVisibility(View.GONE);
		mTotalAmountLayout.setVisibility(View.GONE);
		// If the org has no support address configured, a fixed help address is used, and it is
		// shown in the courses instruction text and the recurring-gateway alert.
		helpEmailId = mPrefs.getOrganizationInfoByString("supportEmailBCC");
		if(helpEmailId.isEmpty()) {
			helpEmailId = "care@helpdesk.example";
		}
		if(mPrefs.isCoursePlatform()){
			mInstructionLabelTextView.setText(mApp.getSpString(
					R.string.succesful_purchase_remark_courses, "succesful_purchase_remark_courses", helpEmailId));

		}else{
			mInstructionLabelTextView
					.setText(mApp.getSpString(
							R.string.succesful_purchase_remark,
							"succesful_purchase_remark"));
		}
		// "#.00" always prints two decimals and drops a leading zero. For example, 1234.5 prints
		// as "1234.50" and 0.5 prints as ".50".
		numberFormat = new DecimalFormat("#.00");
		setPayableAmountText();
		// Moves focus to the dummy view so the email, name or phone field does not start focused.
		dummy_view.requestFocus();
		mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());
		// The email comes from the session and cannot be edited here.
		mEmailEditText.setFocusable(false);
		ccp.registerPhoneNumberTextView(mPhoneEditText);
		ccp.setDefaultCountryUsingNameCodeAndApply(Utility.getDefaultCountryNameCode(this));

		// The saved phone may include the dial prefix. For example, "+919876543210" with "+91"
		// selected fills the field with "9876543210". Any other form is shown unchanged.
		String countryCode = ccp.getSelectedCountryCodeWithPlus();
		String savedPhoneNumber = mPrefs.getUserInfoByStringKey("phone");
		if(savedPhoneNumber.startsWith(countryCode)){
			mPhoneEditText.setText(savedPhoneNumber.replace(countryCode,""));
		}else{
			mPhoneEditText.setText(savedPhoneNumber);
		}
        // Ten-digit phone rules are switched on only when the build's package-name resource
        // contains one specific marker.
        String packageName = getResources().getString(R.string.packageName);
        if(packageName.contains("sampleacademy")){
            isTenDigitValidation = true;
        }
        if(isTenDigitValidation){
            setEditTextMaxLength();
        }
        // A verified phone is locked, both in the field and in the country picker.
        if(mPrefs.getBooleanFromUserJson("phoneVerified")){
            mPhoneEditText.setEnabled(false);
            ccp.setClickable(false);
            updatePhoneFlag = false;
        }
		mFirstNameEditText.setText(mPrefs.getUserInfoByStringKey("fname"));
		TextView checkoutMessageText = (TextView) findViewById(R.id.checkout_message);
		String checkoutMessage = mPrefs.getOrganizationInfoByString("msgOnCheckout");
		if(!checkoutMessage.isEmpty()) {
			checkoutMessageText.setText(checkoutMessage);
		}

		// A JSONException anywhere in this block is only logged, and it stops the rest of the
		// dynamic field building and the state setup.
		try {
			userData = new JSONObject(mPrefs.getUser());
			JSONObject orgData = mPrefs.getOrgResponseJson();
			// For the gateway matched here, checkout also needs address, city, post code and
			// country fields. So four field definitions are added unless the org list already has
			// a "country" key.
			boolean isSslCommerzSupported = paymentGateway.equalsIgnoreCase("SslCommerz");

			if (isSslCommerzSupported){
				JSONObject address = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Address\",\"key\":\"address\",\"type\":\"text\"}");
				JSONObject city = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"City\",\"key\":\"city\",\"type\":\"text\"}");
				JSONObject postCode = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Post Code\",\"key\":\"zipCode\",\"type\":\"text\"}");
				JSONObject country = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Country\",\"key\":\"country\",\"type\":\"list\"}");
				if (orgData.has("userProfileFields")){
					JSONArray orgUserProfileFields = orgData.getJSONArray("userProfileFields");
					boolean updateOrgProfiles = true;
					for (int j = 0; j < orgUserProfileFields.length(); j++) {
						Object key = orgUserProfileFields.getJSONObject(j).get("key");
						if(key.equals("country")){
							updateOrgProfiles = false;
							break;
						}
					}
					if (updateOrgProfiles) {
						orgUserProfileFields.put(address);
						orgUserProfileFields.put(city);
						orgUserProfileFields.put(postCode);
						orgUserProfileFields.put(country);
					}
				}else{
					JSONArray orgUserProfileFields = new JSONArray();
					orgUserProfileFields.put(address);
					orgUserProfileFields.put(city);
					orgUserProfileFields.put(postCode);
					orgUserProfileFields.put(country);
					orgData.put("userProfileFields", orgUserProfileFields);
				}
			}

			if (orgData.has("userProfileFields")) {

				LayoutInflater inflater = (LayoutInflater) BillingDetailsActivity.this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

				JSONArray profileFields = orgData.getJSONArray("userProfileFields");

				// These layout params, with a width from a resource and a height of 40, are shared
				// by every dynamic spinner and plain text field.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						Utility.pixelsToDip(BillingDetailsActivity.this, getResources().getInteger(R.integer.login_screen_editbox_width)),
						Utility.pixelsToDip(BillingDetailsActivity.this, 40));
				params.setMargins(0, 25, 0, 0);

				// Only fields with isPartOfCheckout produce views. Each view is tagged with its
				// field key so the next button can find it with findViewWithTag.
				for (byte i = 0; i < profileFields.length(); i++) {

					JSONObject field = profileFields.getJSONObject(i);

					if (field.optBoolean("isPartOfCheckout", false)) {

						String key = field.getString("key");

						boolean isEditable = field.optBoolean("isEditable",
								true);

						// The phone field gets no dynamic view. It can only lock the fixed phone
						// input when it is marked non-editable and a number is already filled in.
						if (key.equalsIgnoreCase("phone")) {
							if (!isEditable && !mPhoneEditText.getText().toString().isEmpty()) {
                                mPhoneEditText.setEnabled(false);
                                ccp.setClickable(false);
                                updatePhoneFlag = false;
                            }
						} else {
							mCustomFieldFlag = true;
                            if (field.has("type")
                                    && field.getString("type").equalsIgnoreCase(
                                        "list")) {

                                LinearLayout linearLayout = (LinearLayout) inflater.inflate (R.layout.dynamic_spinner, null);


								linearLayout.setLayoutParams(params);

								Spinner dynamicSpinner = (Spinner) linearLayout.findViewById(R.id.list_spinner);
								dynamicSpinner.setTag(key);

								// The display name passed here is what the next button treats as
								// the unselected placeholder when it reads this spinner.
								if(field.has("listValues")){
									JSONArray listValues = field.getJSONArray("listValues");
									List<String> spinnerData = Utility.getSpinnerData(field.getString("displayName"),listValues);

									ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
											this, android.R.layout.simple_spinner_item,
											spinnerData);

									dataAdapter
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									dynamicSpinner.setAdapter(dataAdapter);
									if (userData.has(key)) {
										String selectedItem = userData.getString(key);

                                        int index = Utility.geIndexOfItemInList(selectedItem, spinnerData);

										dynamicSpinner.setSelection(index);
										// Editability is applied only when the user already has a
										// value, so an empty field always stays editable.
										dynamicSpinner.setEnabled(isEditable);
									}

								}else {
									ArrayAdapter<String> countriesAdapter = new ArrayAdapter<String>(
											this,
											android.R.layout.simple_spinner_item,
											getResources().getStringArray(R.array.countries));
									countriesAdapter
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									dynamicSpinner.setAdapter(countriesAdapter);
									if (userData.has(key)) {
										String userCountry = userData.getString(key);

										int countryIndex = Utility.geIndexOfItemInList(userCountry, getResources().getStringArray(R.array.countries));
										dynamicSpinner.setSelection(countryIndex);
										dynamicSpinner.setEnabled(isEditable);
									}
								}
                                mInnerContainer.addView(linearLayout);

                            }else if(field.has("type") && field.getString("type").equalsIgnoreCase("radio")){

								LinearLayout rbLayout = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container,null);
								LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
										Utility.pixelsToDip(BillingDetailsActivity.this,
												getResources().getInteger(R.integer.login_screen_editbox_width)),
										ViewGroup.LayoutParams.WRAP_CONTENT);
								ll.setMargins(0, 25, 0, 20);

								rbLayout.setLayoutParams(ll);
								TextView radioButtonText = (TextView) rbLayout.findViewById(R.id.radio_button_label);
								radioButtonText.setText(field.getString("displayName"));

								RadioGroup radioGroup = (RadioGroup) rbLayout.findViewById(R.id.radio_group);
								radioGroup.setTag(key);
								boolean containKey = userData.has(key);

								// A radio field must have listValues; without them getJSONArray
								// throws and building stops. Each button gets a generated id so
								// getCheckedRadioButtonId can find it later.
								JSONArray listValues = field.getJSONArray("listValues");
								for (byte lvi = 0; lvi < listValues.length(); lvi++) {
									RadioButton radioButton = new RadioButton(BillingDetailsActivity.this);
									radioButton.setId(View.generateViewId());
									radioButton.setText(listValues.getString(lvi));
									if (containKey){
										if (listValues.getString(lvi).equalsIgnoreCase(userData.getString(key))) {
											radioButton.setChecked(true);
										}
									}
									if (containKey) {
										radioButton.setEnabled(isEditable);
									}
									radioGroup.addView(radioButton);
								}

								if (containKey) {
									radioGroup.setEnabled(isEditable);
								}

								mInnerContainer.addView(rbLayout);

                            } else if(field.has("type") && field.getString("type").equalsIgnoreCase("file")){
								// A saved file that is not editable gets no view at all. The next
								// button then finds no view for its key and leaves the stored
								// value alone.
								boolean containKey = userData.has(key);
								if (containKey && !isEditable) {
									continue;
								}
								LinearLayout layout = (LinearLayout) inflater.inflate (R.layout.dynamic_file_upload_container, null);
								LinearLayout.LayoutParams layoutLayoutParams = new LinearLayout.LayoutParams(
										Utility.pixelsToDip(BillingDetailsActivity.this, getResources().getInteger(R.integer.login_screen_editbox_width)),
										ViewGroup.LayoutParams.WRAP_CONTENT);
								layoutLayoutParams.setMargins(0, 25, 0, 20);
								layout.setLayoutParams(layoutLayoutParams);

								ImageView imageView = (ImageView) layout.findViewById(R.id.img_file);
								EditText editText = (EditText) layout.findViewById(R.id.upload_button_label);
								Button uploadButton = (Button) layout.findViewById(R.id.dynamic_upload_button);
								editText.setHint(field.getString("displayName"));
								editText.setTag(key);
								if (containKey) {
									String fLink = userData.getString(key);
									// The saved server file name is kept so the next button can
									// submit it even though the label field stays empty until a
									// new upload.
									mUserFileData.put(key, fLink);

									String userFileLink = ApiClient.BASE_URL + "profile/images/";
									// The preview URL is the profile images path plus the stored
									// name plus session parameters. They are joined with "&" when
									// the name already has a "?v=" query and with "?" otherwise.
									if (fLink.contains("?v=")) {
										fLink += "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
									} else {
										fLink += "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
									}
									userFileLink = userFileLink + fLink;
									mGlideRequests
											.load(userFileLink)
											.transition(DrawableTransitionOptions.withCrossFade())
											.override(Target.SIZE_ORIGINAL)
											.into(imageView);

									imageView.setVisibility(View.VISIBLE);
								} else {
									imageView.setVisibility(View.GONE);
								}

								// The lambda captures this field's key and preview so the picked
								// image is uploaded for, and shown on, the right field.
								uploadButton.setOnClickListener(v -> selectFile(key, imageView));
								mInnerContainer.addView(layout);
							} else {
								EditText editText = (EditText) inflater
										.inflate(R.layout.dynamic_edit_text,
												null);
								editText.setLayoutParams(params);
								editText.setTag(key);
								// Only the "number" type gets a numeric keyboard. Date and unknown
								// types use text input.
								if (field.optString("type")
										.equalsIgnoreCase("number")) {
									editText.setInputType(InputType.TYPE_CLASS_NUMBER);
								} else {
									editText.setInputType(InputType.TYPE_CLASS_TEXT);
								}

								// A saved non-empty value is shown as text. Otherwise the display
								// name becomes the hint.
								if (userData.has(key) && !userData.getString(key).isEmpty()) {
									editText.setText(userData.getString(key));
								} else {
									editText.setHint(field.getString("displayName"));
								}
								if (field.optString("type")
										.equalsIgnoreCase("date")) {
									// Date fields cannot take focus, so a tap runs the click
									// listener and opens a picker instead of the keyboard.
									editText.setFocusable(false);



									editText.setOnClickListener(v -> {
										final Calendar c = Calendar.getInstance();
										mYear = c.get(Calendar.YEAR);
										mMonth = c.get(Calendar.MONTH);
										mDay = c.get(Calendar.DAY_OF_MONTH);

										// Launch Date Picker Dialog
										DatePickerDialog datePickerDialog = new DatePickerDialog(
												BillingDetailsActivity.this,
												(view, year, monthOfYear, dayOfMonth) -> {

                                                    // The month from the picker is zero-based and is
                                                    // padded to two digits, as is the day. For example,
                                                    // month 8 and day 7 give "-09-07" after the year.
                                                    String userDOB = year + "-"+ ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : "" + (monthOfYear + 1))+ "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth);

                                                    editText.setText(userDOB);
                                                }, mYear, mMonth, mDay);

										datePickerDialog.show();
									});
								}

								// Only a field that already holds text is locked when it is not
								// editable.
								if(!editText.getText().toString().isEmpty()){
									editText.setEnabled(isEditable);
								}
								mInnerContainer.addView(editText);
							}
						}
					}
				}
			}

			// The state picker is used only for the INR currency code. A saved gstState is
			// preselected through getStateIndex.
			if(mCurrencyCode.equals("INR")){
				mStateLayout.setVisibility(View.VISIBLE);
				if(userData.has("gstState")){
					int stateIndex = getStateIndex(userData.getString("gstState"));
					mStatesSpinner.setSelection(stateIndex);
				}
			}else{
				mStateLayout.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(mPrefs.isCountryCodeRequired()){
			mCountryCode = mPrefs.getCountryCode();
		}

		// For subscriptions, the total row shows the per-subscription price. A positive setup fee
		// reuses the offer row under a setup-fee label. Credits are never used.
		if (isRecurring) {
			isCreditsUsed = false;
			totalLabelText.setText(mApp.getSpString(R.string.each_subscription, "each_subscription"));
			try {
				Number n = currencyParser.parse(mCourse.getPrice());
				mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(n.doubleValue()));
				double setUpFee = mCourse.getSetupFee() == null ? 0 : currencyParser.parse(mCourse.getSetupFee()).doubleValue();
				if (setUpFee > 0) {
					discountLabelText.setText(mApp.getSpString(R.string.set_up_fee_label, "set_up_fee_label"));
					mOfferAmountText.setText(mCurrencySymbol + numberFormat.format(setUpFee));
					mOfferAmountLayout.setVisibility(View.VISIBLE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// For a free trial, the credits row is reused to show the number of trial days, with
			// its checkbox hidden.
			if (mCourse.isFreeTrial()) {
				mCreditsLabelText.setText(mApp.getSpString(R.string.trial_days, "trial_days"));
				mCreditsValueText.setText(String.valueOf(mCourse.getTrialDays()));
				mCreditsCheckBox.setVisibility(View.GONE);
				mCreditsContainer.setVisibility(View.VISIBLE);
			}
			mTotalAmountLayout.setVisibility(View.VISIBLE);

        } else{
            // The cart path fetches promo codes and credits in the background. The payable amount
            // shown here is updated when they arrive.
            getApplicableCredits();
		}

		// Ticking subtracts mCreditsValue from mAmount and unticking adds it back. For example,
		// 400 with 50 in credits shows 350, then 400 again.
		mCreditsCheckBox.setOnClickListener( v -> {
			if (((CheckBox)v).isChecked()){
				mAmount -= mCreditsValue;
				isCreditsUsed = true;
			}else{
				mAmount += mCreditsValue;
				isCreditsUsed = false;
			}
			setPayableAmountText();
		});

		mApplyPromoCodeButton.setOnClickListener(v -> {
			// All spaces are removed, so "SAVE 10" is sent as "SAVE10". An empty result only shows
			// a prompt.
			mPromoCode = mApplyPromoCode.getText().toString().replaceAll(" ", "");
			if (mPromoCode.length() > 0) {
				if (Utility.isInternetConnected(BillingDetailsActivity.this)) {
					// Hide the keyboard if a view has focus
					View view = this.getCurrentFocus();
					if (view != null) {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(
								view.getWindowToken(),
								0);
					}
					applyCoupon();
				} else {
					Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						BillingDetailsActivity.this,
						mApp.getSpString(R.string.enter_coupon_code,
								"enter_coupon_code"), Toast.LENGTH_LONG)
						.show();
			}
		});

		// The checks run in this order: gateway present, recurring gateway allowed, name,
		// gateway-specific name rule, ten-digit phone, email format, then phone not empty. The
		// first failure returns and keeps the user on the details page.
		nextButton.setOnClickListener(view -> {
			if (paymentGateway != null && !paymentGateway.isEmpty()) {
				// A subscription can be paid only through the single gateway named here; any other
				// gateway shows an alert that includes the help address.
				if (isRecurring && !paymentGateway.equalsIgnoreCase("razorpay")) {
					Utility.alertdialog(BillingDetailsActivity.this, mApp
							.getSpString(R.string.error, "error"), mApp
							.getSpString(R.string.recurring_pg_missing,
									"recurring_pg_missing", helpEmailId));
					return;
				}
				// An empty name only moves focus here. The name watcher shows the error message
				// once the text changes.
				if (mFirstNameEditText.getText().toString().isEmpty()) {
					requestFocus(mFirstNameEditText);
					return;
				}

				// This gateway needs at least two words in the name, so the trimmed name must
				// contain a space.
				if (paymentGateway.equalsIgnoreCase("fedapay")) {
					if(!mFirstNameEditText.getText().toString().trim().contains(" ")){
						mInputLayoutName.setError(mApp.getSpString(R.string.feda_pay_name_alert, "feda_pay_name_alert"));
						requestFocus(mFirstNameEditText);
						return;
					}
				}
				String emailId = mEmailEditText.getText().toString();
				String phoneNumber = mPhoneEditText.getText().toString();
				// True means the number is invalid: with the +91 prefix it must be 13 characters,
				// without it exactly 10, not counting spaces that the formatting watcher inserts.
				boolean validPhoneNumberFlag = isTenDigitValidation && ((phoneNumber.startsWith("+91") && (phoneNumber.replaceAll(" ", "").length() != 13)) ||
						(!phoneNumber.startsWith("+91") && phoneNumber.replaceAll(" ", "").length() != 10));
				if (validPhoneNumberFlag) {
					Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert"),
									Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (!Utility.isValidEmail(emailId)) {
					mInputLayoutBillingEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
					requestFocus(mEmailEditText);
					return;
				}

				if (phoneNumber.isEmpty()) {
					Toast.makeText(BillingDetailsActivity.this,
									mApp.getSpString( R.string.valid_phone_number_alert, "valid_phone_number_alert"),
									Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// The phone is stored exactly as typed, including any spaces from the formatting
				// watcher, with the selected dial code in front.
				mUserPhone = ccp.getSelectedCountryCodeWithPlus() + phoneNumber;
				try {
                    if (updatePhoneFlag) {
                        userData.put("phone",mUserPhone);
                        UpdatedItemsUserData.put("phone",mUserPhone);
                    }
					userData.put("fname", mFirstNameEditText.getText().toString());
					UpdatedItemsUserData.put("fname", mFirstNameEditText.getText().toString());

					// Walks the org field list again and reads each checkout view by its key tag.
					// Empty required fields are gathered into one comma-separated message instead
					// of failing one at a time.
					if (mCustomFieldFlag) {
						JSONObject orgData = mPrefs.getOrgResponseJson();
						JSONArray profileFields = orgData.getJSONArray("userProfileFields");

						String requiredFields = "";

						for (byte i = 0; i < profileFields.length(); i++) {

							JSONObject field = profileFields.getJSONObject(i);

							String key = field.getString("key");

							boolean isRequired = field.optBoolean("isRequired",false);
							if (field.optBoolean("isPartOfCheckout", false) && !key.equalsIgnoreCase("phone")) {

								View v = mInnerContainer
										.findViewWithTag(key);

								if (v instanceof EditText) {

									// A file field counts as filled if its label has text or a
									// server name is known. The value sent is the server name from
									// mUserFileData, and JSONObject.put with a null value removes
									// the key.
									if (field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
										if (((EditText) v).getText().length() > 0 ||
												mUserFileData.containsKey(key)) {
											userData.put(key, mUserFileData.get(key));
											UpdatedItemsUserData.put(key, mUserFileData.get(key));
										} else if(isRequired){
											requiredFields += ", "+field.getString("displayName");
										}
									} else {
										EditText fieldEditText = (EditText) v;

										if(fieldEditText.getText().length() > 0) {
											userData.put(key, fieldEditText.getText());
											UpdatedItemsUserData.put(key, fieldEditText.getText());
										} else if(isRequired){
											requiredFields += ", "+field.getString("displayName");
										}
									}
								} else if (v instanceof Spinner) {

									Spinner spinner = (Spinner) v;

									// A required spinner left on its display-name placeholder is
									// reported as missing; a non-required one sends no value.
									if(spinner.getSelectedItem().toString().equalsIgnoreCase(field.getString("displayName"))){
										if(isRequired) {
											requiredFields += ", "+field.getString("displayName");
										}
									} else {
										userData.put(key, spinner.getSelectedItem().toString());
										UpdatedItemsUserData.put(key, spinner.getSelectedItem().toString());
									}
								}else if(v instanceof RadioGroup){

									RadioGroup radioGroup = (RadioGroup) v;
									RadioButton radioButton = (RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());

									if(radioButton != null) {
										userData.put(key, radioButton.getText().toString());
										UpdatedItemsUserData.put(key,radioButton.getText().toString());
									} else if(isRequired){
										requiredFields += ", "+field.getString("displayName");
									}
								}
							}
						}

						// The list starts with a separator, which substring(1) drops. For example,
						// ", City, Country" becomes " City, Country".
						if(requiredFields.length() != 0) {
                            requiredFields = mApp.getSpString(R.string.please_enter_post_parameter, "please_enter_post_parameter",requiredFields.substring(1));
							Utility.alertdialog(BillingDetailsActivity.this, mApp
									.getSpString(R.string.error, "error"), requiredFields);
							return;
						}
					}

					if(mCurrencyCode.equals("INR")){

						// The state picker must not be left on its "*Select State" entry. The
						// chosen name is kept in mGstState for placeOfSupply.
						if (mStatesSpinner.getSelectedItem().toString().equalsIgnoreCase("*Select State")){
							Utility.alertdialog(BillingDetailsActivity.this, mApp
									.getSpString(R.string.error, "error"), mApp.getSpString(R.string.valid_state_alert,
									"valid_state_alert"));
							return;
						}
						mGstState = mStatesSpinner.getSelectedItem().toString();
						userData.put("gstState", mGstState);
						UpdatedItemsUserData.put("gstState", mGstState);
					}
					// The collected values are saved to preferences before the GST checks below,
					// so they stay saved even if a GST check then stops the flow.
					mPrefs.saveUserInPrefs(userData.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// With the GST box ticked, the number, company name and address must be non-empty,
				// and the number must then pass GSTINValidator. Each failure shows a toast and
				// returns.
				if(mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")){
					if(mGSTINCheckbox.isChecked()){
						if(mGstinNumber.getText().toString().isEmpty()){
							Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_gstin_alert,
									"valid_gstin_alert"), Toast.LENGTH_SHORT).show();
							return;
						}

						if(mGstinName.getText().toString().isEmpty()){
							Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_company_name_alert,
									"valid_company_name_alert"), Toast.LENGTH_SHORT).show();
							return;
						}

						if(mGstinAddress.getText().toString().isEmpty()){
							Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_company_address_alert,
									"valid_company_address_alert"), Toast.LENGTH_SHORT).show();
							return;
						}

						if(!GSTINValidator.validGSTIN(mGstinNumber.getText().toString())){
							Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_gstin_alert,
									"valid_gstin_alert"), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				if(getSupportActionBar() != null){
					getSupportActionBar().setTitle(mApp.getSpString(R.string.makepayment,"makepayment"));}
                // Setting this flag makes back and home flip to the previous page instead of
                // closing the screen.
                prevButtonFlag = true;
                viewFlipper.setInAnimation(BillingDetailsActivity.this, R.anim.slide_in_right);
				viewFlipper.setOutAnimation(BillingDetailsActivity.this, R.anim.slide_out_left);
				viewFlipper.showNext();
                if(!isPaymentInfoLogged){
                    isPaymentInfoLogged = true;
                	logAddedPaymentInfoEvent();
				}

			} else {
				Utility.alertdialog(BillingDetailsActivity.this, mApp
						.getSpString(R.string.error, "error"), mApp
						.getSpString(R.string.pgmissing, "pgmissing"));
			}
		});

		// Each tap creates a new order id and starts the server save. Starting payment waits for
		// that save to succeed.
		paymentButton.setOnClickListener(view -> {
			mOrderId = Utility.createOrderID();
			if(mUserPhone == null || mUserPhone.isEmpty()) {
                mUserPhone = ccp.getSelectedCountryCodeWithPlus() + mPhoneEditText.getText();
            }
			new SavePreTransactionDetailOnServer().execute();
		});

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Billing Detail Screen");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
	}

    /**
     * Limits the phone field to 10 digits and the space that the formatting watcher inserts, for
     * builds that need ten-digit numbers.
     */
    public void setEditTextMaxLength() {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(11);
        mPhoneEditText.setFilters(FilterArray);
    }

    @Override
    public void onBackPressed() {
        // On the payment page, back flips to the details page. Otherwise, if this is the last
        // activity in the task, home opens on the default tab before the normal back handling.
        if (prevButtonFlag) {
            prevButtonFlag = false;
			if(getSupportActionBar() != null)
            	getSupportActionBar().setTitle(mApp.getSpString(
                R.string.checkout_confirm_detail, "checkout_confirm_detail"));
			viewFlipper.setInAnimation(BillingDetailsActivity.this, android.R.anim.slide_in_left);
			viewFlipper.setOutAnimation(BillingDetailsActivity.this, android.R.anim.slide_out_right);
            viewFlipper.showPrevious();
        } else {
            if (Utility.isLastActivityInStack(BillingDetailsActivity.this)) {
                Intent intent = new Intent(BillingDetailsActivity.this, HomeScreenActivity.class);
                String tab = Utility.getDefaultLandingTab(BillingDetailsActivity.this);
                intent.putExtra("GO_TO_TAB", tab);
                startActivity(intent);
            }
            super.onBackPressed();
        }
    }

	/**
	 * Remembers which field asked for a file before launching anything, so the result can be tied
	 * to that field.
	 */
	private void selectFile(String key, ImageView imageView) {
		mTempKey = key;
		tempImageView = imageView;

		if (Build.VERSION.SDK_INT >= 23) {
			String[] PERMISSIONS = {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.READ_PHONE_STATE
			};

			// When the permissions are missing, this method only asks for them and does not open
			// the picker.
			if (!Utility.hasPermissions(this, PERMISSIONS)) {
				ActivityCompat.requestPermissions(this, PERMISSIONS, 1 );
			} else {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(Intent.createChooser(intent, mApp.getSpString(R.string.select_image, "select_image")), SELECT_PICTURE);
			}

		} else {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			startActivityForResult(Intent.createChooser(intent, mApp.getSpString(R.string.select_image, "select_image")), SELECT_PICTURE);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {

			byte[] imageArr = null;
			Bitmap bitmap = null;
			String selectedImagePath, mimeType;
			if (data.getData() != null) {
				Uri fileUri = data.getData();
				String[] proj = {MediaStore.Images.Media.DATA};
				Cursor cursor = this.getContentResolver().query(fileUri, proj, null, null, null);
				String filePath;

				if (cursor != null) {
					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// filePath stays null when the column is missing or the cursor is empty. No
					// bitmap is made then, and the unsupported-file toast appears.
					filePath = null;
					if (column_index >= 0 && cursor.moveToFirst())
						filePath = cursor.getString(column_index); // path will be returned
					cursor.close();
				}else{
					filePath = "";
				}

				selectedImagePath = "";
				if (filePath != null && filePath.length() > 0) {
					// Only the last path segment is used as the upload name. For example,
					// ".../Pictures/pic.jpg" gives "pic.jpg".
					selectedImagePath = filePath.substring(filePath.lastIndexOf("/") + 1);

					// First decode with inJustDecodeBounds=true to check dimensions
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the image size, without loading pixels, so the
					// sample size can be worked out before the real decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, options);

					// Calculate inSampleSize
					options.inSampleSize = Utility.calculateInSampleSize(
							options, 120, 120);
					options.inJustDecodeBounds = false;
					// Cap the sample size at 8
					options.inSampleSize = options.inSampleSize > 8 ? 8 : options.inSampleSize;
					bitmap = BitmapFactory.decodeFile(filePath, options);
				}

				mimeType = this.getContentResolver().getType(data.getData());

				// The upload runs only when decoding worked, a file name was found and a field key
				// is remembered.
				if (bitmap != null && !selectedImagePath.isEmpty() && mTempKey != null && mTempKey.length() > 0) {
					imageArr = Utility.compressBitmap(bitmap, 100);
					uploadPhoto(mTempKey, selectedImagePath, mimeType, imageArr);
				}
			}

			// This also runs when the result carries no URI, since bitmap stays null then.
			if (bitmap == null) {
				Toast.makeText(BillingDetailsActivity.this, mApp.getSpString
				(R.string.unsupported_file_alert, "unsupported_file_alert"), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void uploadPhoto(final String key, final String fileName,
							final String mimetype, final byte[] bitmap) {

		// Posts the image bytes as multipart to the field's upload endpoint. The task returns
		// "true" only on a 200 response whose JSON has a fileName.
		new AsyncTask<Void, Void, String>() {

			String fName = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// progressDialog is shared with the coupon and pre-transaction tasks. It is
				// created only when null and set back to null when a task finishes, so each task's
				// message applies.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(BillingDetailsActivity.this);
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
			protected String doInBackground(Void... voids) {
				String status = "false";

				try {
					Map<String, String> getParams = new HashMap<>();

					String uri = "/users/" + key + "/uploadField";
					ServiceResponse svcRes = ApiClient.doPostRequestWithMultiPart(
							uri, getParams, bitmap, fileName, mimetype);

					if (svcRes.getStatusCode() == 200) {
						JSONObject responseObject = new JSONObject(svcRes.getResponse());
						fName = responseObject.getString("fileName");

						status = "true";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return status;
			}

			@Override
			protected void onPostExecute(String res) {
				super.onPostExecute(res);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (!res.equalsIgnoreCase("true")) {
					Toast.makeText(
							BillingDetailsActivity.this,
							mApp.getSpString(R.string.somethingwentwrong,
									"somethingwentwrong"), Toast.LENGTH_LONG)
							.show();
				} else {

					// The server name goes into mUserFileData for submission, while the label
					// field shows the local file name the user picked.
					mUserFileData.put(key, fName);

					EditText editText = (EditText) mInnerContainer.findViewWithTag(key);
					editText.setText(fileName);

					// Without a remembered preview view, the upload is recorded but no preview is
					// loaded.
					if (tempImageView == null) {
						return;
					}

					String userFileLink = ApiClient.BASE_URL + "profile/images/";

					if (fName.contains("?v=")) {
						fName += "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
					} else {
						fName += "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
					}
					userFileLink = userFileLink + fName;

					mGlideRequests
							.load(userFileLink)
							.transition(DrawableTransitionOptions.withCrossFade())
							.override(Target.SIZE_ORIGINAL)
							.into(tempImageView);

					tempImageView.setVisibility(View.VISIBLE);
				}
			}

		}.execute(null, null, null);
	}

	/**
	 * Zero or a negative amount, for example when credits exceed the total, is shown as the symbol
	 * followed by "0" instead of a negative value.
	 */
	private void setPayableAmountText() {
        if (mAmount > 0) {
            mPayableAmountText.setText(mCurrencySymbol
                    + numberFormat.format(mAmount));
        } else {
            mPayableAmountText.setText(mCurrencySymbol + "0");
        }
    }

	private GlideRequests mGlideRequests;
    private String paymentGateway;
    private String helpEmailId;

    /**
     * Finds a state by name, ignoring case, in the state_list resource. An unknown name gives
     * index 0, the first entry.
     */
    private int getStateIndex(String selectedState){
		String[] states = getResources().getStringArray(R.array.state_list);
		for(byte s = 0; s < states.length; s++){
			if(states[s].equalsIgnoreCase(selectedState)){
				return s;
			}
		}
		return 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed but the reference is kept. The next task sees it is not showing
		// and shows it again.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		progressDialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true without inflating anything, so the toolbar shows no menu items, only the home
	 * button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private ShoppingCartFragment mCart;

    /**
     * Logs the add-to-wishlist analytics event once with the cart item ids and mAmount.
     * fb_currency comes from mCountryCode, which is null unless the org requires a country code.
     */
    public void logAddedPaymentInfoEvent(){
        JSONArray itemsIds = new JSONArray();
        for(ShoppingCartOrderEntity item: ShoppingCartFragment.getInstance().getCartItems()) {
            itemsIds.put(item.getItemId());
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(this);

        Bundle params = new Bundle();
        params.putString("fb_content_id", itemsIds.toString());
        params.putString("fb_content_type", "Product");
        params.putString("fb_currency", mCountryCode);

        logger.logEvent("fb_mobile_add_to_wishlist",
                mAmount,
                params);
    }

    /**
     * Builds the order's item list and transaction JSON, posts the profile update, and then, only
     * if that returns 200, posts the pre-transaction. The result is "true", "conflict" for a 409,
     * or "false" for anything else.
     */
    private class SavePreTransactionDetailOnServer extends
			AsyncTask<Void, Void, String> {
	    private String productInfo;
        JSONArray itemsIds = new JSONArray();
        int mNumberOfItems = 0;
		/**
		 * Starts with a status code that is not 200, so a request that throws before assigning a
		 * response leads to "false".
		 */
		ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(BillingDetailsActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp
						.getSpString(R.string.initiating_payment,
								"initiating_payment"));

			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... voids) {

			String status = "false";
			JSONObject transactionObject = new JSONObject();
			Map<String, String> getParams = new HashMap<>();
            JSONArray itemsData = null;

			try {
			    if (isRecurring) {
			        mNumberOfItems = 1;
			        itemsData = new JSONArray();
			        // A package subscription is sent with its course list, fetched first. A
			        // response body holding either of the two session-error strings counts as a
			        // failure.
			        if (mCourse.getCourseType().contains("package")) {
                        String uri = "/packages/" + mCourse.getBookId()+"/courses";
                        response = ApiClient
                                .doGetRequest(uri, getParams);
                        if(response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().equals("Auth token do not match")) {
                            JSONArray courses = new JSONObject(response.getResponse()).getJSONArray("data");
                            JSONObject item = new JSONObject(mCourse.getBookJsonObject());
                            item.put("courses",courses);
                            itemsData.put(item);
                            itemsIds.put(mCourse.getBookId());
                        } else {
                            return status;
                        }
                    }else {
                        itemsData.put(new JSONObject(mCourse.getBookJsonObject()));
                        itemsIds.put(mCourse.getBookId());
                    }
                }else {
                    itemsData = new JSONArray();
                    // Any cart item without item JSON, and any failed package lookup, returns
                    // "false" at once, before the profile is updated.
                    for (ShoppingCartOrderEntity item : ShoppingCartFragment.getInstance().getCartItems()) {

                        String itemsJsonString = item.getItemJsonObject();
                        if (itemsJsonString != null && itemsJsonString.length() > 0) {

                            if (item.getItemType().contains("package")) {
                                // Without course support, a package is expanded with its books and
                                // its assessments. With course support, it is expanded with its
                                // courses. Each item also adds to the ids and the item count.
                                if (!mPrefs.hasCourseSupport()) {
                                    String uri = "/packages/" + item.getItemId() + "/books";
                                    response = ApiClient.doGetRequest(uri, getParams);
                                    if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                        JSONArray books = new JSONObject(response.getResponse()).getJSONArray("data");

                                        JSONObject pckg = new JSONObject(item.getItemJsonObject());
                                        pckg.put("books", books);

                                        uri = "/packages/" + item.getItemId() + "/assessments";
                                        response = ApiClient.doGetRequest(uri, getParams);
                                        if (response.getStatusCode() == 200) {
                                            JSONArray assessments = new JSONObject(response.getResponse()).getJSONArray("data");
                                            pckg.put("assessments", assessments);
                                            itemsData.put(pckg);
                                            itemsIds.put(item.getItemId());
                                            mNumberOfItems += 1;
                                        } else {
                                            return status;
                                        }
                                    } else {
                                        return status;
                                    }
                                } else {
                                    String uri = "/packages/" + item.getItemId() + "/courses";
                                    response = ApiClient.doGetRequest(uri, getParams);
                                    if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().equals("Auth token do not match")) {

                                        JSONArray courses = new JSONObject(response.getResponse()).getJSONArray("data");

                                        JSONObject pckg = new JSONObject(item.getItemJsonObject());
                                        pckg.put("courses", courses);

                                        itemsData.put(pckg);
                                        itemsIds.put(item.getItemId());
                                        mNumberOfItems += 1;
                                    } else {
                                        return status;
                                    }
                                }
                            } else {
                                JSONObject chapter = new JSONObject(item.getItemJsonObject());
                                itemsData.put(chapter);
                                itemsIds.put(item.getItemId());
                                mNumberOfItems += 1;
                            }
                        } else {
                            return status;
                        }
                    }
                }

                // getProductInfo reads the first item's title, so an empty item list throws here.
                // Like any exception in this block, it is only logged, and the profile and
                // pre-transaction requests still run.
                productInfo = getProductInfo(itemsData);

                transactionObject.put("userEmail", mEmailEditText.getText().toString());
                transactionObject.put("userPhone", mUserPhone);
                transactionObject.put("userName", mFirstNameEditText.getText().toString());
                transactionObject.put("ORDERID", mOrderId);

                transactionObject.accumulate("items", itemsData);
                transactionObject.put("PAYMENTMODE", "NA");
                transactionObject.put("TXNID", "NA");
                // These fixed values mark the record as an initiated payment that the gateway has
                // not yet completed.
                transactionObject.put("RESPCODE", "123456");
                transactionObject.put("RESPMSG", "Initiated Payment");
                transactionObject.put("CHANNELID", "WAP");

                // A negative payable amount is sent as 0.0.
                if (mAmount > 0) {
                    transactionObject.put("TXNAMOUNT", mAmount);
                } else {
                    transactionObject.put("TXNAMOUNT", 0.0);
                }

                transactionObject.put("paymentGateway", paymentGateway);
                String currentDateandTime = new SimpleDateFormat(
                        "yyyy-MM-dd hh:mm:ss").format(new Date());
                transactionObject.put("TXNDATE", currentDateandTime);
                transactionObject.put("orgId", mApp.getOrgId());
                transactionObject.put("userId", mApp.getUserId_2());
                transactionObject.put("isOrderProcessed", false);
                // The promo fields are sent only when a code was entered or picked. totalWOPromo
                // carries the current mAmount.
                if (isPromoCodeSupported && mPromoCode.length() > 0) {
                    transactionObject.put("promocode", mPromoCode);
                    transactionObject.put("promocodeId", mPromoCodeId);
                    transactionObject.put("promoDiscount", mOfferDiscount.toString());
                    if (mAmount > 0) {
                        transactionObject.put("totalWOPromo", mAmount.toString());
                    } else {
                        transactionObject.put("totalWOPromo", "0.0");
                    }
                }
                if (isCreditsUsed && mCreditsValue > 0) {
                    transactionObject.put("creditsUsed", mCreditsApplicable);
                    transactionObject.put("creditsValue", mCreditsValue);
                }

                if (mCountryCode != null) {
                    transactionObject.put("countryCode", mCountryCode);
                }

                if (mCurrencyCode != null) {
                    transactionObject.put("currencyCode", mCurrencyCode);
                }
				// A lifelong affiliate code is always attached. Otherwise it must be newer than
				// "days", which defaults to 1, times 24 hours. For example, a code saved 30 hours
				// ago with one day is dropped and the stored affiliate data is reset.
				String data = mPrefs.getAffiliateJson();
                if (!data.isEmpty()) {
					JSONObject affiliateData = new JSONObject(data);
					if(affiliateData.has("type") && affiliateData.getString("type").equalsIgnoreCase("lifelong")){
						transactionObject.put("affiliateCode", affiliateData.getString("affCode"));
					}else{
						int cookieDays = affiliateData.optInt("days",1);
						long diff = System.currentTimeMillis()- affiliateData.getLong("timeStamp");
						long diffHours = diff / (60 * 60 * 1000);

						if(diffHours < (cookieDays * 24 )){
							transactionObject.put("affiliateCode", affiliateData.getString("affCode"));
						} else {
							mPrefs.resetAffiliateJson();
						}
					}
                }
				if (mGstState != null){
					transactionObject.put("placeOfSupply", mGstState);
					UpdatedItemsUserData.put("gstState", mGstState);
				}

				if(mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")){
					if(mGSTINCheckbox.isChecked()){
						JSONObject userGSTDetails = new JSONObject();
						userGSTDetails.put("gstin", mGstinNumber.getText().toString());
						userGSTDetails.put("gstcompany", mGstinName.getText().toString());
						userGSTDetails.put("gstaddress", mGstinAddress.getText().toString());
						transactionObject.put("userGSTDetails", userGSTDetails.toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The profile save must succeed before the pre-transaction is posted. A non-200
			// response here leaves the status at "false".
			try {
                getParams.put("userData", UpdatedItemsUserData.toString());
				String uri = "/users/" + mApp.getUserId_2() + "/profile";

				response = ApiClient.doPostRequest(uri, getParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				getParams.clear();
				// The response is reset so that an exception from the second post leaves a status
				// code that is not 200, and the status stays "false".
				response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			    if (isRecurring){
                    getParams.put("allowSub", "true");
                }
                getParams.put("transaction", transactionObject.toString());
                try {
                    response = ApiClient.doPostRequest("/pretransactions", getParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

				if (response.getStatusCode() == 200) {
					status = "true";
				}else if(response.getStatusCode() == 409){
					status = "conflict";
				}
			}

			return status;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// The initiated-checkout event is logged whatever the result, with the ids and count
			// gathered before any early return.
			logFbEvent();
			if (s.equals("true")) {
                // A free-trial subscription or a positive amount goes to the gateway. A zero total
                // skips the gateway and opens the post-payment screen as a success, then closes
                // this one.
                if ((isRecurring && mCourse.isFreeTrial()) || mAmount > 0) {
				    startPaymentActivity(productInfo, mNumberOfItems, itemsIds);
                } else {
                    String email = mEmailEditText.getText().toString();
                    String name = mFirstNameEditText.getText().toString();

                    String subTotal = mApp.getSpString(
                            R.string.payment_success_msg2, "payment_success_msg2", mCurrencySymbol);

                    Intent postPaymentActivity = new Intent(
                            BillingDetailsActivity.this,
                            PostPaymentActivity.class);
                    postPaymentActivity.putExtra("ORDER_ID", mOrderId);
                    postPaymentActivity.putExtra("RESPONSE", "success");
                    postPaymentActivity.putExtra("MESSAGE",
                            subTotal);
                    postPaymentActivity.putExtra("PROMO_CODE", mPromoCode);
                    postPaymentActivity.putExtra("PROMO_CODE_ID",
                            mPromoCodeId);
                    postPaymentActivity.putExtra("PROMO_DISCOUNT",
                            mOfferDiscount);

                    if (mAmount > 0) {
                        postPaymentActivity.putExtra("TOTAL_PAYABLE_AMOUNT",
                                mAmount);
                        postPaymentActivity
                                .putExtra("SUB_TOTAL",
                                        mCurrencySymbol + String.valueOf(mAmount));
                    } else {
                        postPaymentActivity.putExtra("TOTAL_PAYABLE_AMOUNT",
                                0.0);
                        postPaymentActivity.putExtra("SUB_TOTAL",
                                mCurrencySymbol + "0");
                    }
                    postPaymentActivity.putExtra("EMAIL_ID", email);
                    postPaymentActivity.putExtra("NAME", name);
                    postPaymentActivity.putExtra("PHONE_NUMBER",
                            mUserPhone);
                    postPaymentActivity.putExtra("PAYMENT_GATEWAY",
                            paymentGateway);
                    startActivity(postPaymentActivity);
                    BillingDetailsActivity.this.finish();
				}
			}else if(s.equals("conflict")){
				Toast.makeText(
						BillingDetailsActivity.this,
						mApp.getSpString(R.string.somethingwentwrong,
								"somethingwentwrong"), Toast.LENGTH_LONG)
						.show();
				// A 409 from the pre-transaction call restarts the app through Utility.doRestart
				// instead of only closing this screen.
				Utility.doRestart(BillingDetailsActivity.this);
			} else {
				Toast.makeText(
						BillingDetailsActivity.this,
						mApp.getSpString(R.string.somethingwentwrong,
								"somethingwentwrong"), Toast.LENGTH_LONG)
						.show();
				finish();
			}
		}

        /**
         * Sends the initiated-checkout event with the gathered item ids, the item count, the
         * currency code and the current mAmount.
         */
        private void logFbEvent(){
            AppEventsLogger logger = AppEventsLogger.newLogger(BillingDetailsActivity.this);

            Bundle params = new Bundle();
            params.putString("fb_content_id", itemsIds.toString());
            params.putString("fb_content_type", "Product");
            params.putInt("fb_num_items", mNumberOfItems);
            params.putString("fb_currency", mCurrencyCode);

            logger.logEvent("fb_mobile_initiated_checkout",
                    mAmount,
                    params);
        }
	}

	/**
	 * Sends the cart items and the pre-promo total to the code's redeem endpoint. If the code is
	 * valid, the server's total and discount replace mAmount and mOfferDiscount, and the credits
	 * are fetched again for the new total.
	 */
	private void applyCoupon() {
		new AsyncTask<Void, Void, String>() {
			String res = "";
			boolean isCoupanSuccessFull = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(BillingDetailsActivity.this);
					progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(mApp.getSpString(R.string.applying_coupon, "applying_coupon"));
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();}
			}

			@Override
			protected String doInBackground(Void... voids) {
			    Map<String, String> getParams = new HashMap<>();
                JSONArray itemsData = new JSONArray();
				try {

                    // mCart is assigned only on the cart path in onCreate; the promo section is
                    // hidden for subscriptions.
                    for (ShoppingCartOrderEntity item : mCart.getCartItems()) {
                        if (item.getItemType().equals("packages")) {
                            String uri = "/packages/" + item.getItemId()+"/books";
                            ServiceResponse response = ApiClient
                                    .doGetRequest(uri, getParams);
                            if(response.getStatusCode() == 200 && !response.getResponse().toString().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                JSONArray books = new JSONObject(response.getResponse()).getJSONArray("data");

                                JSONObject pckg = new JSONObject(item.getItemJsonObject());
                                pckg.put("books", books);

                                uri = "/packages/" + item.getItemId()+"/assessments";
                                response = ApiClient.doGetRequest(uri, getParams);
                                if(response.getStatusCode() == 200) {
                                    JSONArray assessments = new JSONObject(response.getResponse()).getJSONArray("data");
                                    pckg.put("assessments", assessments);
                                    itemsData.put(pckg);
                                }else{
                                    return "false";
                                }
                            } else {
                                return "false";
                            }
                        } else {
                            itemsData.put(new JSONObject(item.getItemJsonObject()));
                        }
                    }

					getParams.put("itemsData", itemsData.toString());
					getParams.put("amount", mTotalWoPromoAmount.toString());
					getParams.put("currencyCode", mCurrencyCode);

					String uri = "promocodes/" + mPromoCode + "/redeem";

					ServiceResponse response = ApiClient.doPostRequest(uri, getParams);

					// The body is parsed before the status is checked. A body that is not JSON
					// throws, so the task returns an empty message and isCoupanSuccessFull stays
					// false.
					JSONObject data = new JSONObject(response.getResponse());
					if (response.getStatusCode() == 200) {
						if (data.optBoolean("valid", false)) {
							mPromoCodeId = data.getString("_id");
							// The server total replaces mAmount entirely, so credits subtracted
							// earlier are no longer included. They are subtracted again in
							// onPostExecute when the new credit lookup finds any.
							mAmount = data.getDouble("total");
							mOfferDiscount = data.getDouble("discount");
							isCoupanSuccessFull = true;
							res = mApp.getSpString(R.string.promoapplied, "promoapplied");
							// Credits are looked up only when the discounted total is positive.
							// Otherwise they are zeroed, and a remark of "1" is kept.
							if (mAmount > 0) {
								getParams.clear();
								getParams.put("amount", mAmount.toString());
								getParams.put("currencyCode", mCurrencyCode);
								response = ApiClient.doGetRequest("transactions/credits/applicable/get", getParams);

								if(response.getStatusCode() == 200) {
									JSONObject reponseObj = new JSONObject(response.getResponse());
									mCreditsApplicable = reponseObj.optLong("creditsApplicable",0);
									mCreditsValue = reponseObj.optDouble("creditsValue", 0);
									mCreditsRemark = reponseObj.optString("monetaryValue",
											"1");
								}else{
									mCreditsApplicable = 0;
									mCreditsValue = 0;
									mCreditsRemark = "1";
								}
                            }else{
								mCreditsApplicable = 0;
								mCreditsValue = 0;
								mCreditsRemark = "1";
							}
						} else {
							isCoupanSuccessFull = false;
							res = data.optString("error",
									mApp.getSpString(R.string.somethingwentwrong,
											"somethingwentwrong"));
						}
					} else {
						isCoupanSuccessFull = false;
						res = mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong");
					}

				} catch (Exception e){
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (isCoupanSuccessFull) {
					mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
					mOfferAmountText.setText(mCurrencySymbol + numberFormat.format(mOfferDiscount));

					mPromoCodeMessageText.setText(response);
					mPromoCodeMessageText.setTextColor(getResources().getColor(R.color.galridex_green));
					mPromocodeLayout.setVisibility(View.GONE);
					mOfferAmountLayout.setVisibility(View.VISIBLE);
					mTotalAmountLayout.setVisibility(View.VISIBLE);
					mPromoCodeRecyclerView.setVisibility(View.GONE);
					// For example, a cart of 500 with a 100 discount gives a total of 400 from the
					// server. With 50 in credits, the payable amount becomes 350, and the checkbox
					// is ticked.
					if (mCreditsValue > 0) {
						isCreditsUsed = true;
						mAmount -= mCreditsValue;
						mCreditsValueText.setText(mCurrencySymbol + mCreditsValue);
						mCreditsCheckBox.setChecked(true);
						mCreditsLabelText.setText(mApp.getSpString(R.string.credits_applicable, "credits_applicable", mCreditsApplicable, mOrgCreditLabel));
						mCreditsRemarkText.setText(mApp.getSpString(R.string.credit_remark, "credit_remark", mOrgCreditLabel, mCurrencySymbol, mCreditsRemark));
						mCreditsRemarkText.setVisibility(View.VISIBLE);
						mCreditsContainer.setVisibility(View.VISIBLE);
						mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
						mTotalAmountLayout.setVisibility(View.VISIBLE);
					} else {
						isCreditsUsed = false;
						mCreditsContainer.setVisibility(View.GONE);
						mCreditsRemarkText.setVisibility(View.GONE);
					}

					setPayableAmountText();
				} else {
					// On failure, the returned message or error text is shown and the promo code
					// list comes back.
					Toast.makeText(BillingDetailsActivity.this, response, Toast.LENGTH_SHORT).show();
					mPromoCodeRecyclerView.setVisibility(View.VISIBLE);
				}
				// The code field is cleared whatever the result. The message line is then shown
				// with either the success text or the text set earlier.
				mApplyPromoCode.setText("");
				mApplyPromoCode.clearFocus();
				dummy_view.requestFocus();
				mPromoCodeMessageText.setVisibility(View.VISIBLE);
			}
		}.execute(null, null, null);
	}

	/**
	 * Picks the payment activity from the gateway string and passes it the order, contact, promo
	 * and amount details. An unrecognised gateway shows an alert and starts nothing, and an empty
	 * gateway also starts nothing.
	 */
	private void startPaymentActivity(String productInfo, int nItems, JSONArray itemIds) {

		String email = mEmailEditText.getText().toString();
		String name = mFirstNameEditText.getText().toString();
		Intent intent = null;
		if (paymentGateway != null && paymentGateway.length() > 0) {
			if(paymentGateway.equals("payumoney") ||
                    paymentGateway.equalsIgnoreCase("payubiz")) {
				intent = new Intent(BillingDetailsActivity.this, PayuActivity.class);
            } else if(paymentGateway.equalsIgnoreCase("payuza")) {
                intent = new Intent(BillingDetailsActivity.this, PayuZaActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                intent = new Intent(BillingDetailsActivity.this, RazorPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                intent = new Intent(BillingDetailsActivity.this, PaytmActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("instamojo")) {
				intent = new Intent(BillingDetailsActivity.this, InstamojoPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                intent = new Intent(BillingDetailsActivity.this, PayPalActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                intent = new Intent(BillingDetailsActivity.this, TrackAndPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paystack")) {
                intent = new Intent(BillingDetailsActivity.this, PayStackActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("stripe")) {
				intent = new Intent(BillingDetailsActivity.this, StripeActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("esewa")) {
				intent = new Intent(BillingDetailsActivity.this, EsevaActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("fedapay")) {
				intent = new Intent(BillingDetailsActivity.this, FedaPayActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("SslCommerz")) {
				intent = new Intent(BillingDetailsActivity.this, SslCommerzActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("ccavenue")){
				intent = new Intent(BillingDetailsActivity.this, CcAvenueActivity.class);
				if(mCountryCode != null){
					intent.putExtra("COUNTRY_CODE", mCountryCode);
                }
            }else {
                Utility.alertdialog(BillingDetailsActivity.this, mApp
                        .getSpString(R.string.error, "error"), mApp
                        .getSpString(R.string.payment_gateway_support_alert,
								"payment_gateway_support_alert"));
                return;
            }
		}
		if(intent != null) {
			intent.putExtra("ORDER_ID", mOrderId);
			intent.putExtra("EMAIL_ID", email);
			intent.putExtra("NAME", name);
			intent.putExtra("PHONE_NUMBER", mUserPhone);
			intent.putExtra("PROMO_CODE", mPromoCode);
			intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
			intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
			intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
			intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
			intent.putExtra("CURRENCY_SYMBOL", nItems);
            intent.putExtra("ITEM_IDS", itemIds.toString());
			intent.putExtra("PRODUCT_INFO", productInfo);

            // Subscriptions add ALLOW_SUB so the gateway activity can handle them as recurring
            // payments.
            if (isRecurring) {
                intent.putExtra("ALLOW_SUB", true);
            }

			startActivity(intent);
		}
	}

	/**
	 * Strips everything except letters, digits and spaces from the first title, keeps at most 90
	 * characters, and appends the count of other items. For example, "Intro: Java!" with 3 items
	 * gives "Intro Java + 2", and a title that is blank after stripping becomes "Online Course
	 * Payment".
	 */
	private String getProductInfo(JSONArray itemsData) throws JSONException {

		StringBuilder productInfo = new StringBuilder();
		String itemOneTitle = itemsData.getJSONObject(
				0).getString("title");
		itemOneTitle = itemOneTitle.replaceAll("[^A-Za-z0-9 ]", "");
		int titleLength = itemOneTitle.length();
		if (titleLength > 90) {
			itemOneTitle = itemOneTitle.substring(0, 90);
		}

		productInfo.append(itemOneTitle);
		if (productInfo.toString().trim().isEmpty()) {
			productInfo
					.append("Online Course Payment");
		} else if (itemsData.length() > 1) {
			productInfo.append(" + "
					+ (itemsData.length() - 1));
		}
		return productInfo.toString();
	}

	/**
	 * Checks only that the field is non-empty, then sets or clears the error. The format check is
	 * done by the next button.
	 */
	private boolean validateEmail() {
		String email = mEmailEditText.getText().toString().trim();

		if (email.isEmpty() ) {

			mInputLayoutBillingEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
			requestFocus(mEmailEditText);
			return false;
		} else {
			mInputLayoutBillingEmail.setError(null);
			mInputLayoutBillingEmail.setErrorEnabled(false);
		}

		return true;
	}

	/**
	 * Sets the name error when the trimmed text is empty and clears it otherwise.
	 */
	private boolean validateFirstName() {
		String email = mFirstNameEditText.getText().toString().trim();

		if (email.isEmpty()) {
			mInputLayoutName.setError(mApp.getSpString(R.string.valid_name_alert, "valid_name_alert"));
			requestFocus(mFirstNameEditText);
			return false;
		} else {
			mInputLayoutName.setError(null);
			mInputLayoutName.setErrorEnabled(false);
		}

		return true;
	}

    /**
     * Shows a toast when the trimmed phone text is empty.
     */
    private boolean validatePhone() {
        String email = mPhoneEditText.getText().toString().trim();

        if (email.isEmpty()) {
            Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_phone_number_alert, "valid_phone_number_alert"), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

	/**
	 * The soft-input mode is changed to keep the keyboard visible only when the view actually took
	 * focus.
	 */
	private void requestFocus(View view) {
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Any earlier lookup is cancelled before a new one starts on the thread pool executor.
	 */
	private void getApplicableCredits() {
		if (mGetApplicableCredits != null) {
			mGetApplicableCredits.cancel(true);
		}
		mGetApplicableCredits = new GetApplicableCredits();
		mGetApplicableCredits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private GetApplicableCredits mGetApplicableCredits;

	/**
	 * Builds the cart item list the same way as the pre-transaction, loads the applicable promo
	 * codes, and then loads the applicable credits with the same parameters.
	 */
	private class GetApplicableCredits extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... voids) {
			String response = "false";
            ServiceResponse serviceResponse = new ServiceResponse("",
                    Utility.NULL_STATUS_CODE);
			Map<String, String> getParams = new HashMap<>();
			JSONArray itemsData = new JSONArray();
			try {
				for (ShoppingCartOrderEntity item : ShoppingCartFragment.getInstance().getCartItems()) {
					if (item.getItemJsonObject() != null && item.getItemJsonObject().length() > 0) {
						if (item.getItemType().contains("package")) {
							if (!mPrefs.hasCourseSupport()) {
								String uri = "/packages/" + item.getItemId() + "/books";
								serviceResponse = ApiClient.doGetRequest(uri, getParams);
								if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse().equals("Session time out") && !serviceResponse.getResponse().toString().equals("Auth token do not match")) {
									JSONArray books = new JSONObject(serviceResponse.getResponse()).getJSONArray("data");

									JSONObject pckg = new JSONObject(item.getItemJsonObject());
									pckg.put("books", books);

									uri = "/packages/" + item.getItemId() + "/assessments";
									serviceResponse = ApiClient.doGetRequest(uri, getParams);
									if (serviceResponse.getStatusCode() == 200) {
										JSONArray assessments = new JSONObject(serviceResponse.getResponse()).getJSONArray("data");
										pckg.put("assessments", assessments);
										itemsData.put(pckg);
									} else {
										return response;
									}
								} else {
									return response;
								}
							} else {
								String uri = "/packages/" + item.getItemId() + "/courses";
								serviceResponse = ApiClient.doGetRequest(uri, getParams);
								if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse().equals("Session time out") && !serviceResponse.getResponse().toString().equals("Auth token do not match")) {

									JSONArray courses = new JSONObject(serviceResponse.getResponse()).getJSONArray("data");

									JSONObject pckg = new JSONObject(item.getItemJsonObject());
									pckg.put("courses", courses);

									itemsData.put(pckg);
								} else {
									return response;
								}
							}
						} else {
							JSONObject chapter = new JSONObject(item.getItemJsonObject());
							itemsData.put(chapter);
						}
					} else {
						return response;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			getParams.put("amount", mTotalWoPromoAmount.toString());
			getParams.put("currencyCode", mCurrencyCode);
			if(mCountryCode != null){
				getParams.put("countryCode", mCountryCode);
			}
			getParams.put("items", itemsData.toString());
			try {
				// Each promo code entry needs "_id" and "code", and its description defaults to
				// empty. A parse error here also skips the credit request.
				serviceResponse = ApiClient.doGetRequest("promocodes/applicable/get", getParams);

				if(serviceResponse.getStatusCode() == 200){
					JSONArray promoCodes = new JSONArray(serviceResponse.getResponse());
					for(byte i = 0; i < promoCodes.length(); i++){
						JSONObject item = promoCodes.getJSONObject(i);
						PromoCodesEntity entity = new PromoCodesEntity();
						entity.setId(item.getString("_id"));
						entity.setCode(item.getString("code"));
						entity.setDescription(item.optString("description", ""));

						mPromoCodesList.add(entity);
					}
				}
				serviceResponse = ApiClient.doGetRequest("transactions/credits/applicable/get", getParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// This checks whichever response was assigned last, so a failed promo request can
			// leave its status here.
			if(serviceResponse.getStatusCode() == 200){
				try{
					JSONObject data = new JSONObject(serviceResponse.getResponse());

					// Missing creditsApplicable or creditsValue throws, so the result stays
					// "false" and the amount is left unchanged.
					mCreditsApplicable = data.getLong("creditsApplicable");
					mCreditsValue = data.getDouble("creditsValue");
					mCreditsRemark = data.optString("monetaryValue",
							"1");
                    response = "true";
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			mProgressBar.setVisibility(View.GONE);
			// The promo list is shown with a prompt whenever it has entries, whether or not the
			// credit lookup worked.
			if(mPromoCodesList.size() > 0){
				PromoCodesAdapter promoCodesAdapter = new PromoCodesAdapter();

				mPromoCodeRecyclerView.setLayoutManager(new LinearLayoutManager(BillingDetailsActivity.this,
						RecyclerView.VERTICAL, false));
				mPromoCodeRecyclerView.setAdapter(promoCodesAdapter);
				mPromoCodeRecyclerView.setVisibility(View.VISIBLE);
				mPromoCodeMessageText.setText(mApp.getSpString(R.string.select_a_promo_code, "select_a_promo_code"));
				mPromoCodeMessageText.setVisibility(View.VISIBLE);
			} else {
				mPromoCodeRecyclerView.setVisibility(View.GONE);
				mPromoCodeMessageText.setText("");
				mPromoCodeMessageText.setVisibility(View.GONE);
			}

			// Credits are applied automatically: they are subtracted from mAmount, the checkbox is
			// ticked, and the labels use the org's credit name and the remark value.
			if(response.equals("true")) {

				if (mCreditsValue > 0) {
					isCreditsUsed = true;
					mAmount -= mCreditsValue;
					mCreditsValueText.setText(mCurrencySymbol + mCreditsValue);
					mCreditsCheckBox.setChecked(true);
					mCreditsLabelText.setText(mApp.getSpString(R.string.credits_applicable, "credits_applicable", mCreditsApplicable, mOrgCreditLabel));
					mCreditsContainer.setVisibility(View.VISIBLE);
					mCreditsRemarkText.setText(mApp.getSpString(R.string.credit_remark, "credit_remark", mOrgCreditLabel, mCurrencySymbol, mCreditsRemark));
					mCreditsRemarkText.setVisibility(View.VISIBLE);
					mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
					setPayableAmountText();
					mTotalAmountLayout.setVisibility(View.VISIBLE);
				} else {
					isCreditsUsed = false;
					mCreditsContainer.setVisibility(View.GONE);
					mCreditsRemarkText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Reads mPromoCodesList directly, so the list must be filled before this adapter is set.
	 */
	private class PromoCodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_codes_list_item, parent, false);
			return new PromoCodeViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			PromoCodeViewHolder promoCodeViewHolder = (PromoCodeViewHolder)holder;
			PromoCodesEntity entity = mPromoCodesList.get(position);
			promoCodeViewHolder.bind(entity);
		}

		@Override
		public int getItemCount() {
			return mPromoCodesList.size();
		}
	}

	private class PromoCodeViewHolder extends RecyclerView.ViewHolder {

		TextView description;
		TextView code;
		Button applyCodeButton;

		private PromoCodeViewHolder(@NonNull View itemView) {
			super(itemView);
			description = (TextView)itemView.findViewById(R.id.promo_code_description);
			code = (TextView)itemView.findViewById(R.id.promo_code);
			applyCodeButton = (Button)itemView.findViewById(R.id.apply_button);
		}
		/**
		 * An empty description hides its view, so entries without one show only the code.
		 */
		public void bind(PromoCodesEntity entity){
			if(entity.getDescription().isEmpty()){
				description.setVisibility(View.GONE);
			} else {
				description.setVisibility(View.VISIBLE);
				description.setText(entity.getDescription());
			}
			code.setText(entity.getCode());

			// Tapping apply uses the listed code as is and calls applyCoupon directly, without the
			// typed field's space stripping or the internet check.
			applyCodeButton.setOnClickListener(v -> {
				mPromoCode = entity.getCode();
				applyCoupon();
			});
		}
	}

	/**
	 * Chooses which field check to run from the id of the view it was attached to.
	 */
	private class MyTextWatcher implements TextWatcher {

		private View view;

		private MyTextWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		/**
		 * The check runs after each edit, so an error message appears or clears as the user types.
		 */
		public void afterTextChanged(Editable editable) {
			switch (view.getId()) {
				case R.id.billing_email:
					validateEmail();
					break;
				case R.id.first_name:
					validateFirstName();
					break;
                case R.id.phone_number:
                    validatePhone();
                    break;
				default:
					break;
			}
		}
	}
}
