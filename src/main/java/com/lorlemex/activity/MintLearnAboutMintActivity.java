/*
 * Screen with an email field and a submit button. onClick checks the text loosely, passes it to
 * UserService and shows a toast at the top of the screen either way. The soft keyboard is kept
 * hidden whenever window focus changes.
 */
package com.lorlemex.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlemex.R;
import com.lorlemex.activity.base.MintBaseActivity;
import com.lorlemex.service.UserService;

/**
 * Screen lets the user submit an email address to learn about Mint.
 */
public class MintLearnAboutMintActivity extends MintBaseActivity implements OnClickListener {
	
    public void onClick(View v) {
        EditText emailField = (EditText)findViewById(R.id.emailField);
        String email = emailField.getText().toString();
        // The text passes when it is non-empty and contains both '@' and '.' anywhere; "a.b@c"
        // passes, "abc@host" does not.
        if (email.length() == 0 || !email.contains("@") || !email.contains(".")) {
            Toast toast = Toast.makeText(getApplicationContext(), "Enter a valid email address to continue", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            return;
        }
        
        // Called on the click thread; the success toast is shown once this call returns.
        UserService.submitUserEmail(this, email);

        Toast toast = Toast.makeText(getApplicationContext(), "Email address submitted successfully", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.learn_mint);

        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void refreshActivity() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Requests that the soft keyboard stay hidden each time focus changes.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
