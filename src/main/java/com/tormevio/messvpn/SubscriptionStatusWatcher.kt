/*
 * Sets the given view's text color to the theme white on every text change it watches; the before
 * and after callbacks do nothing.
 */
package com.tormevio.messvpn

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class SubscriptionStatusWatcher(private val textView: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        textView.setTextColor(UiTheme.white)
    }

    override fun afterTextChanged(s: Editable?) {}
}
