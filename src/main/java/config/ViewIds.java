/*
 * Gives the SDK's screens one place to read resource view ids; each constant equals the generated
 * R.id value of the same name.
 */
package config;

import jp.co.cylalix.chuun.R;

/**
 * View ids the SDK's screens look up (the generated R.id values).
 */
public final class ViewIds {
    /**
     * Renaming a view id in a layout means changing the matching line here too, or this file stops
     * compiling.
     */
    public static final int wb_bb_rich_push = R.id.wb_bb_rich_push;
    public static final int btn_bb_close = R.id.btn_bb_close;
    public static final int btn_bb_retry = R.id.btn_bb_retry;
    public static final int wbBbTerms = R.id.wbBbTerms;
    public static final int agreeButton = R.id.agreeButton;
    public static final int disagreeButton = R.id.disagreeButton;
    public static final int reloadButton = R.id.reloadButton;
    public static final int balloon = R.id.balloon;
    public static final int titleView = R.id.titleView;

    private ViewIds() {
    }
}
