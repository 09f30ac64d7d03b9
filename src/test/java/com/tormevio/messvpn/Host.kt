package com.tormevio.messvpn

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The steps Android takes for the app that Robolectric leaves undone: it starts and stops the
 * services the app asks for, gives the device's networks the internet capability a real device's
 * network has, and runs the main looper while background work goes on.
 */
object Host {
    private val services = linkedMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun internet() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        for (network in manager.allNetworks) {
            val capabilities = manager.getNetworkCapabilities(network) ?: continue
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
        }
    }

    /** The screen on top; the host answers its VPN consent request as a person who allows it. */
    var activity: Activity? = null
    var consent = Activity.RESULT_OK

    /** Launcher apps on the device besides this one, labelled with the last part of their name. */
    fun install(packages: List<String>) {
        val manager = shadowOf(app.packageManager)
        for (name in packages) {
            val info = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name.substringAfterLast('.') }
            manager.installPackage(PackageInfo().apply { packageName = name; applicationInfo = info })
            manager.addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main"; applicationInfo = info } }
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        activity?.let { screen ->
            val request = shadowOf(screen).nextStartedActivityForResult
            if (request != null) shadowOf(screen).receiveResult(request.intent, consent, null)
        }
        val shadow = shadowOf(app)
        while (true) {
            val intent: Intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent: Intent = shadow.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Steps until the condition holds or the time is up; returns whether it held. */
    fun until(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            if (condition()) return true
            if (System.currentTimeMillis() > deadline) return false
            // Real time for the background threads, and the same on the main looper's clock.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun <T : Service> running(type: Class<T>): T? = type.cast(services[type.name]?.get())

    fun stopAll() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }

    /** The texts a person sees, in screen order. */
    fun texts(view: View): List<String> = buildList {
        if (!view.isShown) return@buildList
        if (view is TextView && view.text.isNotBlank()) add(view.text.toString())
        if (view is ViewGroup) for (index in 0 until view.childCount) addAll(texts(view.getChildAt(index)))
    }
}
