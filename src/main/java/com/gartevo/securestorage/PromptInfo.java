/*
 * Collects prompt options into a Bundle. The Builder reads them from the first JSON argument,
 * filling defaults for anything missing. build hands out a copy, so the PromptInfo's bundle is
 * detached from the builder's.
 */
package com.gartevo.securestorage;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/** The texts and options of BiometricActivity's prompt, carried to it in the intent's extras. */
class PromptInfo {
    static final String TITLE = "title";
    static final String SUBTITLE = "subtitle";
    static final String DESCRIPTION = "description";
    static final String CANCEL_BUTTON_TITLE = "cancelButtonTitle";
    static final String DISABLE_BACKUP = "disableBackup";
    static final String CONFIRMATION_REQUIRED = "confirmationRequired";

    private final Bundle bundle;

    private PromptInfo(Bundle bundle) {
        this.bundle = bundle;
    }

    Bundle getBundle() {
        return bundle;
    }

    static class Builder {
        private final String appLabel;
        private final Bundle bundle = new Bundle();

        Builder(String appLabel) {
            this.appLabel = appLabel;
        }

        /** Takes the options from the first argument, a JSON object; what it leaves out gets its default. */
        void parseArgs(JSONArray args, BiometricActivityType type) {
            // A null args array, or a first element that is not an object, leaves options empty,
            // so every default below applies.
            JSONObject options = args == null ? null : args.optJSONObject(0);
            if (options == null) {
                options = new JSONObject();
            }
            // The title falls back to the app label given to the Builder.
            bundle.putString(TITLE, options.optString(TITLE, appLabel));
            // A missing subtitle or description is stored as null rather than as an empty string.
            bundle.putString(SUBTITLE, options.optString(SUBTITLE, null));
            bundle.putString(DESCRIPTION, options.optString(DESCRIPTION, null));
            bundle.putString(CANCEL_BUTTON_TITLE, options.optString(CANCEL_BUTTON_TITLE, "Cancel"));
            bundle.putBoolean(DISABLE_BACKUP, options.optBoolean(DISABLE_BACKUP, false));
            // Confirmation is required unless the caller sends false. Backup stays enabled unless
            // disableBackup is true.
            bundle.putBoolean(CONFIRMATION_REQUIRED, options.optBoolean(CONFIRMATION_REQUIRED, true));
        }

        PromptInfo build() {
            // Copying the bundle keeps this PromptInfo unchanged if parseArgs is called again on
            // the same builder.
            return new PromptInfo(new Bundle(bundle));
        }
    }
}
