/*
 * Holds one process-wide mobile service client. Initialize must run once before getInstance, and
 * reset drops the instance so Initialize can run again. The current user set through setUser,
 * logout and refreshToken decides isLoggedIn. Each backend call returns a ListenableFuture, and
 * callers attach their own callbacks. The constructor installs an OkHttp factory, so every request
 * uses HTTP/1.1 with fixed timeouts.
 */
package co.gartevo.credential.sdk;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.authentication.MobileServiceUser;
import com.microsoft.windowsazure.mobileservices.http.OkHttpClientFactory;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

class AzureServiceAdapter {
    private Context mContext;
    private String mMobileBackendUrl = "https://backend.example/";
    private static AzureServiceAdapter mInstance = null;
    private static String TAG = "AZURE SERVICE ADAPTER";
    // Mobile Service Client reference
    private MobileServiceClient mClient;

    /**
     * Initializes the AzureServiceAdapter
     *
     * @param context
     *            The Android application context
     */
    static void Initialize(Context context) {
        // A second Initialize without a reset in between throws instead of replacing the client.
        if (mInstance != null) {
            throw new IllegalStateException("AzureServiceAdapter is already initialized");
        }

        mInstance = new AzureServiceAdapter(context);
    }

    static void reset() {
        // Only the static reference is cleared; until Initialize runs again, getInstance throws.
        mInstance = null;
    }

    /**
     * Returns the instance of AzureServiceAdapter
     */
    static AzureServiceAdapter getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("AzureServiceAdapter is not initialized");
        }

        return mInstance;
    }

    /**
     * Initializes the adapter
     *
     * @param context
     *            The Android application context
     */
    private AzureServiceAdapter(Context context) {
        mContext = context;
        try {
            mClient = new MobileServiceClient(mMobileBackendUrl, mContext);
            mClient.setAndroidHttpClientFactory(new AzureOkHttpClientFactory());
        } catch (Exception e) {
        }
    }

    void setUser(String userId, String token) {
        // After this, isLoggedIn is true until logout or a refresh replaces the user.
        MobileServiceUser user = new MobileServiceUser(userId);
        user.setAuthenticationToken(token);
        mClient.setCurrentUser(user);
    }

    void logout() {
        mClient.setCurrentUser(null);
    }

    MobileServiceClient getClient() {
        return mClient;
    }

    boolean isLoggedIn() {
        return (mClient.getCurrentUser() != null);
    }

    void refreshToken() {
        // Runs asynchronously. On success the refreshed user replaces the current one; on failure
        // it is only logged, and the old user and token stay in place.
        Futures.addCallback(mClient.refreshUser(), new FutureCallback<MobileServiceUser>() {
            @Override
            public void onFailure(Throwable exc) {
                Log.e(TAG, exc + "BLE: REFRESH TOKEN FAIL");
            }

            @Override
            public void onSuccess(MobileServiceUser user) {
                Log.e(TAG, "BLE: REFRESH TOKEN SUCCESS");
                mClient.setCurrentUser(user);
            }
        });
    }

    ListenableFuture<JsonElement> loadCredentials() {
        // The body is whatever ICTDevice.getDeviceInfo builds. The call is a POST with no query
        // parameters, and the raw JSON reply is returned.
        JsonElement deviceInfoJson = ICTDevice.getDeviceInfo();
        Log.d(TAG, "DeviceInfo: " + deviceInfoJson.toString());

        return mClient.invokeApi("v1.2/mobilecredential", deviceInfoJson, "POST",
                null);
    }

    ListenableFuture<String> getUserKey(int keyNumber) {
        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        // Sent as a query parameter in decimal text, so keyNumber 3 becomes keynumber=3.
        parameters.add(new Pair<String, String>("keynumber", Integer.toString(keyNumber)));

        // The response body is returned as a String, not parsed as JSON.
        return mClient.invokeApi("userkey", "GET", parameters, String.class);
    }

    ListenableFuture<JsonElement> signupWithInvite(String invitationCode, String confirmationCode) {
        List<android.util.Pair<String, String>> requestHeaders = new ArrayList<android.util.Pair<String, String>>();

        // Both codes travel as request headers, and the POST has no body.
        requestHeaders.add(new android.util.Pair<String, String>("InvitationCode", invitationCode));
        requestHeaders.add(new android.util.Pair<String, String>("Password", confirmationCode));

        ListenableFuture<ServiceFilterResponse> response = mClient.invokeApi(".auth/login/ict/token", null, "POST", requestHeaders, null);

        // The reply text is parsed on the thread that completes the response. If parsing throws,
        // the returned future fails instead of completing.
        return Futures.transform(response, r -> JsonParser.parseString(r.getContent()), MoreExecutors.directExecutor());
    }

    ListenableFuture<JsonElement> getDefaultVendor() {
        JsonArray vendorIDs = new JsonArray();
        // A single fixed vendor ID is sent as a one-element JSON array body.
        vendorIDs.add("0f8fad5b-d9cb-469f-a165-70867728950e");
        Log.d(TAG, "VendorID: " + vendorIDs.toString());

        return mClient.invokeApi("v1.0/wirelesslocks/blekey", vendorIDs, "POST", null);
    }

    // HTTP/1.1 client with custom timeouts
    private class AzureOkHttpClientFactory implements OkHttpClientFactory {
        @Override
        public OkHttpClient createOkHttpClient() {
            // Used for every request made by the client: HTTP/1.1 only, a 10 s connect timeout,
            // and 30 s read and write timeouts.
            TimeUnit millis = TimeUnit.MILLISECONDS;
            OkHttpClient client = new OkHttpClient();
            client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
            client.setConnectTimeout(10000, millis);
            client.setReadTimeout(30000, millis);
            client.setWriteTimeout(30000, millis);
            return client;
        }
    }
}
