/*
 * Shows a rich push page in a WebView. onCreate sets the layout, initialises the app and loads the
 * URL stored under CONTENT_RICH_URL through the WebViewClient built in setupWebView. The hasError
 * flag is shared by that client and the retry button, and it decides which of the close and retry
 * buttons is visible once a page finishes. Plain http or https links stay in the WebView; other
 * links, and links marked external_link=true, are handed to another app and this activity
 * finishes. An SSL error stores its handler and shows a dialog in which either button cancels the
 * load.
 */
package jp.valnerio.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import app.geo.config.BeaconConfig;
import app.geo.config.LayoutIds;
import app.geo.config.MiscIds;
import config.ViewIds;
import core.AppInitializer;
import dialog.MessageDialogFragment;
import jp.valnerio.activity.BbRichPushActivity.Companion.NotificationExtra;
import listener.DialogButtonListener;
import model.DialogStyle;

public final class BbRichPushActivity extends AppCompatActivity implements DialogButtonListener {
    public static final Companion Companion = new Companion();

    /**
     * Holds the handler from the latest SSL error so the dialog callbacks can cancel that load. It
     * stays null until such an error arrives.
     */
    private SslErrorHandler sslHandler;
    /**
     * Set when the main page fails and cleared on retry. onPageFinished restores the close button
     * only while this is false, so the finish of the not-found page does not hide the retry
     * button.
     */
    private boolean hasError;
    private final String tag;

    /**
     * Notification extra keys.
     */
    public static final class Companion {
        public enum NotificationExtra {
            CONTENT_RICH_URL("key.bb.notification.richUrl");

            private final String key;

            NotificationExtra(String key) {
                this.key = key;
            }

            public String getKey() {
                return key;
            }
        }

        private Companion() {
        }
    }

    public BbRichPushActivity() {
        tag = BbRichPushActivity.class.getSimpleName();
    }

    private final void finishActivity() {
        finish();
    }

    /**
     * Accepts only a six-character hex string: "ff8800" becomes "#ff8800" and is passed to
     * Color.parseColor. Null, any other length or a failed parse returns -1, which
     * applyButtonColors reads as no colour.
     */
    private final int parseHexColor(String hexStr) {
        if (hexStr != null && hexStr.length() == 6) {
            try {
                return Color.parseColor("#" + hexStr);
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    private final void applyButtonColors() {
        final int bgColor = parseHexColor(null);
        final int txtColor = parseHexColor(null);

        Button btnDefaultCancel = findViewById(ViewIds.btn_bb_close);
        if (bgColor != -1) {
            btnDefaultCancel.setBackgroundColor(bgColor);
        }
        if (txtColor != -1) {
            btnDefaultCancel.setTextColor(txtColor);
        }
    }

    private static final void onCancelClicked(BbRichPushActivity activity, View view) {
        activity.finishActivity();
    }

    private static final void onRetryClicked(BbRichPushActivity activity, View view) {
        // Cleared before reloading, so that the onPageFinished of a successful reload brings back
        // the close button and hides retry.
        activity.hasError = false;
        final WebView webView = activity.findViewById(ViewIds.wb_bb_rich_push);
        final String contentRichUrl = activity.getIntent().getStringExtra(NotificationExtra.CONTENT_RICH_URL.getKey());
        // Throws if the intent has no URL extra, the same as the first load in setupWebView.
        Objects.requireNonNull(contentRichUrl);
        webView.loadUrl(contentRichUrl);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private final void setupWebView(WebView webView, String requestUrl) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!hasError) {
                    findViewById(ViewIds.btn_bb_close).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.btn_bb_retry).setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with the bundled not-found asset, then swaps the close
                // button for retry. Setting the flag here keeps retry visible when that asset's
                // onPageFinished runs later.
                if (view != null) {
                    view.loadUrl("file:///android_asset/notfound.html");
                }
                hasError = true;
                findViewById(ViewIds.btn_bb_close).setVisibility(View.GONE);
                findViewById(ViewIds.btn_bb_retry).setVisibility(View.VISIBLE);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                // Only the page itself failing replaces it; a failed image or script leaves it as it is.
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                // A failure of the main frame, or a null request, is handled the same way as in
                // the older overload.
                view.loadUrl("file:///android_asset/notfound.html");
                hasError = true;
                findViewById(ViewIds.btn_bb_close).setVisibility(View.GONE);
                findViewById(ViewIds.btn_bb_retry).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request == null ? null : request.getUrl();

                // An https link without the parameter returns false and stays in the WebView. An
                // https link with external_link=true, or a mailto: link, goes to the else branch.
                // A null request gives a null URI, which also takes the else branch.
                if ((Objects.equals(uri == null ? null : uri.getScheme(), "http") ||
                        Objects.equals(uri == null ? null : uri.getScheme(), "https"))
                        && !Objects.equals(uri.getQueryParameter("external_link"), "true")) {
                    /*
                        Just show content.
                    */
                } else {
                    // Clearing the component and selector means the intent is resolved only by its
                    // action, category and data. NEW_TASK starts the other app outside this
                    // activity's task, and this activity finishes only if that start succeeds.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A link that no installed app opens leaves the page as it is.
                    try {
                        startActivity(intent);
                        finishActivity();
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Callback variant that receives the URL as a string; it applies the same rules as
                // the request overload above.
                Uri uri = Uri.parse(url);

                if ((Objects.equals(uri.getScheme(), "http") || Objects.equals(uri.getScheme(), "https"))
                        && !Objects.equals(uri.getQueryParameter("external_link"), "true")) {
                    /*
                        Just show content.
                    */
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A link that no installed app opens leaves the page as it is.
                    try {
                        startActivity(intent);
                        finishActivity();
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedSslError(
                    WebView view,
                    SslErrorHandler handler,
                    SslError error) {
                // The load is cancelled once the user has read the dialog
                sslHandler = handler;
                showSslErrorDialog();
            }
        });

        // The client is already attached before this first load starts, so its error and link
        // handling apply from the first page on.
        Objects.requireNonNull(requestUrl);
        webView.loadUrl(requestUrl);
    }

    /**
     * Builds the dialog arguments with keys taken from BeaconConfig's accessor: the SSL error
     * message string and the NORMAL style, shown under the tag "SSL_ERROR".
     */
    private final void showSslErrorDialog() {
        final Bundle args = new Bundle();
        final BeaconConfig.ConfigAccessor accessor = BeaconConfig.accessor;
        args.putString(accessor.getDialogMessageKey(), getString(MiscIds.bbSslErrorMessage));
        args.putSerializable(accessor.getDialogStyleKey(), DialogStyle.NORMAL);
        MessageDialogFragment.Companion.newInstance(args).show(getSupportFragmentManager(), "SSL_ERROR");
    }

    @Override
    public void onNegativeButtonClicked(MessageDialogFragment dialog) {
        // The null check covers a button press when no SSL error has stored a handler.
        if (sslHandler != null) {
            sslHandler.cancel();
        }
    }

    @Override
    public void onPositiveButtonClicked(MessageDialogFragment dialog) {
        // A page whose certificate is not trusted is never loaded: OK cancels the load too.
        if (sslHandler != null) {
            sslHandler.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The layout must be set before any findViewById call below, including the ones in
        // applyButtonColors and setupWebView.
        setContentView(LayoutIds.activityBbRichPush);

        AppInitializer.Companion.initialize(getApplicationContext());

        applyButtonColors();

        WebView webView = findViewById(ViewIds.wb_bb_rich_push);
        setupWebView(webView,
                getIntent().getStringExtra(NotificationExtra.CONTENT_RICH_URL.getKey()));

        // The listeners are attached after the first load has started; from then on the
        // WebViewClient controls which button is visible.
        findViewById(ViewIds.btn_bb_close).setOnClickListener(v -> onCancelClicked(BbRichPushActivity.this, v));
        findViewById(ViewIds.btn_bb_retry).setOnClickListener(v -> onRetryClicked(BbRichPushActivity.this, v));
    }
}
