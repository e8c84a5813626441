package co.gartevo.credential.sdk;

import java.util.List;

/**
 * <p>
 * This interface serves as a callback for a credential refresh.
 * It allows the SDK to communicate the result of the credential refresh operation back to the mobile application.
 * </p>
 *
 * <h3>Callback Behavior</h3>
 * <ul>
 *     <li>If the operation is successful, {@code onCredentialsLoaded} is called with both the full list of credentials
 *     and the current credential.</li>
 *     <li>If the operation fails, {@code onCredentialLoadFailed} is called.</li>
 * </ul>
 */
public interface RefreshCredentialsCallback {

    /**
     * Called when the credential refresh operation fails.
     */
    void onCredentialLoadFailed();

    /**
     * Called when the credentials have been refreshed successfully.
     *
     * @param credentials the list of credentials that have been loaded.
     * @param currentCredential the current credential.
     */
    void onCredentialsLoaded(List<BLECredential> credentials, BLECredential currentCredential);
}
