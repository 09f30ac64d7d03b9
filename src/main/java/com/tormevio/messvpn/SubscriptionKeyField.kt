/*
 * A text field that, on release of the back key before the input method handles it, drops focus,
 * hides the cursor and gives focus to the content layout.
 */
package com.tormevio.messvpn

import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout

class SubscriptionKeyField(activity: MainActivity, private val content: LinearLayout) :
    EditText(activity) {
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            clearFocus()
            isCursorVisible = false
            content.requestFocus()
        }
        // The key is still passed to the default handling rather than consumed.
        return super.onKeyPreIme(keyCode, event)
    }
}
