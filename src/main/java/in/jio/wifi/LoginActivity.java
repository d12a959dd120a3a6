/*
 * Collects a display name and a phone number, checks them, and passes them to the WiFire SDK with
 * a fixed +91 prefix before closing. The result code tells the launching activity what happened:
 * RESULT_FIRST_USER after a submit that passed validation, and RESULT_OK when the user presses
 * back. The submit handler checks connectivity first, then validation, and only then calls the
 * SDK. A tappable span in the terms text opens the privacy policy in a browser.
 */
package in.jio.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.core.WiFireException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for taking the user's name and phone number for signing into the application.
 */
public class LoginActivity extends AppCompatActivity {
    EditText nameInput;
    EditText phoneInput;
    EditText otpInput;
    Context context;
    TextView termsText;
    TextView submitButton;

    /**
     * Returns true if the name is filled in and the phone number has exactly 10 digits.
     */
    private boolean validateInputs(String displayName, String phoneNumber) {
        boolean isValidated = false;
        Matcher matcher = Pattern.compile("^[0-9]+$").matcher(phoneNumber);

        // Checks run in this order and only the first failure is shown: empty name, empty phone,
        // wrong length, then non-digits. For example "98765-4321" is 10 characters, so it passes
        // the length check but fails the digits-only pattern.
        if (displayName.length() == 0) {
            LocationUtils.showSnackbar("Name cannot be left empty", this, null);
        } else if (phoneNumber.length() == 0) {
            LocationUtils.showSnackbar("Phone number cannot be left empty",this, null);
        } else if (phoneNumber.length() != 10) {
            LocationUtils.showSnackbar("Phone number entered is incorrect", this, null);
        } else if (!matcher.matches()) {
            LocationUtils.showSnackbar("Enter only digits in the phone number field", this, null);
        } else {
            isValidated = true;
        }
        return isValidated;
    }

    @Override
    public void onBackPressed() {
        // MainActivity launched this screen with request code 0 and finishes itself when it gets
        // RESULT_OK, so backing out here leaves the app.
        setResult(Activity.RESULT_OK);
        finish();
    }

    // -------------- LIFECYCLE CALLBACKS --------------//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;
        submitButton = (TextView) findViewById(R.id.submit_phone_number);
        termsText = (TextView) findViewById(R.id.terms_conditions);
        nameInput = (EditText) findViewById(R.id.input_name);
        phoneInput = (EditText) findViewById(R.id.input_number);
        otpInput = (EditText) findViewById(R.id.input_opt);
        SpannableString termsAndConditions = new SpannableString("By continuing you agree to \nthe Privacy Policy");

        ClickableSpan termClick = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://hotspot-app.example/privacy.html"));
                startActivity(browserIntent);
            }
        };
        // Offsets 32 to 46 cover "Privacy Policy": the text before the newline is 27 characters,
        // the newline makes 28, "the " adds 4 to reach 32, and the 14-character phrase ends at 46,
        // the string's end. Changing the sentence means recomputing both offsets.
        termsAndConditions.setSpan(termClick, 32, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsAndConditions.setSpan(new ForegroundColorSpan(Color.rgb(225, 84, 79)), 32, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(termsAndConditions);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationUtils.hideKeyboard(LoginActivity.this, view);
                if (!LocationUtils.isNetworkConnected()) {
                    LocationUtils.showSnackbar("Require internet access to be able to login", LoginActivity.this, null);
                } else {
                    String displayName = nameInput.getText().toString();
                    String phoneNumber = phoneInput.getText().toString();
                    if (validateInputs(displayName, phoneNumber)) {
                        try {
                            // The number reaching this call has exactly 10 digits, and it is sent
                            // with the fixed +91 country code.
                            WiFire.getInstance().setUserDetails("+91", phoneNumber, null, displayName);
                        } catch (WiFireException e) {
                            LocationUtils.showSnackbar(e.toString(), LoginActivity.this, null);
                            FirebaseCrash.log("Phone number exception: " + phoneNumber);
                        }
                        // This runs after the try block whether or not the SDK threw. MainActivity
                        // recreates itself on RESULT_FIRST_USER.
                        LoginActivity.this.setResult(Activity.RESULT_FIRST_USER);
                        LoginActivity.this.finish();
                    }
                }
            }
        });
    }

}
