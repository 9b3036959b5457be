// Stand-in for the flip-timer library's CountDownDigit (com.asp.fliptimerviewlibrary), which no
// registry here serves: one digit of CountDownClock.
package com.asp.fliptimerviewlibrary

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class CountDownDigit @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
