package model;

/**
 * Status and error codes reported through BeaconEventListener.onError.
 */
public enum BbErrorCode {
    BB_TERMS_AGREED,
    BB_TERMS_NOTAGREED,
    BB_ERROR_PERMISSION_DENIED,
    BB_ERROR_AUTHENTICATION
}
