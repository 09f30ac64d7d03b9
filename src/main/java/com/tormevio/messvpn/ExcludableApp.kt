/*
 * Bundles a package name with a display label and icon drawable.
 */
package com.tormevio.messvpn

import android.graphics.drawable.Drawable

data class ExcludableApp(
    val packageName: String,
    val label: String,
    val icon: Drawable
)
