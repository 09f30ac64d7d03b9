/*
 * Fills the subscription dialog's tariff line from the catalog, fetched off the main thread. If
 * the fetch fails, it shows a note pointing to the payment page instead. Either way it then calls
 * finishSubscriptionLoad on the scene.
 */
package com.tormevio.messvpn

import android.widget.FrameLayout
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SubscriptionDialog.loadTariffPrice(
    english: Boolean,
    tariff: MotionTextView,
    scene: FrameLayout
) {
    // Any exception from the catalog fetch is captured here, so the fallback text is shown instead
    // of the exception propagating.
    val catalog = runCatching { withContext(Dispatchers.IO) { SubscriptionAccess.catalog() } }
    catalog.onSuccess {
        val amount = NumberFormat.getNumberInstance(
            if (english) Locale.ENGLISH else Locale.forLanguageTag("ru")
        ).format(it.optLong("amountKopecks") / 100.0)
        tariff.loaded(
            if (english) "$amount RUB / ${it.optInt("durationDays")} days · One key for ${it.optInt("deviceLimit")} devices"
            else "$amount ₽ / ${it.optInt("durationDays")} дней · Один ключ на ${it.optInt("deviceLimit")} устройства"
        )
        tariff.contentDescription = null
    }
    catalog.onFailure {
        tariff.loaded(if (english) "Price is available on the payment page" else "Стоимость указана на странице оплаты")
        tariff.contentDescription = null
    }
    // Runs after both the success and the failure branch.
    finishSubscriptionLoad(scene)
}
