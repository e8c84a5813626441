package co.gartevo.credential.sdk;

/**
 * Callback interface for handling the result of a key request.
 * <p>
 * This interface is used to deliver either a successful result or an error message.
 */
public interface KeyRequestCallback {

    /**
     * Called when the key request has failed.
     *
     * @param errorMessage A message describing what went wrong.
     */
    void onFailure(String errorMessage);

    /**
     * Called when the key request has succeeded.
     *
     * @param key The result of the request.
     */
    void onSuccess(String key);
}
