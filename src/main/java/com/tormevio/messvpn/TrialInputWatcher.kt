/*
 * Re-renders the trial button whenever the watched text changes. It holds the shared trial, job
 * and in-progress references rather than copies, so each render sees their current values.
 */
package com.tormevio.messvpn

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.json.JSONObject

internal class TrialInputWatcher(
    private val latestTrial: Ref.ObjectRef<JSONObject?>,
    private val trial: MaterialButton,
    private val trialEndJob: Ref.ObjectRef<Job?>,
    private val accessChangeInProgress: Ref.BooleanRef,
    private val key: SubscriptionKeyField,
    private val activity: MainActivity,
    private val trialSpacing: View,
    private val en: Boolean,
) : TextWatcher {
    /**
     * Only onTextChanged reacts; the before and after callbacks do nothing.
     */
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int,
    ) {
        // latestTrial.element is read on each keystroke, so a trial stored by other code is used
        // on the next change.
        MainActivity.renderTrial(
            latestTrial,
            trial,
            trialEndJob,
            accessChangeInProgress,
            key,
            activity,
            trialSpacing,
            en,
            latestTrial.element,
        )
    }

    override fun afterTextChanged(s: Editable) = Unit
}
