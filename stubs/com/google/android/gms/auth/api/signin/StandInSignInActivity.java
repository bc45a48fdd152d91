// Plain stand-in for Google Sign-In's account chooser (a sign-in service not rebuilt here): the user types an
// e-mail address, which comes back as the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class StandInSignInActivity extends Activity {
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email.getText().toString().trim()));
            finish();
        });
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }
}
