/*
 * Shows a terms-of-use page in a WebView, restyles it from the optional `controller` and intent
 * extras, and reports the user's choice. `onCreate` applies the styles, builds the page URL from
 * the configured terms URL plus the `key.bb.apiKey` extra, and starts the load. `ScrollWebView`
 * reports each scroll back to this activity, which enables the buttons and dismisses the balloon
 * as the user reads. `loadError` is shared between the WebViewClient callbacks and the reload
 * button. `sslErrorHandler` is shared between the SSL callback and the dialog buttons that cancel
 * the load.
 */
package jp.valnerio.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.beacon.log.DeviceStore
import app.geo.config.BeaconConfig
import app.geo.config.LayoutIds
import app.geo.config.MiscIds
import config.ViewIds
import jp.valnerio.manager.BbManager
import jp.valnerio.view.BbTermsBalloonView
import model.BbErrorCode
import model.DialogStyle
import listener.DialogButtonListener
import core.AppInitializer
import core.TermsController
import dialog.MessageDialogFragment
import util.Logger

/**
 * Implements DialogButtonListener so the SSL error dialog's buttons call back into this activity.
 */
class BbTermsActivity : AppCompatActivity(), DialogButtonListener {

    private val logTag = BbTermsActivity::class.java.simpleName
    /**
     * Set when the main page fails and cleared by reload; while set, onPageFinished leaves the
     * buttons hidden.
     */
    private var loadError = false
    /**
     * Holds the pending SSL decision from onReceivedSslError until one of the dialog buttons
     * cancels it.
     */
    private var sslErrorHandler: SslErrorHandler? = null
    /**
     * Source of the user-chosen colors and sizes; when it is null, every lookup falls back to a
     * default or leaves the view unchanged.
     */
    private var controller: TermsController? = null

    /**
     * A WebView subclass that exposes scroll-position tests and forwards each scroll to
     * `listener`; the layout view `wbBbTerms` must be this type, because the activity casts to it
     * and looks it up as it.
     */
    class ScrollWebView(context: Context?, attrs: AttributeSet?) : WebView(context!!, attrs) {
        private val logTag: String = ScrollWebView::class.java.simpleName

        interface ScrollListener {
            fun onScroll()
        }

        /**
         * Assigned only after the one-second delay in onPageFinished, so scrolls before then reach
         * no listener.
         */
        var listener: ScrollListener? = null

        /**
         * True once the offset reaches the scrollable excess, e.g. range 3000, height 1000, offset
         * 2000 gives 2000 <= 2000.
         */
        val isAtBottom: Boolean
            get() = computeVerticalScrollRange() - measuredHeight <= computeVerticalScrollOffset()

        /**
         * Fraction of the scrollable excess already passed, compared strictly above 0.1, e.g.
         * offset 250 of excess 2000 gives 0.125 (true) and offset 200 gives exactly 0.1 (false).
         */
        val hasScrolledEnough: Boolean
            get() = 1.0f * computeVerticalScrollOffset() / (computeVerticalScrollRange() - measuredHeight) >
                0.1f

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)

            // Check if this view has been scrolled to the bottom.
            if (isAtBottom) {
                Logger.log(logTag, "ScrollToBottom")
            }

            // Calls the listener on every scroll change, whether or not the bottom was reached;
            // the activity decides what to do.
            listener?.onScroll()
        }
    }

    private fun onReloadClick(view: View) {
        // Cleared before reloading so that onPageFinished for the new load shows the buttons
        // again.
        loadError = false

        val wb = findViewById<WebView>(ViewIds.wbBbTerms)
        // Builds the same URL form as onCreate: the terms URL, then `?key=` and the API key extra.
        val url = BeaconConfig.accessor.termsOfUseUrl + "?key=" +
                intent.getStringExtra("key.bb.apiKey")
        wb.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadTermsPage(wb: WebView, url: String?) {

        wb.settings.javaScriptEnabled = true
        wb.webChromeClient = WebChromeClient()
        wb.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // A failed load also finishes loading notfound.html, and this return keeps that
                // page from showing agree and disagree.
                if (loadError) {
                    return
                }

                // Agree is always shown after a successful load, and disagree only when the
                // `key.bb.AgreeBtnEnable` extra is true.
                findViewById<Button>(ViewIds.agreeButton).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.disagreeButton).visibility =
                        if (intent.getBooleanExtra("key.bb.AgreeBtnEnable", false))
                            View.VISIBLE
                        else
                            View.GONE
                findViewById<Button>(ViewIds.reloadButton).visibility = View.GONE

                // JavaScriptで文字色・背景色・文字サイズを変更
                val textColor: String = controller?.getValueTextColor() ?: "000000"
                val bgColor: String = controller?.getValueBgColor() ?: "ffffff"
                val fontSize: Int = controller?.getValueFontSize() ?: 12

                // With the defaults the script sets color "#000000", backgroundColor "#ffffff" and
                // fontSize "12pt" on the page body.
                var js: String = "javascript:document.body.style" + "" +
                    ".color = \"#"+textColor+"\"; document.body.style" +
                    ".backgroundColor = \"#"+bgColor+"\"; document.body.style" +
                    ".fontSize = \""+fontSize+"pt\";"
                view?.evaluateJavascript(js, null)

                if (intent.getBooleanExtra("key.bb.NeedScrollToAgree", false)) {
                    // バルーンを表示
                    findViewById<BbTermsBalloonView>(ViewIds.balloon).visibility = View.VISIBLE
                }

                // 遅延後にスクロール検出を開始
                val handler = Handler()
                // The Handler is created on the UI thread that runs onPageFinished, so the delayed
                // block runs there too.
                handler.postDelayed({
                    // WebViewにスクロールリスナーを適用
                    val wb = view as ScrollWebView
                    wb.listener = object : ScrollWebView.ScrollListener {
                        override fun onScroll() {
                            enableButtonsIfScrolled()
                            adjustBalloon()
                        }
                    }

                    // Called once directly, because a page short enough to fit on screen never
                    // scrolls and would otherwise never enable the buttons or dismiss the balloon.
                    enableButtonsIfScrolled()
                    adjustBalloon()
                }, 1000L)
            }

            // Older form of the error callback, with no request to tell the main frame from
            // subresources.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Replaces the page with the bundled error page and swaps agree and disagree for
                // the reload button.
                view?.loadUrl("file:///android_asset/notfound.html")
                loadError = true

                findViewById<Button>(ViewIds.agreeButton).visibility = View.GONE
                findViewById<Button>(ViewIds.disagreeButton).visibility = View.GONE
                findViewById<Button>(ViewIds.reloadButton).visibility = View.VISIBLE
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page itself failing replaces it; a failed image or script leaves it as it is.
                if (request?.isForMainFrame == false) {
                    return
                }
                view.loadUrl("file:///android_asset/notfound.html")
                loadError = true

                findViewById<Button>(ViewIds.agreeButton).visibility = View.GONE
                findViewById<Button>(ViewIds.disagreeButton).visibility = View.GONE
                findViewById<Button>(ViewIds.reloadButton).visibility = View.VISIBLE
            }

            override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
                // The credentials go only to the terms page's own host; any other host is refused.
                if (host == Uri.parse(BeaconConfig.accessor.termsOfUseUrl).host) {
                    handler?.proceed(BeaconConfig.accessor.testUserName, BeaconConfig.accessor.testApiKey)
                } else {
                    handler?.cancel()
                }
            }

            // Keeps the handler rather than deciding here; the load waits until a dialog button
            // calls cancel on it.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                sslErrorHandler = handler

                // SSLエラーダイアログ表示
                showSslErrorDialog()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false// falseを返してWebView内で読み込む
            }
        }

        wb.loadUrl(url!!)
    }

    /**
     * Returns a color only for exactly six characters that Color.parseColor accepts after a `#`,
     * e.g. "ff0000"; "#ff0000" (seven characters) and "zzzzzz" (parse throws) both return null.
     */
    private fun parseColor(hex: String?): Int? {

        var result: Int? = null
        if (hex != null) {
            // バリデーションチェック
            if (hex.length == 6) {
                try {
                    result = Color.parseColor("#" + hex)
                } catch (ignore: Exception) {
                }

            }
        }

        return result

    }

    /**
     * Runs in onCreate before the page load starts, so the buttons already carry their colors and
     * disabled state when onPageFinished makes them visible.
     */
    private fun applyCustomStyles() {

        // タイトルテキストの初期化
        val ctrl = controller
        var titleBGColor: Int? = parseColor(ctrl?.getValueBarBgColor())
        var titleTextColor: Int? = parseColor(ctrl?.getValueBarTextColor())
        val titleTextSize: Int = ctrl?.getValueBarTextSize() ?: -1
        Logger.log(logTag,"titleBGColor:" + titleBGColor + "  titleTextColor:" + titleTextColor + "  titleTextSize:" + titleTextSize)

        // タイトル
        if (titleBGColor != null || titleTextColor != null) {
            // テーマ由来タイトルを非表示
            supportActionBar?.hide()

            // TextView のタイトル初期化
            val textView = findViewById<TextView>(ViewIds.titleView)
            textView.visibility = View.VISIBLE
            if (titleBGColor != null) {
                textView.setBackgroundColor(titleBGColor)
            }
            if (titleTextColor != null) {
                textView.setTextColor(titleTextColor)
            }
        }


        // ボタン 個別指定が存在する場合は独自に初期化する
        val controller = this.controller
        val agreeBtnBgC: Int? = parseColor(controller?.getValueAgreeBtnBgColor())
        val agreeBtnTextC: Int? = parseColor(controller?.getValueAgreeBtnTextColor())
        val disagreeBtnBgC: Int? = parseColor(controller?.getValueDisagreeBtnBgColor())
        val disagreeBtnTextC: Int? = parseColor(controller?.getValueDisagreeBtnTextColor())

        val agreeBtn = findViewById<Button>(ViewIds.agreeButton)
        val disagreeBtn = findViewById<Button>(ViewIds.disagreeButton)
        if (agreeBtnBgC != null) {
            agreeBtn.setBackgroundColor(agreeBtnBgC)
        }
        if (agreeBtnTextC != null) {
            agreeBtn.setTextColor(agreeBtnTextC)
        }
        if (disagreeBtnBgC != null) {
            disagreeBtn.setBackgroundColor(disagreeBtnBgC)
        }
        if (disagreeBtnTextC != null) {
            disagreeBtn.setTextColor(disagreeBtnTextC)
        }

        if (!intent.getBooleanExtra("key.bb.AgreeBtnEnable", false)) {
            // 同意しないボタンの表示フラグがOFFの場合、同意しないボタンを表示しない
            disagreeBtn.visibility = View.GONE
        }

        // ユーザー定義の Balloon を設定
        val ctrlBalloon = this.controller
        val balloonView = findViewById<BbTermsBalloonView>(ViewIds.balloon)
        val balloonMessage = intent.getStringExtra("key.bb.ScrollMessage")
        val balloonBGColor: Int? = parseColor(ctrlBalloon?.getValueBalloonBgColor())
        val balloonTextColor: Int? = parseColor(ctrlBalloon?.getValueBalloonTextColor())

        // メッセージの変更
        if (balloonMessage != null) {
            balloonView.textView.text = balloonMessage
        }

        if (balloonBGColor != null) {
            balloonView.bgColor = balloonBGColor
        }

        if (balloonTextColor != null) {
            balloonView.textView.setTextColor(balloonTextColor)
        }

        // Both buttons stay dimmed and disabled until enableButtonsIfScrolled sees the page at its
        // bottom.
        if (intent.getBooleanExtra("key.bb.NeedScrollToAgree", false)) {
            // スクロールして確認要求が有効な場合、同意・非同意ボタンを無効化
            agreeBtn.isEnabled = false
            agreeBtn.alpha = 0.6f
            disagreeBtn.isEnabled = false
            disagreeBtn.alpha = 0.6f
        }
    }

    private fun onAgreeClick(view: View) {
        agreeTerms()
    }

    private fun onDisagreeClick(view: View) {
        declineTerms()
    }

    /**
     * Records the agreement time before notifying BbManager, and closes the activity last.
     */
    private fun agreeTerms() {
        // 利用規約に同意した時刻を記録
        DeviceStore.getInstance().commitUserAgreed(termsAgreedTime = System.currentTimeMillis())

        // BbManager から利用規約に同意フラグを返す
        BbManager.getInstance(applicationContext).notifyStatus(BbErrorCode.BB_TERMS_AGREED, "")

        finish()
    }

    /**
     * Records no time; it only notifies BbManager and closes the activity.
     */
    private fun declineTerms() {
        // BbManager から利用規約に同意しない（拒否）フラグを返す
        BbManager.getInstance(applicationContext).notifyStatus(BbErrorCode.BB_TERMS_NOTAGREED, "")

        finish()
    }

    private fun showSslErrorDialog() {
        // SSLエラーダイアログの表示
        val bundle = Bundle()
        bundle.putString(BeaconConfig.accessor.dialogMessageKey, getString(MiscIds.bbSslErrorMessage))
        bundle.putSerializable(BeaconConfig.accessor.dialogStyleKey, DialogStyle.NORMAL)
        // Shown under the tag "SSL_ERROR"; whichever button is pressed arrives at
        // onNegativeButtonClicked or onPositiveButtonClicked.
        MessageDialogFragment.newInstance(bundle).show(supportFragmentManager, "SSL_ERROR")
    }

    override fun onNegativeButtonClicked(dialog: MessageDialogFragment) {
        // Cancel the current load
        sslErrorHandler?.cancel()
    }

    override fun onPositiveButtonClicked(dialog: MessageDialogFragment) {
        // A page whose certificate is not trusted is never loaded: OK cancels the load too.
        sslErrorHandler?.cancel()
    }

    /**
     * Only enables the buttons and never disables them again, so once the bottom has been reached
     * they stay usable even if the user scrolls back up.
     */
    fun enableButtonsIfScrolled() {
        val wb = findViewById<ScrollWebView>(ViewIds.wbBbTerms)
        if (wb.isAtBottom) {
            if (intent.getBooleanExtra("key.bb.NeedScrollToAgree", false)) {
                val agreeBtn = findViewById<Button>(ViewIds.agreeButton)
                agreeBtn.isEnabled = true
                agreeBtn.alpha = 1.0f
                val disagreeBtn = findViewById<Button>(ViewIds.disagreeButton)
                disagreeBtn.isEnabled = true
                disagreeBtn.alpha = 1.0f
            }
        }
    }

    /**
     * setContentView must come first, because applyCustomStyles and loadTermsPage look up views in
     * this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(LayoutIds.activityBbTerms)

        AppInitializer.initialize(applicationContext)

        // ユーザー指定のスタイル適用
        applyCustomStyles()

        val wb = findViewById<WebView>(ViewIds.wbBbTerms)
        val url = BeaconConfig.accessor.termsOfUseUrl + "?key=" + intent.getStringExtra("key.bb.apiKey")
        // The load runs asynchronously, so the click listeners below are in place before any
        // WebViewClient callback can show the buttons.
        loadTermsPage(wb, url)

        findViewById<Button>(ViewIds.agreeButton).setOnClickListener { v -> onAgreeClick(v) }
        findViewById<Button>(ViewIds.disagreeButton).setOnClickListener { v -> onDisagreeClick(v) }
        findViewById<Button>(ViewIds.reloadButton).setOnClickListener { v -> onReloadClick(v) }
    }

    /**
     * Dismisses the balloon once the user reaches the bottom or passes 10% of the scrollable
     * excess; it runs on every scroll, so dismiss may be called many times.
     */
    fun adjustBalloon() {
        val wb = findViewById<ScrollWebView>(ViewIds.wbBbTerms)
        if (wb.isAtBottom || wb.hasScrolledEnough) {
            val balloonView = findViewById<BbTermsBalloonView>(ViewIds.balloon)
            balloonView.dismiss()
        }
    }

    companion object

}
