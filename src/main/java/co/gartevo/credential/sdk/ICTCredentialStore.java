/*
 * Holds the stored credentials, salts, wireless credential blobs and block lists in memory and
 * converts them to and from one JSON object under fixed keys. The token is parsed and kept
 * separately, and toJSON does not write it.
 */
package co.gartevo.credential.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used by BLECredentialManager to save credentials and other required information
 */


class ICTCredentialStore {
    private static final String ICTCredentialStoreKey = "credentials";
    private static final String ICTSaltStoreKey = "salts";
    private static final String ICTWirelessCredentialsStoreKey = "wirelessCredentials";
    private static final String ICTBlockListStoreKey = "blockLists";

    List<BLECredential> credentials = new ArrayList<>();
    Map<String, String> salts = new HashMap<>();
    Map<String, String> wirelessCredentials = new HashMap<>();
    Map<String, String> blockLists = new HashMap<>();
    String ICT_Token = null;

    void initFromJSON(String json) {
        Gson gson = new Gson();
        JsonObject object = gson.fromJson(json, JsonObject.class);

        JsonArray credentialArray = object.getAsJsonArray(ICTCredentialStoreKey);
        // Credentials are appended, so the store should be fresh before this runs. The credentials
        // array must be present, while block lists may be absent.
        for (int i = 0; i < credentialArray.size(); i++) {
            JsonElement element = credentialArray.get(i);

            BLECredential credential = BLECredential.fromJson(element.getAsJsonObject());
            credentials.add(credential);
        }

        // These maps are replaced by new maps built by Gson, not filled in place.
        salts = gson.fromJson(object.getAsJsonObject(ICTSaltStoreKey), Map.class);
        wirelessCredentials = gson.fromJson(object.getAsJsonObject(ICTWirelessCredentialsStoreKey), Map.class);

        // Block lists may be missing, so need to check their presence
        JsonObject blockListsObj = object.getAsJsonObject(ICTBlockListStoreKey);
        // When the key is absent, the empty HashMap from the field initializer remains.
        if (blockListsObj != null) {
            blockLists = gson.fromJson(blockListsObj, Map.class);
        }
    }

    String toJSON() {
        Gson gson = new Gson();

        JsonObject object = new JsonObject();

        JsonArray array = new JsonArray();
        for (BLECredential credential : credentials) {
            array.add(credential.toJsonObject());
        }

        object.add(ICTCredentialStoreKey, array);
        object.add(ICTSaltStoreKey, gson.toJsonTree(salts));
        object.add(ICTWirelessCredentialsStoreKey, gson.toJsonTree(wirelessCredentials));
        // Block lists are written even when empty, so the key is present on the next load.
        object.add(ICTBlockListStoreKey, gson.toJsonTree(blockLists));

        return gson.toJson(object);
    }

    void tokenFromJSON(String json) {
        Gson gson = new Gson();
        JsonObject object = gson.fromJson(json, JsonObject.class);
        // Keeps the object's compact JSON text rather than the input string exactly as given.
        ICT_Token = object.toString();
    }


}
