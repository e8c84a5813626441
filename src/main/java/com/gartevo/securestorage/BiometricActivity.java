/*
 * Builds a BiometricPrompt from the starting intent's extras, shows it, and turns its callback
 * into this activity's result. Success finishes with RESULT_OK. An error code is mapped to a
 * PluginError and returned with RESULT_CANCELED, with "code" and "message" as extras.
 */
package com.gartevo.securestorage;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * Shows the biometric prompt described by the intent's extras (PromptInfo) and finishes with
 * RESULT_OK, or with an intent carrying the PluginError's "code" and "message".
 */
public class BiometricActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity (for example after rotation) starts no new prompt, so the prompt is
        // started only on first creation.
        if (savedInstanceState != null) {
            return;
        }
        // The starting intent must carry extras; getExtras would otherwise give null.
        Bundle extras = getIntent().getExtras();
        BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(extras.getString(PromptInfo.TITLE, ""))
                .setSubtitle(extras.getString(PromptInfo.SUBTITLE))
                .setDescription(extras.getString(PromptInfo.DESCRIPTION))
                .setConfirmationRequired(extras.getBoolean(PromptInfo.CONFIRMATION_REQUIRED, true));
        // Without device credentials, BiometricPrompt requires a non-empty negative button text.
        // With DEVICE_CREDENTIAL allowed, a negative button must not be set, so the else branch
        // sets none.
        if (extras.getBoolean(PromptInfo.DISABLE_BACKUP)) {
            info.setAllowedAuthenticators(BIOMETRIC_STRONG | BIOMETRIC_WEAK)
                    .setNegativeButtonText(extras.getString(PromptInfo.CANCEL_BUTTON_TITLE));
        } else {
            info.setAllowedAuthenticators(BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
        }
        // Callbacks run on the main thread. onAuthenticationFailed is not overridden, so an
        // unrecognised attempt leaves the prompt open for another try.
        new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                finishWithError(toPluginError(errorCode));
            }
        }).authenticate(info.build());
    }

    /**
     * Missing or unavailable hardware maps to not supported, and no enrolled biometric or device
     * credential maps to not enrolled. Every other code, including user cancel and lockout, counts
     * as dismissed.
     */
    private static PluginError toPluginError(int errorCode) {
        switch (errorCode) {
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                return PluginError.BIOMETRIC_HARDWARE_NOT_SUPPORTED;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                return PluginError.BIOMETRIC_NOT_ENROLLED;
            default:
                return PluginError.BIOMETRIC_DISMISSED;
        }
    }

    private void finishWithError(PluginError error) {
        Intent data = new Intent();
        // The calling code reads these two extras from the result intent.
        data.putExtra("code", error.getValue());
        data.putExtra("message", error.getMessage());
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
