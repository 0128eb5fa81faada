/*
 * Holds three layout id constants as fixed int values that other code reads by field name.
 */
package app.geo.config;

/**
 * Resource ids.
 */
public final class LayoutIds {
	public static final int activityBbTerms = 2131427356;
	public static final int layoutThird = 2131427357;
	public static final int activityBbRichPush = 2131427415;
}
