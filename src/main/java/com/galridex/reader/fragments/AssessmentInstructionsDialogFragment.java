/*
 * Non-cancellable dialog that renders the instruction HTML from its arguments and, when the start
 * button is pressed, starts the player's static countdown for timed tests and then dismisses
 * itself.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;

/**
 * Shows a test's instructions over the player before it starts; the start button starts the
 * player's countdown when the test is timed ("is_timer").
 */
public class AssessmentInstructionsDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assessment_instructions_dialog, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Missing arguments become an empty Bundle, so the reads below return their defaults: no
        // instructions and no timer.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Back presses and outside taps cannot close it, so the start button is the only way the
        // dialog closes itself.
        setCancelable(false);

        ((TextView) view.findViewById(R.id.instructions_title)).setText(app.getSpString(R.string.instructions, "instructions"));
        WebView webView = view.findViewById(R.id.instructions_web_view);
        String instruction = args.getString("ASSESSMENT_INSTRUCTION", "");
        // getString with a default can still return null when the key is present with a null
        // value, hence the second check; a null base URL gives the page no origin for relative
        // links.
        webView.loadDataWithBaseURL(null, instruction == null ? "" : instruction, "text/html", "UTF-8", null);

        boolean isTimer = args.getBoolean("is_timer", false);
        Button startButton = view.findViewById(R.id.start_test_button);
        startButton.setText(app.getSpString(R.string.starttest, "starttest"));
        startButton.setOnClickListener(v -> {
            // Checked for null because the timer is a static field of the player, which may not
            // have created it; an untimed test leaves it unstarted.
            if (isTimer && AssessmentPlayerActivity2.countDownTimer != null) {
                AssessmentPlayerActivity2.countDownTimer.start();
            }
            dismiss();
        });
        return view;
    }
}
