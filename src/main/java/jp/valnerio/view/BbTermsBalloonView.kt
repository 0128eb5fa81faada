/*
 * A frame holding one padded white text label with a fixed message. Assigning bgColor repaints the
 * frame at once, and dismiss hides it with GONE so it no longer takes layout space.
 */
package jp.valnerio.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import jp.co.cylalix.chuun.R

/**
 * The balloon on the terms screen that asks the user to scroll to the end.
 */
class BbTermsBalloonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val textView: TextView = TextView(context)

    var bgColor: Int = Color.parseColor("#CC333333")
        set(value) {
            field = value
            setBackgroundColor(value)
        }

    init {
        // 8 dp converted to pixels, for example 16 at density 2.0.
        val padding = (8 * resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.setTextColor(Color.WHITE)
        textView.setText(R.string.bb_terms_scroll_message)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Needed because the property initializer stores the default without running the custom
        // setter.
        setBackgroundColor(bgColor)
    }

    fun dismiss() {
        visibility = View.GONE
    }
}
