package model;

/**
 * NORMAL shows a positive and a negative button, POPUP a close button only.
 */
public enum DialogStyle {
    NORMAL,
    POPUP
}
