/*
 * One regex-to-video-URI mapping parsed from JSON; a missing key prints the error and leaves that
 * field and later fields null.
 */
package org.pjsip.pjsua;

import org.json.JSONException;
import org.json.JSONObject;

class SipVideoMap {
    public String pattern;
    public String internalUri;
    public String externalUri;

    public SipVideoMap (JSONObject pattern) {
        try {
            this.pattern = pattern.getString("pattern");
            this.internalUri = pattern.getString("internalUri");
            this.externalUri = pattern.getString("externalUri");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
