/*
 * Adapts paintMessBackground to a Drawable: it moves the canvas origin to the bounds' top-left and
 * passes the bounds' size, so the background fills any area it is given.
 */
package com.tormevio.messvpn

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class MockupSubscriptionDrawable : Drawable() {
    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        paintMessBackground(canvas, bounds.width().toFloat(), bounds.height().toFloat())
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Deprecated("Deprecated")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
