/*
 * Paints the background once per size change into a cached bitmap, which onDraw then copies at the
 * origin.
 */
package com.tormevio.messvpn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class MockupBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    private var image: Bitmap? = null

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        // A zero-size layout keeps the previous bitmap, since createBitmap needs positive
        // dimensions.
        if (w <= 0 || h <= 0) return
        image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            paintMessBackground(Canvas(it), w.toFloat(), h.toFloat())
        }
    }

    override fun onDraw(canvas: Canvas) {
        image?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
