/*
 * Shows an in-app update sheet and drives it through download, install and failure states, working
 * with AppUpdates for checking, downloading and installing. A main-thread handler polls for
 * releases every minute while the prompt is visible, and AppUpdates.installListener pushes
 * install-state changes back in. One Dialog at a time is built by show(); ready,
 * installationFailed, waitingForAndroid, download and install then rewrite its shared views and
 * swap the primary button's action. Shared preferences carry state across restarts, such as
 * postponement deadlines, the failure flag and the pending install-permission flag that start()
 * picks up. start() must run before anything is shown, and stop() tears down the polling, the
 * listener and the dialog.
 */
package com.tormevio.messvpn

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each dialog view field is replaced by show(), so later state methods only touch the current
 * sheet. Calls made while no sheet exists are no-ops through the null-safe accesses.
 */
class UpdatePrompt(private val activity: MainActivity) {
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: Dialog? = null
    /**
     * Shared with AppUpdates.download. postpone() sets it, and download() clears it before each
     * download, so a result arriving after the user postponed is dropped.
     */
    private val cancellation = AtomicBoolean()
    private var progress: ProgressBar? = null
    private var status: TextView? = null
    private var primary: Button? = null
    private var retry: Button? = null
    private var close: ImageButton? = null
    /**
     * The primary button's current behaviour. Each state method replaces it, so the button always
     * does whatever the most recent state set.
     */
    private var action: (() -> Unit)? = null
    private var downloading = false
    /**
     * Marked volatile so a read from another thread sees the latest write. The supplier passed to
     * AppUpdates.install reads this field.
     */
    @Volatile
    private var visible = false
    private var manualChecking = false
    private var offered: AppUpdates.Release? = null
    /**
     * Starts at -1, the same default used when reading "session". So an install with no stored
     * session never triggers the automatic confirmation in installChanged().
     */
    private var autoConfirmationSession = -1
    private var notificationRelease: AppUpdates.Release? = null

    /**
     * Registered when the prompt is constructed, as AndroidX requires before the activity is
     * started. The callback ignores the grant result and either continues installing or leaves a
     * flag for start() to resume later.
     */
    private val notificationPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Taking the release and clearing it means a stray result with no pending release does
        // nothing.
        val release = notificationRelease ?: return@registerForActivityResult
        notificationRelease = null
        if (visible) install(release) else AppUpdates.prefs(activity).edit().putBoolean("await_permission", true).apply()
    }

    /**
     * Reschedules itself every 60 seconds whether or not the check has answered. It stops only
     * when visible turns false or stop() removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!visible) return
            // Offers a release only if the activity window has focus, no sheet is open, no install
            // is running and any postponement has passed. A release never postponed reads 0, so it
            // passes at once.
            AppUpdates.check(activity) { release ->
                if (visible && activity.window.decorView.hasWindowFocus() && release != null &&
                    dialog == null && !AppUpdates.activeInstall(activity) &&
                    System.currentTimeMillis() >= AppUpdates.prefs(activity).getLong("later_${release.code}", 0)
                ) show(release)
            }
            handler.postDelayed(this, 60_000)
        }
    }

    /**
     * Resumes the right state after the activity returns. It picks the release in this order:
     * pending install, the one already offered, then the cached one. An active install shows the
     * waiting state; otherwise a recorded failure shows the failure state.
     */
    fun start() {
        // Runs before the visible guard, so it happens on every call, even repeated ones.
        UpdateCompletion.opened(activity)
        if (visible) return
        visible = true
        AppUpdates.schedule(activity)
        handler.post(tick)
        AppUpdates.installListener = { installChanged() }
        val active = AppUpdates.pendingRelease(activity) ?: offered ?: AppUpdates.cached(activity)
        if (active != null && AppUpdates.activeInstall(activity)) {
            show(active)
            waitingForAndroid(active)
            return
        }
        if (active != null && AppUpdates.prefs(activity).getBoolean("install_failed", false)) {
            show(active)
            installationFailed(active)
            return
        }
        // This flag is set when the user left for the install-permission settings or the
        // notification prompt finished off-screen. It is removed first so the resume happens once,
        // and install starts only if permission is now granted.
        if (AppUpdates.prefs(activity).getBoolean("await_permission", false)) {
            AppUpdates.prefs(activity).edit().remove("await_permission").apply()
            active?.let {
                show(it)
                if (AppUpdates.allowed(activity)) install(it)
            }
        }
    }

    /**
     * The dismiss listener also clears dialog, but only for the same sheet, so clearing it here as
     * well is harmless.
     */
    fun stop() {
        visible = false
        AppUpdates.installListener = null
        handler.removeCallbacks(tick)
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Always true here.
     */
    val canCheckManually get() = true

    /**
     * manualChecking blocks overlapping manual checks until the callback clears it. The true
     * argument marks the check as manual for AppUpdates.
     */
    fun checkNow() {
        if (!visible || manualChecking) return
        manualChecking = true
        android.widget.Toast.makeText(activity,
            text("Проверка обновлений…", "Checking for updates…"),
            android.widget.Toast.LENGTH_SHORT)
            .show()
        AppUpdates.check(activity, true) { release ->
            manualChecking = false
            if (!visible) return@check
            if (release != null) {
                // A manual check overrides an earlier "later" choice, and any open sheet is
                // rebuilt so it shows this release.
                AppUpdates.prefs(activity).edit().remove("later_${release.code}").apply()
                dialog?.dismiss()
                dialog = null
                show(release)
                // The waiting state is restored only when the running install is for this exact
                // release code.
                if (AppUpdates.activeInstall(activity) &&
                    AppUpdates.prefs(activity).getLong("install_code", -1) == release.code
                ) waitingForAndroid(release)
            } else {
                // With no release, a positive "failures" count is shown as a connection error
                // rather than as "up to date".
                val error = AppUpdates.prefs(activity).getInt("failures", 0) > 0
                val message = when {
                    error -> text(
                        "Не удалось проверить обновления. Проверьте подключение.",
                        "Could not check for updates. Check your connection.",
                    )

                    else -> text(
                        "Установлена последняя версия.",
                        "The latest version is installed.",
                    )
                }
                android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Only the exact language code "en" selects English; any other value falls back to Russian.
     */
    private fun text(ru: String, en: String): String =
        if (AppLanguage.selected(activity) == "en") en else ru

    /**
     * Rounds to the nearest pixel. For example, dp(16) at density 2.75 gives 16 × 2.75 + 0.5 =
     * 44.5, truncated to 44.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    private fun label(text: String, size: Float, color: Int = UiTheme.white): TextView =
        TextView(activity).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            setIncludeFontPadding(false)
        }

    /**
     * Builds the sheet from scratch on every call and ends in the ready state. It returns early
     * while hidden or when a sheet already exists, so callers that need another state call that
     * state's method afterwards.
     */
    fun show(release: AppUpdates.Release) {
        if (!visible || dialog != null) return
        offered = release
        val sheet = Dialog(activity)
        dialog = sheet
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(20))
            background = object : Drawable() {
                override fun draw(canvas: Canvas) {
                    val width = bounds.width().toFloat()
                    val height = bounds.height().toFloat()
                    // A zero-sized bounds would build an empty path, so drawing is skipped.
                    if (width <= 0f || height <= 0f) return
                    val shape = Path().apply {
                        addRoundRect(
                            0f,
                            0f,
                            width,
                            height,
                            dp(24).toFloat(),
                            dp(24).toFloat(),
                            Path.Direction.CW,
                        )
                    }
                    canvas.save()
                    // The path is built at the origin, so the canvas is moved to the bounds first.
                    // save/restore keeps the clip from leaking into later drawing.
                    canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
                    canvas.clipPath(shape)
                    paintMessBackground(canvas, width, height)
                    canvas.restore()
                }

                // Alpha and colour filters are ignored; fading comes from animating the root
                // view's alpha instead.
                override fun setAlpha(alpha: Int) = Unit
                override fun setColorFilter(colorFilter: ColorFilter?) = Unit

                @Deprecated("Deprecated in Java")
                override fun getOpacity(): Int = PixelFormat.OPAQUE
            }
        }
        val header = FrameLayout(activity).apply {
            minimumHeight = dp(48)
        }
        header.addView(
            label(
                text("Доступно обновление", "Update available"),
                20f,
            ).apply {
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(dp(40), dp(6), dp(40), dp(6))
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        val closeButton = ImageButton(activity).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            imageTintList = ColorStateList.valueOf(0xFFA8B6CE.toInt())
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = text("Закрыть", "Close")
            // Closing counts as postponing, which also cancels any download in flight.
            setOnClickListener { postpone(release); sheet.dismiss() }
        }
        close = closeButton
        header.addView(
            closeButton,
            FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END),
        )
        root.addSection(header)

        // Bytes to mebibytes with one decimal and a fixed locale. For example, 15_728_640 bytes
        // gives "15.0".
        val sizeMb = String.format(Locale.ROOT, "%.1f", release.size / 1_048_576.0)
        val notesText = text(
            "Настройки и подписка сохраняются\n$sizeMb МБ",
            "Your settings and subscription are preserved\n$sizeMb MB",
        )
        root.addSection(
            label(
                notesText,
                13f,
                UiTheme.muted,
            ).apply {
                gravity = Gravity.CENTER
                setLineSpacing(dp(5).toFloat(), 1f)
            },
            topMarginDp = 10,
        )

        // Kept hidden until download() shows it. Percentages from the download callback map
        // directly because max is 100.
        progress = ProgressBar(
            activity,
            null,
            android.R.attr.progressBarStyleHorizontal,
        ).apply {
            max = 100
            visibility = View.GONE
            progressTintList = ColorStateList.valueOf(UiTheme.green)
            progressBackgroundTintList = ColorStateList.valueOf(0x334BD46D)
        }
        root.addSection(progress!!, topMarginDp = 18)
        status = label("", 12f, UiTheme.muted).apply {
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        root.addSection(status!!, topMarginDp = 12)

        primary = Button(activity).apply {
            isAllCaps = false
            textSize = 16f
            setTextColor(0xFFB6E8C0.toInt())
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = RippleDrawable(
                ColorStateList.valueOf(0x1AFFFFFF),
                GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0xBD31495E.toInt(), 0xBD274055.toInt()),
                ).apply { cornerRadius = dp(13).toFloat() },
                null,
            )
            minimumHeight = dp(48)
            setOnClickListener { action?.invoke() }
        }
        root.addSection(primary!!, topMarginDp = 22)

        // Shown only by waitingForAndroid when a confirmation is pending. It resets the install
        // and then downloads again, falling back to the failure state if the reset throws.
        retry = Button(activity).apply {
            isAllCaps = false
            textSize = 14f
            setTextColor(UiTheme.muted)
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.GONE
            text = text("Повторить установку", "Retry installation")
            setOnClickListener {
                try {
                    AppUpdates.retryInstall(activity)
                    // offered is preferred because download() replaces it with the downloaded
                    // release.
                    download(offered ?: release)
                } catch (e: Exception) {
                    installationFailed(offered ?: release)
                }
            }
        }
        root.addSection(retry!!, topMarginDp = 4)

        sheet.setContentView(root)
        sheet.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.55f)
        }
        // Back or outside taps postpone, the same as the close button.
        sheet.setOnCancelListener { postpone(release) }
        // The identity check stops a late dismiss of an old sheet from clearing a newer one.
        sheet.setOnDismissListener {
            if (dialog === sheet) dialog = null
        }
        sheet.show()
        // Applied after show() so the width is set on the created window. It is the screen width
        // minus 36dp, capped at 390dp. For example, 1080px at density 3 gives min(1080 − 108,
        // 1170) = 972px.
        sheet.window?.setLayout(
            minOf(activity.resources.displayMetrics.widthPixels - dp(36), dp(390)),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        root.alpha = 0f
        root.scaleX = 0.96f
        root.scaleY = 0.96f
        root.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start()
        ready(release)
    }

    private fun LinearLayout.addSection(
        view: View,
        topMarginDp: Int = 0,
    ) {
        addView(
            view,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(topMarginDp) },
        )
    }

    /**
     * Hides this release code for two hours, 2 × 3_600_000 ms, which tick() and start() respect.
     * The cancellation flag also makes an in-flight download's result be ignored.
     */
    private fun postpone(release: AppUpdates.Release) {
        cancellation.set(true)
        AppUpdates.prefs(activity).edit().putLong("later_${release.code}", System.currentTimeMillis() + 2 * 3600_000)
            .apply()
    }

    /**
     * Resets the controls to the initial offer. It does not hide status or progress, so text set
     * just before calling it stays on screen.
     */
    private fun ready(release: AppUpdates.Release) {
        retry?.visibility = View.GONE
        close?.isEnabled = true
        dialog?.setCancelable(true)
        primary?.isEnabled = true
        primary?.text = text("Обновить", "Update")
        action = { download(release) }
    }

    /**
     * The stored failure flag is removed when shown, so a restart does not show the failure again.
     * The primary button keeps the download action from ready() under a retry label.
     */
    private fun installationFailed(release: AppUpdates.Release) {
        AppUpdates.prefs(activity).edit().remove("install_failed").apply()
        ready(release)
        status?.visibility = View.VISIBLE
        primary?.text = text("Повторить установку", "Retry installation")
        status?.text = text(
            "Установка не завершена. Загруженный файл сохранён — установку можно повторить.",
            "Installation did not complete. The download is saved — installation can be retried.",
        )
    }

    /**
     * Leaves the sheet closable while the system installer may be open. The labels and the retry
     * button depend on whether AppUpdates has a confirmation to resume.
     */
    private fun waitingForAndroid(release: AppUpdates.Release) {
        close?.isEnabled = true
        dialog?.setCancelable(true)
        primary?.isEnabled = true
        progress?.visibility = View.GONE
        status?.visibility = View.VISIBLE
        retry?.visibility = if (AppUpdates.hasConfirmation(activity)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        status?.text = text(
            "Ожидание подтверждения Android. Если окно установки закрыто, установку можно продолжить или повторить.",
            "Waiting for Android confirmation. If the installer closed, installation can be continued or retried.",
        )
        primary?.text = when {
            AppUpdates.hasConfirmation(activity) -> text(
                "Продолжить установку",
                "Continue installation",
            )

            else -> text(
                "Повторить установку",
                "Retry installation",
            )
        }
        // Tries to resume the system confirmation first. If none could be shown, it resets and
        // installs again, and any exception moves to the failure state.
        action = {
            try {
                if (!AppUpdates.confirmInstall(activity)) {
                    AppUpdates.retryInstall(activity)
                    install(release)
                }
            } catch (e: Exception) {
                installationFailed(release)
            }
        }
    }

    /**
     * Called by AppUpdates through installListener. It chooses between waiting, failed and done,
     * and with neither an active install nor a failure it simply closes the sheet.
     */
    private fun installChanged() {
        if (!visible) return
        val release = AppUpdates.pendingRelease(activity)
            ?: offered
            ?: AppUpdates.cached(activity)
            ?: return
        when {
            AppUpdates.activeInstall(activity) -> {
                if (dialog == null && activity.window.decorView.hasWindowFocus()) show(release)
                waitingForAndroid(release)
                // Read now, before posting, so the posted check compares against the session that
                // triggered this change.
                val session = AppUpdates.prefs(activity).getInt("session", -1)
                // Confirm automatically once per install session while the app or the prompt has focus.
                handler.post {
                    // Either window counts, since the sheet's own window takes focus from the
                    // activity while open.
                    val focused = activity.window.decorView.hasWindowFocus() ||
                        dialog?.window?.decorView?.hasWindowFocus() == true
                    if (visible && focused && AppUpdates.hasConfirmation(activity) &&
                        session != autoConfirmationSession
                    ) {
                        autoConfirmationSession = session
                        runCatching { AppUpdates.confirmInstall(activity) }
                            .onFailure { installationFailed(release) }
                    }
                }
            }

            AppUpdates.prefs(activity).getBoolean("install_failed", false) -> {
                if (dialog == null && activity.window.decorView.hasWindowFocus()) show(release)
                installationFailed(release)
            }

            else -> dialog?.dismiss()
        }
    }

    /**
     * The downloading flag blocks a second download until the completion callback runs. Any active
     * install is reset first, and a failure there shows the failure state without downloading.
     */
    private fun download(release: AppUpdates.Release) {
        if (downloading) return
        try {
            if (AppUpdates.activeInstall(activity)) AppUpdates.retryInstall(activity)
        } catch (e: Exception) {
            installationFailed(release)
            return
        }
        retry?.visibility = View.GONE
        status?.visibility = View.VISIBLE
        cancellation.set(false)
        downloading = true
        primary?.isEnabled = false
        primary?.text = text("Загрузка…", "Downloading…")
        progress?.progress = 0
        progress?.visibility = View.VISIBLE
        status?.text = text("Загрузка обновления…", "Downloading the update…")
        AppUpdates.download(
            activity.applicationContext,
            release,
            cancellation,
            { percent ->
                if (visible) {
                    progress?.progress = percent
                    status?.text = text("Загружено $percent%", "Downloaded $percent%")
                }
            },
        ) { result ->
            downloading = false
            // downloading is cleared before this check, so a cancelled or hidden prompt can
            // download again later.
            if (cancellation.get() || !visible) return@download
            val file = result.getOrElse { error ->
                status?.text = when (error) {
                    is UpdateApkStore.SaveFailure -> text(
                        "Не удалось сохранить APK. Проверьте свободное место и повторите попытку.",
                        "Could not save the APK. Check available storage and try again.",
                    )

                    else -> text(
                        "Не удалось загрузить обновление. Проверьте связь и попробуйте ещё раз.",
                        "Could not download the update. Check your connection and try again.",
                    )
                }
                // Setting next_check to 0 asks AppUpdates to check again at the next opportunity
                // after a failed download.
                AppUpdates.prefs(activity).edit().putLong("next_check", 0L).apply()
                ready(release)
                return@download
            }
            // The result is itself a Release and replaces offered, so later retries use the
            // downloaded one.
            offered = file
            install(file)
        }
    }

    /**
     * Install has three gates in order: a one-time notification request on API 33 and above, the
     * unknown-sources permission, and then the actual install.
     */
    private fun install(release: AppUpdates.Release) {
        if (!visible) return
        if (Build.VERSION.SDK_INT >= 33 &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED &&
            !AppUpdates.prefs(activity).getBoolean("notification_permission_asked", false)
        ) {
            // The notification permission is requested only once; installation resumes in the result callback.
            AppUpdates.prefs(activity).edit().putBoolean("notification_permission_asked", true).apply()
            // Whatever the user answers, the permission callback continues with this release.
            notificationRelease = release
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        retry?.visibility = View.GONE
        status?.visibility = View.VISIBLE
        // Without install permission, the button opens the system settings for this package. The
        // await_permission flag makes start() resume the install when the user comes back.
        if (!AppUpdates.allowed(activity)) {
            status?.text = text(
                "Разрешите Mess установить обновление. Затем вернитесь сюда — файл уже загружен.",
                "Allow Mess to install the update, then return here — the download is ready.",
            )
            primary?.isEnabled = true
            primary?.text = text("Разрешить установку", "Allow installation")
            action = {
                AppUpdates.prefs(activity).edit().putBoolean("await_permission", true).apply()
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            }
            return
        }
        // Closing and cancelling are blocked while the install is being handed to Android. The
        // callback later unlocks them through waitingForAndroid or installationFailed.
        close?.isEnabled = false
        dialog?.setCancelable(false)
        primary?.isEnabled = false
        primary?.text = text("Установка…", "Installing…")
        status?.text = text(
            "Если Android попросит подтверждение, нажмите «Установить».",
            "If Android asks for confirmation, tap Install.",
        )
        // The visible supplier lets AppUpdates check whether the prompt is still shown. The
        // callback ignores results after the prompt is hidden.
        AppUpdates.install(
            activity.applicationContext,
            release,
            { visible },
        ) { error ->
            if (!visible) return@install
            // With no error and no active install, nothing changes here; installChanged() handles
            // what follows.
            when {
                error != null -> installationFailed(release)
                AppUpdates.activeInstall(activity) ->
                    waitingForAndroid(release)
            }
        }
    }

}
