package com.tormevio.messvpn

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/** The interface language: "en" or "ru", chosen in the menu or taken from the device. */
object AppLanguage {
    private fun prefs(context: Context) = context.getSharedPreferences("app_language", Context.MODE_PRIVATE)

    /**
     * A saved choice wins. Without one, an English device gives "en" and any other language "ru".
     */
    fun selected(context: Context): String =
        prefs(context).getString("language", null)
            ?: if (Resources.getSystem().configuration.locales[0].language == "en") "en" else "ru"

    /**
     * A context whose resources use the selected language, e.g. for an activity's base context.
     */
    fun localizedContext(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(selected(context)))
        return context.createConfigurationContext(configuration)
    }

    fun select(context: Context, language: String) {
        // Written synchronously, so a screen recreated right after reads the new choice.
        prefs(context).edit().putString("language", language).commit()
    }
}
