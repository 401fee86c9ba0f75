/*
 * Stand-in for CountryCodePicker of the rilixtech countrycodepicker library, which no registry
 * serves: a view that shows the selected country's calling code and lets the user pick another
 * country from a list. The calling codes come from libphonenumber.
 */
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends TextView {

    private String mSelectedRegion = "US";
    private TextView mPhoneNumberTextView;

    /**
     * The picker's own XML attributes in attrs are not read here, so it starts on US until set
     * from code; the library reads attributes such as a default country.
     */
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        showSelection();
        setOnClickListener(v -> showCountryList());
    }

    /**
     * The phone number field that goes with this picker; it is set to take phone digits.
     */
    public void registerPhoneNumberTextView(TextView phoneNumberTextView) {
        mPhoneNumberTextView = phoneNumberTextView;
        mPhoneNumberTextView.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * Selects the country with the given ISO code ("IN", "us"); an unknown code keeps the
     * current selection.
     */
    public void setDefaultCountryUsingNameCodeAndApply(String nameCode) {
        if (nameCode == null) return;
        String region = nameCode.toUpperCase(Locale.US);
        if (PhoneNumberUtil.getInstance().getCountryCodeForRegion(region) != 0) {
            mSelectedRegion = region;
            showSelection();
        }
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(mSelectedRegion);
    }

    private void showSelection() {
        setText(mSelectedRegion + " " + getSelectedCountryCodeWithPlus());
    }

    private void showCountryList() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<String> regions = new ArrayList<>(util.getSupportedRegions());
        Collections.sort(regions, (a, b) -> displayName(a).compareTo(displayName(b)));
        String[] labels = new String[regions.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = displayName(regions.get(i)) + " (+" + util.getCountryCodeForRegion(regions.get(i)) + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, (dialog, which) -> setDefaultCountryUsingNameCodeAndApply(regions.get(which)))
                .show();
    }

    private static String displayName(String region) {
        return new Locale("", region).getDisplayCountry();
    }
}
