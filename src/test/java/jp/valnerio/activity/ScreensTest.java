/*
 * Robolectric tests that start the terms, rich push and popup activities and then drive them by
 * calling their WebViewClient callbacks directly, clicking their buttons and reading their
 * dialogs. The terms helper goes through BbManager.confirmTermsOfUse and builds the activity from
 * the intent that call started. It installs a proxy listener that adds every onError code to the
 * shared codes list, which the assertions then compare. Dialog checks idle the main looper first
 * so that a posted show has run, and request and listener objects are java.lang.reflect proxies
 * rather than written classes.
 */
package jp.valnerio.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.geo.config.BeaconConfig;
import jp.co.cylalix.chuun.AppHarness;
import jp.co.cylalix.chuun.R;
import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.BeaconEventListener;
import jp.valnerio.view.BbTermsBalloonView;
import model.BbErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The terms, rich push and popup screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set again by setUp before every test, so each test gets the context of a freshly reset
     * harness.
     */
    private Context ctx;
    /**
     * Holds the first argument of each onError call, in call order; only the listener installed by
     * terms() adds to it, so tests that never call terms() leave it empty.
     */
    private final List<Object> codes = new ArrayList<>();

    /** A page 5000 px tall, so the terms screen can tell when it is scrolled to the bottom. */
    @Implements(WebView.class)
    public static class TallPage extends ShadowWebView {
        /**
         * A fixed range makes the page height known, so a test can compute the offset at which the
         * view counts as scrolled to the end.
         */
        @Implementation
        protected int computeVerticalScrollRange() {
            return 5000;
        }

        @Implementation
        protected int computeVerticalScrollOffset() {
            // Ties the reported offset to the real scroll position, so wb.scrollTo moves it; at
            // scrollY = 5000 - height, offset plus view height reaches the 5000 range.
            return realView.getScrollY();
        }
    }

    @Before
    public void setUp() throws Exception {
        ctx = AppHarness.reset();
    }

    /**
     * Builds a dynamic proxy for one interface, routing every call to h; a handler returning null
     * for a method with a primitive return type would fail when the result is unboxed.
     */
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(ScreensTest.class.getClassLoader(), new Class<?>[] {type}, h));
    }

    /** Starts the terms screen through BbManager, as the valnerio channel does, from the intent it starts. */
    private BbTermsActivity terms(boolean showNoAgree, boolean scroll) {
        BbManager manager = BbManager.getInstance(ctx);
        manager.setApiKey("demo-api-key");
        // Only onError is recorded; every other listener call returns null, which is fine for void
        // methods.
        manager.listener = proxy(BeaconEventListener.class, (p, m, a) -> {
            if (m.getName().equals("onError")) {
                codes.add(a[0]);
            }
            return null;
        });
        // The text passed last is what the balloon later shows in termsScrollGateAndDisagree.
        manager.confirmTermsOfUse(false, showNoAgree, scroll, "Scroll!");
        // setup() runs create, start and resume, so the WebView has loaded and its client is set
        // before the test reads them.
        return Robolectric.buildActivity(BbTermsActivity.class, next()).setup().get();
    }

    private static Intent next() {
        // Each call removes the intent it returns, and returns null once none are left, which the
        // already-agreed check relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static WebViewClient client(WebView wb) {
        return shadowOf(wb).getWebViewClient();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static AlertDialog dialog() {
        // Dialogs are shown through posted work, so the looper must run before getLatestDialog can
        // see the new one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** An SSL error opens the dialog, and either button cancels the load. */
    private static void sslDialog(Activity a, WebView wb) {
        StringBuilder said = new StringBuilder();
        // Two rounds, one per button; each fires a new SSL error with its own handler, and both
        // append to the same said buffer.
        for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            client(wb).onReceivedSslError(wb, new SslErrorHandler() {
                @Override
                public void proceed() {
                    said.append("proceed ");
                }

                @Override
                public void cancel() {
                    said.append("cancel");
                }
            }, null);
            AlertDialog d = dialog();
            assertEquals(a.getString(R.string.bb_ssl_error_message), text(d, android.R.id.message));
            d.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly two cancels and no proceed: the positive button cancels too, so no SSL error
        // ever lets the page load.
        assertEquals("cancelcancel", said.toString());
    }

    @Test
    public void termsAgreeIsRecordedAndReported() {
        BbTermsActivity a = terms(true, false);
        WebView wb = a.findViewById(R.id.wbBbTerms);
        // The load URL is the configured terms URL with the key set in terms() added as a query
        // parameter.
        assertEquals(BeaconConfig.accessor.getTermsOfUseUrl() + "?key=demo-api-key", shadowOf(wb).getLastLoadedUrl());
        client(wb).onPageFinished(wb, null);
        // With showNoAgree true the disagree button is shown once the page has finished.
        assertEquals(VISIBLE, shown(a, R.id.disagreeButton));
        a.findViewById(R.id.agreeButton).performClick();
        assertTrue(BbManager.getInstance(ctx).isTermsAgreed());
        // Agreement is reported through onError with BB_TERMS_AGREED, not through a separate
        // callback.
        assertEquals(List.of(BbErrorCode.BB_TERMS_AGREED), codes);
        assertTrue(a.isFinishing());
        // Already agreed: reported at once, no screen.
        BbManager.getInstance(ctx).confirmTermsOfUse(true, true, false, null);
        assertNull(next());
        assertEquals(2, codes.size());
    }

    @Test
    @Config(shadows = TallPage.class)
    public void termsScrollGateAndDisagree() {
        BbTermsActivity a = terms(false, true);
        WebView wb = a.findViewById(R.id.wbBbTerms);
        View agree = a.findViewById(R.id.agreeButton);
        View no = a.findViewById(R.id.disagreeButton);
        BbTermsBalloonView balloon = a.findViewById(R.id.balloon);
        client(wb).onPageFinished(wb, null);
        // Lets delayed work scheduled after the page finished run before the button state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(agree.isEnabled() || no.isEnabled());
        // Disabled buttons are dimmed to 0.6 alpha; the alpha returns to 1 when they are enabled.
        assertEquals(0.6f, agree.getAlpha(), 0);
        assertEquals(0.6f, no.getAlpha(), 0);
        assertEquals(GONE, no.getVisibility());
        assertEquals(VISIBLE, balloon.getVisibility());
        assertEquals("Scroll!", balloon.getTextView().getText().toString());
        // 1000 px of 5000 is enough to hide the balloon but not to reach the end, so agree stays
        // disabled.
        wb.scrollTo(0, 1000);
        assertEquals(GONE, balloon.getVisibility());
        assertFalse(agree.isEnabled());
        // This is the end position: offset plus view height equals the 5000 range, which enables
        // both buttons.
        wb.scrollTo(0, 5000 - wb.getHeight());
        assertTrue(agree.isEnabled() && no.isEnabled());
        assertEquals(1f, agree.getAlpha(), 0);
        no.performClick();
        // Disagreeing reports BB_TERMS_NOTAGREED and closes the screen.
        assertEquals(List.of(BbErrorCode.BB_TERMS_NOTAGREED), codes);
        assertTrue(a.isFinishing());
    }

    @Test
    public void termsLoadErrorReloadAndSsl() {
        BbTermsActivity a = terms(true, false);
        WebView wb = a.findViewById(R.id.wbBbTerms);
        String url = shadowOf(wb).getLastLoadedUrl();
        client(wb).onPageFinished(wb, null);
        // A failed sub-resource (not main frame) neither reloads the page nor changes the buttons.
        client(wb).onReceivedError(wb, request(url + "/logo.png", false), null);
        assertEquals(url, shadowOf(wb).getLastLoadedUrl());
        assertEquals(VISIBLE, shown(a, R.id.agreeButton));
        // A failed main-frame load, once finished, swaps agree for reload and leaves another URL
        // as the last load.
        client(wb).onReceivedError(wb, link(url), null);
        client(wb).onPageFinished(wb, null);
        assertEquals(VISIBLE, shown(a, R.id.reloadButton));
        assertEquals(GONE, shown(a, R.id.agreeButton));
        assertNotEquals(url, shadowOf(wb).getLastLoadedUrl());
        // Reload loads the original terms URL again, and a successful finish restores agree.
        a.findViewById(R.id.reloadButton).performClick();
        assertEquals(url, shadowOf(wb).getLastLoadedUrl());
        client(wb).onPageFinished(wb, null);
        assertEquals(GONE, shown(a, R.id.reloadButton));
        assertEquals(VISIBLE, shown(a, R.id.agreeButton));
        sslDialog(a, wb);
        List<String> auth = new ArrayList<>();
        // Only the terms page's own host receives credentials; any other host is refused through
        // cancel.
        for (String host : new String[] {Uri.parse(url).getHost(), "other.example"}) {
            client(wb).onReceivedHttpAuthRequest(wb, new HttpAuthHandler() {
                @Override
                public void proceed(String user, String password) {
                    auth.add(host + " " + user + " " + password);
                }

                @Override
                public void cancel() {
                    auth.add(host + " refused");
                }
            }, host, "realm");
        }
        assertEquals(List.of(Uri.parse(url).getHost() + " demo_user TEST_API_KEY_PLACEHOLDER", "other.example refused"), auth);
    }

    private BbRichPushActivity richPush(String url) {
        // The page to show comes only from this extra.
        Intent intent = new Intent(ctx, BbRichPushActivity.class).putExtra("key.bb.notification.richUrl", url);
        return Robolectric.buildActivity(BbRichPushActivity.class, intent).setup().get();
    }

    private static WebResourceRequest link(String url) {
        return request(url, true);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // isForMainFrame answers the given flag; every other call gets the parsed Uri, which suits
        // getUrl, while a call expecting another type would fail with ClassCastException.
        return proxy(WebResourceRequest.class, (p, m, a) -> m.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    @Test
    public void richPushLoadsRetriesAndOpensExternalLinks() {
        String url = "https://example.com/rich";
        BbRichPushActivity a = richPush(url);
        WebView wb = a.findViewById(R.id.wb_bb_rich_push);
        client(wb).onPageFinished(wb, null);
        client(wb).onReceivedError(wb, request(url + "/logo.png", false), null);
        assertEquals(url, shadowOf(wb).getLastLoadedUrl());
        assertEquals(VISIBLE, shown(a, R.id.btn_bb_close));
        client(wb).onReceivedError(wb, link(url), null);
        client(wb).onPageFinished(wb, null);
        assertEquals(VISIBLE, shown(a, R.id.btn_bb_retry));
        assertEquals(GONE, shown(a, R.id.btn_bb_close));
        a.findViewById(R.id.btn_bb_retry).performClick();
        assertEquals(url, shadowOf(wb).getLastLoadedUrl());
        client(wb).onPageFinished(wb, null);
        assertEquals(GONE, shown(a, R.id.btn_bb_retry));
        assertEquals(VISIBLE, shown(a, R.id.btn_bb_close));
        sslDialog(a, wb);
        // A link within the page's own URL stays in the WebView, so the client returns false.
        assertFalse(client(wb).shouldOverrideUrlLoading(wb, link(url + "?page=2")));
        // With activity checking on, starting an intent no app can handle throws; the client still
        // returns true and the screen stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(wb).shouldOverrideUrlLoading(wb, link("nothing:opens-this")));
        assertFalse(a.isFinishing());
        // Checking off lets the started ACTION_VIEW intents be recorded for next().
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // The external_link=true query sends the same URL to an ACTION_VIEW intent instead of the
        // WebView.
        assertTrue(client(wb).shouldOverrideUrlLoading(wb, link(url + "?external_link=true")));
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url + "?external_link=true"), browser.getData());
        // Non-web schemes also leave through ACTION_VIEW, and after these handoffs the activity is
        // finishing.
        assertTrue(client(wb).shouldOverrideUrlLoading(wb, link("tel:123")));
        assertEquals(Uri.parse("tel:123"), next().getData());
        assertTrue(a.isFinishing());
        // A fresh activity, so the close button is tested apart from the handoffs above.
        BbRichPushActivity b = richPush(url);
        b.findViewById(R.id.btn_bb_close).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void popupShowsTheDialogAndCloses() {
        Intent intent = new Intent(ctx, BbPopupActivity.class).putExtra("key.bb.dialog.title", "T").putExtra("key.bb.dialog.message", "M");
        BbPopupActivity a = Robolectric.buildActivity(BbPopupActivity.class, intent).setup().get();
        AlertDialog d = dialog();
        assertEquals("T M", text(d, R.id.alertTitle) + " " + text(d, android.R.id.message));
        // The popup shows only the negative button; the positive one is hidden.
        assertEquals(GONE, d.getButton(BUTTON_POSITIVE).getVisibility());
        d.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
        // Started without title or message extras, the popup finishes at once.
        assertTrue(Robolectric.buildActivity(BbPopupActivity.class).setup().get().isFinishing());
    }
}
