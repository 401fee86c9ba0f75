/*
 * Shows a bottom sheet with one text box and a submit button for sending an error report. After
 * each edit the button is enabled in the primary color if the box has text, and disabled in gray
 * if it is empty. Submitting greys the button lighter, disables it and passes the text to the
 * listener given through setListener; the caller can turn the button back on with enableButton.
 * Once created, the view forces the sheet fully expanded with a zero peek height.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;

public class ReportAbuseBottomSheet extends BottomSheetDialogFragment {
    private ReportErrorListener mListener;
    private EditText mEditText;
    private Button mSubmitButton;

    public void setListener(ReportErrorListener listener) {
        this.mListener=listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is built, so that the DialogStyle theme
        // applies to it.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();


        View view = inflater.inflate(R.layout.report_abuse_bottom_sheet, container, false);

        mEditText=(EditText)view.findViewById(R.id.report_abuse_edit_text);
        mSubmitButton=(Button)view.findViewById(R.id.submit_error_button);


        mSubmitButton.setText(applicationLevel.getSpString(R.string.submit,"submit"));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For example, deleting the last character leaves length 0, so the button is
                // disabled and turned gray until text is typed again.
                if(mEditText.length()>0){
                    mSubmitButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    mSubmitButton.setEnabled(true);
                }else{
                    mSubmitButton.setEnabled(false);
                    mSubmitButton.setTextColor(getResources().getColor(R.color.imgColorGray));
                }
            }
        });
        mSubmitButton.setOnClickListener(v->{
            // The watcher only runs after an edit, so until then the button keeps the state the
            // layout gives it. This check shows a toast instead of sending empty text.
            if(mEditText.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), applicationLevel.getSpString(R.string.report_error_alert, "report_error_alert"), Toast.LENGTH_SHORT).show();
            }
            else {
                // Disabling the button stops a second send of the same report until enableButton
                // is called or the text is edited again.
                mSubmitButton.setTextColor(this.getResources().getColor(R.color.colorPrimaryLight));
                mSubmitButton.setEnabled(false);
                // mListener is only set through setListener; a sheet recreated without it sends
                // nothing.
                if (mListener != null) {
                    mListener.reportError(mEditText.getText().toString());
                }

            }

        });




        return view;
    }


    /**
     * Only valid after onCreateView has run, because mSubmitButton is assigned there.
     */
    public void enableButton() {

        mSubmitButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        mSubmitButton.setEnabled(true);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);




        // The listener fires on every layout pass, not just once, so each relayout sets the sheet
        // back to expanded. The behavior is read from the dialog's design_bottom_sheet frame,
        // which holds the content.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            BottomSheetDialog bottomSheetDialog = ((BottomSheetDialog) getDialog());

            FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);

            behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            behaviour.setPeekHeight(0);
        });
    }

    // Define the listener container interface
    public interface  ReportErrorListener {
        /**
         * Receives the raw text of the box; the submit handler never calls it with an empty
         * string.
         */
        void reportError(String errorMsg);

    }
}
