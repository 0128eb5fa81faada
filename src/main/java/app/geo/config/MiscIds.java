/*
 * Holds a single fixed int id constant for callers to reference by name.
 */
package app.geo.config;

/**
 * Resource ids.
 */
public final class MiscIds {
	public static final int bbSslErrorMessage = 2131689507;
}
