/*
 * Runs the app from its launcher intent through a scripted session. It starts StandIn and the Host
 * helpers, builds the launcher activity, and lets background work run for a fixed time. It then
 * alternates between tapping a labelled view and capturing every shown window. Each capture draws
 * all shown root views onto one bitmap the size of the first root, writes it as a PNG, and prints
 * the visible texts and the latest toast. The waits matter: Host.until calls Host.step, which is
 * what starts services and answers the VPN consent request.
 */
package com.tormevio.messvpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start: launches the manifest's launcher activity the way Android would, with the
 * stand-ins running, taps what -Dmessvpn.tap names (texts or content descriptions, comma
 * separated), then saves target/start-N.png for each screen and prints the texts on it.
 * Left out of the test run; `mvn test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        StandIn.start()
        Host.internet()
        Host.install(listOf("org.example.maps", "org.example.notes"))
        // The activity class comes from the package manager's launch intent, so whatever the
        // manifest marks as launcher is what starts; checkNotNull fails the run if there is none.
        val launch = checkNotNull(Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName))
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(checkNotNull(launch.component).className) as Class<Activity>
        Host.activity = Robolectric.buildActivity(type, launch).setup().get()
        val seconds = System.getProperty("messvpn.seconds", "12").toLong()
        // The condition is never true, so until always runs the full period, stepping every 50 ms;
        // with the default of 12 seconds each wait is 12 000 ms.
        Host.until(seconds * 1_000) { false }
        var shot = 0
        show(++shot)
        // Labels are split on commas, trimmed and emptied ones dropped, so an unset property gives
        // no taps and one screenshot. Roots are searched in reverse order of viewRootNames, so a
        // later root wins. A label that is not found still gets its wait and screenshot.
        System.getProperty("messvpn.tap").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { label ->
            val target = roots().reversed().firstNotNullOfOrNull { find(it, label) }
            println("tap \"$label\": " + if (target == null) "not found" else "clicked")
            target?.performClick()
            Host.until(seconds * 1_000) { false }
            show(++shot)
        }
        Host.stopAll()
    }

    private fun roots(): List<View> = WindowManagerGlobal.getInstance().let { manager ->
        manager.viewRootNames.mapNotNull { manager.getRootView(it) }.filter { it.isShown }
    }

    private fun find(view: View, label: String): View? {
        if (!view.isShown) return null
        if ((view is TextView && view.text.toString() == label) || view.contentDescription?.toString() == label) {
            var clickable: View? = view
            // A matched text need not be clickable itself, so the search climbs to the nearest
            // clickable ancestor and falls back to the matched view if none is.
            while (clickable != null && !clickable.isClickable) clickable = clickable.parent as? View
            return clickable ?: view
        }
        if (view is android.view.ViewGroup) for (index in 0 until view.childCount) find(view.getChildAt(index), label)?.let { return it }
        return null
    }

    private fun show(number: Int) {
        val views = roots()
        // The first root fixes the bitmap size; coerceAtLeast(1) keeps createBitmap from getting a
        // zero dimension.
        val screen = views.first()
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Each root is drawn at its own on-screen offset, so a dialog lands where it sits over the
        // activity.
        views.forEach { root ->
            val place = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(place[0].toFloat(), place[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start-$number.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen $number: ${file.path}")
        views.forEach { root -> Host.texts(root).forEach { println("  $it") } }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
    }
}
