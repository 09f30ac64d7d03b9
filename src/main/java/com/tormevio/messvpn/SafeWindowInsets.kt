/*
 * Lets a window draw behind the system bars and cutout while padding a view clear of them, and
 * optionally clear of the keyboard as well. The view's own padding is captured once, and on every
 * pass the listener adds the current insets to it. A pass is then requested now, or as soon as the
 * view attaches.
 */
package com.tormevio.messvpn

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Keeps the view's initial padding and adds the system bar, cutout and, optionally, keyboard insets to it. */
fun applySafeWindowInsets(
    window: Window,
    content: View,
    includeKeyboard: Boolean = false
) {
    // Draw edge-to-edge; the insets are applied as padding below.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    if (includeKeyboard) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    // These are captured before the listener is installed, so repeated passes add the insets to
    // the original padding instead of piling up.
    val left = content.paddingLeft
    val top = content.paddingTop
    val right = content.paddingRight
    val bottom = content.paddingBottom

    ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
        val systemAndCutout = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        val inset = insets.getInsets(if (includeKeyboard) systemAndCutout or WindowInsetsCompat.Type.ime() else systemAndCutout)
        view.setPadding(left + inset.left, top + inset.top, right + inset.right, bottom + inset.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    // The request is made only once the view is attached. The attach listener removes itself, so
    // it fires a single time.
    if (content.isAttachedToWindow) ViewCompat.requestApplyInsets(content) else {
        content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                content.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(view)
            }
            override fun onViewDetachedFromWindow(view: View) = Unit
        })
    }
}
