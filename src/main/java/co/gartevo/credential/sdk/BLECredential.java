/*
 * Holds one access credential as received from the service. fromJson builds it from a Gson object,
 * and toJsonObject writes the same field names back for storage. The required fields are read
 * directly, while the three profile and company fields go through unwrapNull and default to an
 * empty string. The uniqueData hex string is kept both as text and as the decoded bytes.
 */
package co.gartevo.credential.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class BLECredential {

	static String BLOCKED_STATUS = "Blocked";
	static String NEW_STATUS = "New";

	String cardBlob = "";

	public String credentialID = "";
	public String status = "";
	public String profileID = "";
	public String profileName = "";
	public String companyName = "";

	/**
	 * fromJson replaces this 16-byte default with the bytes decoded from uniqueData.
	 */
	byte[] uniqueIdentifier = new byte[16];
	String uniqueIdentifierString;
	
	public String 
        card,
        facility;
    
	boolean isBlocked() {
		// An exact, case-sensitive match: a status of "blocked" does not count as blocked.
		return BLOCKED_STATUS.equals(status);
	}
	
	static BLECredential fromJson(JsonObject json) {

		BLECredential result = new BLECredential();

		// If a required key is absent, get returns null and this line throws NullPointerException.
		// If the value is JSON null, getAsString throws. Either way no credential is built.
		result.credentialID = json.get("id").getAsString();
		result.card = json.get("card").getAsString();
		result.facility = json.get("facility").getAsString();
		result.cardBlob = json.get("cardBlob").getAsString();
		result.status = json.get("status").getAsString();
		result.uniqueIdentifierString = json.get("uniqueData").getAsString();
		result.uniqueIdentifier = ICTHelper.hexStringToByteArray(result.uniqueIdentifierString);

		result.profileID = unwrapNull(json, "credentialProfileId");
		result.profileName = unwrapNull(json, "credentialProfileName");
		result.companyName = unwrapNull(json, "companyName");

		return result;

	}

    public JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("id", credentialID);
        json.addProperty("card", card);
        json.addProperty("facility", facility);
        json.addProperty("cardBlob", cardBlob);
        json.addProperty("status", status);
        json.addProperty("uniqueData", uniqueIdentifierString);
        // These three keys are the ones fromJson reads through unwrapNull, so they may be empty
        // strings.
        json.addProperty("credentialProfileId", profileID);
        json.addProperty("credentialProfileName", profileName);
        json.addProperty("companyName", companyName);

        return json;
    }

	static String unwrapNull(JsonObject json, String fieldName) {
		JsonElement fieldObj = json.get(fieldName);
		// An absent key and an explicit JSON null are treated alike and both yield "".
		if ((fieldObj == null)||(fieldObj.isJsonNull())) {
			return "";
		} else {
			return fieldObj.getAsString();
		}
	}

}
