/*
 * Runs the unlock screen, where four single-character fields make up the passcode and the fourth
 * field's watcher checks the whole entry against the passcode stored in MintSharedPreferences. A
 * match marks the shared binder delegate as unlocked, forwards the launching intent through
 * MintExternalFilterActivity.filterIntent and finishes. A mismatch counts the failure and logs the
 * user out on the fifth. onCreate marks the session locked and wires the fields, onResume clears
 * them and raises the keyboard, and the back key never reaches the superclass.
 */
package com.lorlemex.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintSharedPreferences;

/**
 * Presents the passcode screen for the user to unlock the application.
 *
 */
public class MintPasscodeLogin extends MintPasscodeBaseActivity {
    /**
     * Wrong complete entries since onCreate, which resets it to 0; only the fourth field's watcher
     * increments it.
     */
    private int attempts;

    private void setupAllFields() {
        setupPasscodeField(0);
        setupPasscodeField(1);
        setupPasscodeField(2);

        // The fourth field is wired here rather than through setupPasscodeField because a change
        // to its text starts the comparison of the whole passcode.
        final TextView lastField = passcodeField(3);
        lastField.setOnKeyListener(this);
        lastField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        lastField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Masking is put back if the transformation was replaced, so the final character
                // is still hidden.
                if (! (passcodeField(3).getTransformationMethod() instanceof PasswordTransformationMethod)) {
                    passcodeField(3).setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // The comparison runs only when validateCodeString accepts the text; other
                // non-empty text is cleared so the field never keeps a rejected entry.
                if (validateCodeString(s)) {
                    passcodeField(3).clearFocus();

                    if (passcodeString().equals(MintSharedPreferences.getPasscode(MintPasscodeLogin.this))) {
                        MintLoginActivity.shouldCheckForUpdate = true;
                        _binderDelegate.setPasscodeUnlocked(true);

                        MintExternalFilterActivity.filterIntent(MintPasscodeLogin.this, getIntent());
                        finish();
                    } else {
                        // For example, a fourth wrong entry leaves attempts at 4 and shows the
                        // error, while a fifth reaches 5 and logs out, returning before the fields
                        // are reset.
                        attempts++;

                        if(attempts == 5) {
                            UserService.logoutUser(MintPasscodeLogin.this);
                            return;
                        }

                        TextView statusField = (TextView)findViewById(R.id.passcodeBottom);
                        statusField.setText("Incorrect passcode. Try again.");

                        clearAllFields();
                        passcodeField(0).requestFocus();
                    }
                } else if (s.length()!=0) {
                    clearField(lastField);
                }                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the session locked before the layout appears, so the shared state reads locked for
        // as long as this screen is up.
        _binderDelegate.setPasscodeUnlocked(false);

        setContentView(R.layout.passcodelogin);

        clearAllFields();
        setupAllFields();
                
        TextView statusField = (TextView)findViewById(R.id.passcodeBottom);
        statusField.setText("");
        attempts = 0;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key releases are handled; returning false for presses leaves them to default
        // processing.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        }

        TextView field = (TextView)v;
        
        // Backspace in an already empty field moves focus to the previous field and clears it, so
        // repeated deletes walk backwards through the passcode.
        if (keyCode == KeyEvent.KEYCODE_DEL && field.getText().toString().equals("")) {
            TextView newField = fieldWithOptions(field, PREVIOUS_FIELD_OPTION);
            clearField(newField);
            newField.requestFocus();
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not passed to the superclass here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing on every resume discards any partly typed passcode left from before the
        // activity was paused.
        clearAllFields();
        
        passcodeField(0).requestFocus();
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        InputMethodManager imm = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);        
    }
}
