package com.caltenix.solopin.android.views

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ReplacementSpan
import android.widget.EditText

/**
 * Shows the card number of the field in groups of four as it is typed. The gaps are drawn after
 * every fourth digit, not typed into the field, so its text, the one the form sends, stays digits
 * only, e.g. "4111111111111111" shows as "4111 1111 1111 1111".
 */
class CreditCardFormatTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = editText.text
        text.getSpans(0, text.length, GroupGap::class.java).forEach { text.removeSpan(it) }
        // A gap follows a group only when more digits come after it.
        for (idx in 3 until text.length - 1 step 4) {
            text.setSpan(GroupGap(), idx, idx + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Draws the last digit of a group followed by the width of a space.
     */
    private class GroupGap : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.let { paint.getFontMetricsInt(it) }
            return Math.round(paint.measureText(text, start, end) + paint.measureText(" "))
        }

        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
    }
}
