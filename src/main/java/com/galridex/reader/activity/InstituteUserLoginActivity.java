/*
 * Asks for an institute code, saves it through SessionUtility as the institute login pubId, and
 * moves on to LoginScreenActivity. The field starts filled with the previously saved code, so a
 * returning user can simply continue.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

/**
 * Takes the code of the user's institute. It is kept as the publisher id that every login sends
 * ("pubId"), and the user goes on to log in.
 */
public class InstituteUserLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_institute_user_login);
        ApplicationLevel app = ApplicationLevel.getInstance();
        SessionUtility session = SessionUtility.getInstance(this);
        TextInputLayout inputLayout = findViewById(R.id.input_layout_institute_code);
        EditText codeEditText = findViewById(R.id.institute_code);
        Button continueButton = findViewById(R.id.continue_button);
        codeEditText.setText(session.getInstituteLoginPubId());
        continueButton.setText(app.getSpString(R.string.next, "next"));
        continueButton.setOnClickListener(v -> {
            // Spaces around the code are dropped; an empty result shows an error on the field and
            // saves nothing.
            String code = codeEditText.getText().toString().trim();
            if (code.isEmpty()) {
                inputLayout.setError(app.getSpString(R.string.enter_institute_code, "enter_institute_code"));
                return;
            }
            session.saveInstituteLoginPubId(code);
            Intent intent = new Intent(this, LoginScreenActivity.class);
            // The caller's cart and book flags are passed through unchanged; IS_CART_READY is read
            // as a string.
            intent.putExtra("IS_CART_READY", getIntent().getStringExtra("IS_CART_READY"));
            intent.putExtra("BOOK_ENTITY_FLAG", getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false));
            startActivity(intent);
            // Finishing removes this screen, so going back from login does not return to it.
            finish();
        });
    }
}
