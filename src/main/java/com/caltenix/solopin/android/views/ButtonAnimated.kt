package com.caltenix.solopin.android.views

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/**
 * A button that shows its request in progress: loading() disables it, so it takes no further
 * presses, and shows "…" in place of its text; completed() brings the text back and enables it.
 */
class ButtonAnimated(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    // The text to bring back; null while the button is not loading.
    private var idleText: CharSequence? = null

    fun loading() {
        if (idleText == null) idleText = text
        text = "…"
        isEnabled = false
    }

    fun completed() {
        idleText?.let { text = it }
        idleText = null
        isEnabled = true
    }
}
