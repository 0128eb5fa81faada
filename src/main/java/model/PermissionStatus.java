package model;

/**
 * Location permission state.
 */
public enum PermissionStatus {
    NOT,
    GRANTED
}
