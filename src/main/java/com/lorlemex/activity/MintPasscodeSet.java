/*
 * Drives passcode creation, removal and change as a chain of activity instances, each reading its
 * flow type, step and an earlier passcode from the launching intent's extras. When the fourth
 * field holds valid text, performPasscodeSet either starts the next instance with the typed
 * passcode attached or acts on stored preferences, and then finishes the current one. A new
 * passcode is entered, then re-entered and stored. Removal checks the stored passcode first. A
 * change checks the current passcode, then takes the new one, then confirms it. A mismatch keeps
 * the current instance and restarts entry with a status message.
 */
package com.lorlemex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintSharedPreferences;

/**
 * Guides user through the flow necessary to set a passcode.
 *
 */
public class MintPasscodeSet extends MintPasscodeBaseActivity {
    /**
     * Selects the flow (new, disable or change) and must be present, because performPasscodeSet
     * calls equals on it.
     */
    public String passcodeSetType;
    /**
     * Step within the flow; null marks the first screen of a new or change flow.
     */
    public String passcodeSessionType;
    /**
     * Passcode typed on the previous screen, compared against the current entry in the verify
     * step.
     */
    public String passcodeToVerify;

    /**
     * Reads the four fields as one string and branches on flow and step. For example, in a change
     * flow: "1234" matching the stored passcode opens a new-passcode screen; "5678" there opens a
     * verify screen carrying "5678"; "5678" again stores it and enables the passcode.
     */
    private void performPasscodeSet() {
        String passcode = passcodeString();
        if (passcodeSetType.equals(MintConstants.BUNDLE_PASSCODE_NEW_TYPE)) {
            // First entry of a new passcode is only forwarded, never compared, since there is
            // nothing yet to check it against.
            if (passcodeSessionType == null) {
                Intent intent = new Intent();
                intent.setClassName("com.lorlemex",MintConstants.ACTIVITY_PASSCODE_SET);

                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TOP_STATUS, "Re-enter your passcode");
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_BOTTOM_STATUS, "");
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TYPE, passcodeSetType);
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SESSION_TYPE, MintConstants.BUNDLE_PASSCODE_VERIFY_PASSCODE_SESSION);
                // The next instance's onCreate reads this extra into passcodeToVerify.
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_PASSCODE, passcode);
                startActivity(intent);
                // Finishing here removes this entry screen instead of leaving it under the next
                // one.
                finish();
            } else if (passcodeSessionType.equals(MintConstants.BUNDLE_PASSCODE_VERIFY_PASSCODE_SESSION)) {
                // On a mismatch passcodeToVerify stays unchanged, so every retry is compared with
                // the same first entry.
                if (passcodeToVerify.equals(passcode)) {
                    MintSharedPreferences.setPasscodeEnabled(this, true);
                    MintSharedPreferences.setPasscode(this,passcode);
                    // Turn off global search, live folder, and widget access.
                    MintSharedPreferences.setGlobalSearchEnabled(this, false);
                    MintSharedPreferences.setLiveFolderEnabled(this, false);
                    MintSharedPreferences.setWidgetAccessEnabled(this, false);
                    finish();
                    return;
                } else {
                    TextView statusField = (TextView)findViewById(R.id.passcodeBottom);
                    statusField.setText("Passcodes did not match. Try again.");
    
                    clearAllFields();
                    passcodeField(0).requestFocus();
                    return;
                }
            }
        } else if (passcodeSetType.equals(MintConstants.BUNDLE_PASSCODE_DISABLE_TYPE)) {
            // Removal requires the currently stored passcode; on success the enabled flag is
            // turned off and the stored value replaced.
            if (passcode.equals(MintSharedPreferences.getPasscode(this))) {
                MintSharedPreferences.setPasscodeEnabled(this, false);
                MintSharedPreferences.setPasscode(this, "");
                finish();
                return;
            } else {
                TextView statusField = (TextView)findViewById(R.id.passcodeBottom);
                statusField.setText("Incorrect passcode. Try again.");

                clearAllFields();
                passcodeField(0).requestFocus();
                return;
            }
        } else if (passcodeSetType.equals(MintConstants.BUNDLE_PASSCODE_CHANGE_TYPE)) {
            if (passcodeSessionType == null) {
                // The current passcode must match before a new one may be chosen.
                if (passcode.equals(MintSharedPreferences.getPasscode(this))) {
                    Intent intent = new Intent();
                    intent.setClassName("com.lorlemex",MintConstants.ACTIVITY_PASSCODE_SET);

                    intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TOP_STATUS, "Enter new passcode");
                    intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_BOTTOM_STATUS, "");
                    intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TYPE, passcodeSetType);
                    intent.putExtra(MintConstants.BUNDLE_PASSCODE_SESSION_TYPE, MintConstants.BUNDLE_PASSCODE_NEW_PASSCODE_SESSION);
                    intent.putExtra(MintConstants.BUNDLE_PASSCODE_PASSCODE, passcode);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    TextView statusField = (TextView)findViewById(R.id.passcodeBottom);
                    statusField.setText("Incorrect passcode. Try again.");

                    clearAllFields();
                    passcodeField(0).requestFocus();
                    return;
                }
            } else if (passcodeSessionType.equals(MintConstants.BUNDLE_PASSCODE_NEW_PASSCODE_SESSION)) {
                // Any valid entry is accepted here and carried to the verify step for
                // confirmation.
                Intent intent = new Intent();
                intent.setClassName("com.lorlemex",MintConstants.ACTIVITY_PASSCODE_SET);

                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TOP_STATUS, "Re-enter your passcode");
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_BOTTOM_STATUS, "");
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TYPE, passcodeSetType);
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SESSION_TYPE, MintConstants.BUNDLE_PASSCODE_VERIFY_PASSCODE_SESSION);
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_PASSCODE, passcode);
                startActivity(intent);
                finish();
                return;
            } else if (passcodeSessionType.equals(MintConstants.BUNDLE_PASSCODE_VERIFY_PASSCODE_SESSION)) {
                // Confirms the new passcode against the one carried from the new-passcode step
                // before storing it.
                if (passcodeToVerify.equals(passcode)) {
                    MintSharedPreferences.setPasscodeEnabled(this, true);
                    MintSharedPreferences.setPasscode(this,passcode);
                    finish();
                    return;
                } else {
                    TextView statusField = (TextView)findViewById(R.id.passcodeBottom);
                    statusField.setText("Passcodes did not match. Try again.");

                    clearAllFields();
                    passcodeField(0).requestFocus();
                    return;
                }
            }
        }
    }

    private void setupAllFields() {
        setupPasscodeField(0);
        setupPasscodeField(1);
        setupPasscodeField(2);

        // The last field gets its own watcher because completing it triggers performPasscodeSet.
        final TextView lastField = passcodeField(3);
        lastField.setOnKeyListener(this);
        lastField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        lastField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Restores masking if the transformation was replaced.
                if (! (passcodeField(3).getTransformationMethod() instanceof PasswordTransformationMethod)) {
                    passcodeField(3).setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Text that validateCodeString rejects is cleared rather than passed on.
                if (validateCodeString(s)) {
                    passcodeField(3).clearFocus();

                    performPasscodeSet();
                } else if (s.length() != 0) {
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

        setContentView(R.layout.passcodeset);

        clearAllFields();
        setupAllFields();

        // The launching intent must carry extras; the watcher only acts on typed text, so these
        // fields are filled before any entry can reach performPasscodeSet.
        Bundle extras = getIntent().getExtras();
        passcodeSetType = extras.getString(MintConstants.BUNDLE_PASSCODE_SET_TYPE);
        passcodeSessionType = extras.getString(MintConstants.BUNDLE_PASSCODE_SESSION_TYPE);
        passcodeToVerify = extras.getString(MintConstants.BUNDLE_PASSCODE_PASSCODE);
        // The caller supplies the prompt texts, which is how each step in the chain shows its own
        // instruction.
        String topString = (String)extras.get(MintConstants.BUNDLE_PASSCODE_SET_TOP_STATUS);
        String bottomString = (String)extras.get(MintConstants.BUNDLE_PASSCODE_SET_BOTTOM_STATUS);

        TextView topField = (TextView)findViewById(R.id.passcodeTop);
        TextView bottomField = (TextView)findViewById(R.id.passcodeBottom);

        topField.setText(topString);
        bottomField.setText(bottomString);
    }

    // methods to clean up the passcode fields and handle deleting
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on key releases only, leaving presses to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        }
        
        EditText field = (EditText)v;
        String str = field.getText().toString();
        // Backspace in an empty field moves focus back one field and clears it.
        if (keyCode == KeyEvent.KEYCODE_DEL && str.equals("")) {
            TextView newField = fieldWithOptions(field, PREVIOUS_FIELD_OPTION);
            clearField(newField);
            newField.requestFocus();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unlike the unlock screen, fields are not cleared on resume, so partial input survives a
        // pause.
        passcodeField(0).requestFocus();

        // Requests an always-visible keyboard and then toggles the input method so it shows for
        // the focused first field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        InputMethodManager imm = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
    }
}
