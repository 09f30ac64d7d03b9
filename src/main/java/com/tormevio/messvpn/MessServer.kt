/*
 * Holds one server entry; displayName returns nameEn only when the selected language is "en",
 * otherwise name.
 */
package com.tormevio.messvpn

import android.content.Context

data class MessServer(
    val key: String,
    val name: String,
    val flag: String,
    val asset: String,
    val nameEn: String = name
) {
    fun displayName(context: Context): String =
        if (AppLanguage.selected(context) == "en") nameEn else name
}
