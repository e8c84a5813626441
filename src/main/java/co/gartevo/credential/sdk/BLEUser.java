package co.gartevo.credential.sdk;

/**
 * The backend user: its ID and the mobile service authentication token.
 */
public class BLEUser {
    private final String userId;
    private final String mobileServiceAuthenticationToken;

    BLEUser(String userId, String mobileServiceAuthenticationToken) {
        this.userId = userId;
        this.mobileServiceAuthenticationToken = mobileServiceAuthenticationToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getMobileServiceAuthenticationToken() {
        return mobileServiceAuthenticationToken;
    }
}
