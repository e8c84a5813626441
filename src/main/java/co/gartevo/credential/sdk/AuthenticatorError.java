/*
 * Error kinds passed to the authenticator listener's onError; BLECommsHandler reports
 * SessionFailed.
 */
package co.gartevo.credential.sdk;

enum AuthenticatorError {
    SessionFailed,
    SaltInvalid
}
