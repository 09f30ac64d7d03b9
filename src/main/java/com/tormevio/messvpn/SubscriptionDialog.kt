/*
 * A dialog whose back press runs whatever close action the shared reference holds at that moment,
 * and which ignores touches while the shared busy flag is set.
 */
package com.tormevio.messvpn

import android.app.Dialog
import android.view.MotionEvent
import kotlin.jvm.internal.Ref

class SubscriptionDialog(
    activity: MainActivity,
    theme: Int,
    private val closeSubscription: Ref.ObjectRef<() -> Unit>,
    private val motionBusy: Ref.BooleanRef,
) : Dialog(activity, theme) {
    @Deprecated("Handled by the animated subscription transition")
    override fun onBackPressed() {
        closeSubscription.element.invoke()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes the touch, so no view in the dialog receives it.
        if (motionBusy.element) return true
        return super.dispatchTouchEvent(event)
    }
}
