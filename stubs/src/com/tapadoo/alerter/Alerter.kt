// Stand-in for com.tapadoo.alerter, which no registry here serves. Written from MainActivity's
// calls: it shows a title and a text on a coloured bar at the top of the activity's window and
// takes it away after a few seconds.
package com.tapadoo.alerter

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

class Alerter private constructor(private val activity: Activity) {

    private var title: CharSequence = ""
    private var text: CharSequence = ""
    @ColorRes
    private var backgroundColorRes = android.R.color.black

    fun setTitle(title: CharSequence) = apply { this.title = title }

    fun setText(text: CharSequence) = apply { this.text = text }

    fun setBackgroundColorRes(@ColorRes colorRes: Int) = apply { backgroundColorRes = colorRes }

    fun show() {
        val window = activity.window.decorView as ViewGroup
        val alert = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 96, 48, 48)
            setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes))
            addView(TextView(activity).apply {
                text = title
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(activity).apply {
                text = this@Alerter.text
                setTextColor(Color.WHITE)
            })
        }
        window.addView(alert, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        alert.postDelayed({ window.removeView(alert) }, DURATION_MILLIS)
    }

    companion object {
        const val DURATION_MILLIS = 3000L

        @JvmStatic
        fun create(activity: Activity) = Alerter(activity)
    }
}
