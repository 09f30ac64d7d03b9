package com.tormevio.messvpn

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

/** The title: the app's name with its icon at the start. */
class BrandView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    init {
        text = context.getString(R.string.app_name)
        // The icon is sized to 26 dp whatever its intrinsic size.
        val side = (26 * resources.displayMetrics.density).toInt()
        val icon = ContextCompat.getDrawable(context, R.drawable.mess_ui_icon)?.apply { setBounds(0, 0, side, side) }
        setCompoundDrawablesRelative(icon, null, null, null)
        compoundDrawablePadding = (10 * resources.displayMetrics.density).toInt()
    }
}
