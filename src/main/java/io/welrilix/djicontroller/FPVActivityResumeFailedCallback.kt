/*
 * Wraps the activity's resume-failure handling as a plain no-argument function that callers can
 * hold.
 */
package io.welrilix.djicontroller

/** Forwards to [FPVActivity.onResumeFailed]. */
internal class FPVActivityResumeFailedCallback(private val receiver: FPVActivity) : () -> Unit {
    override operator fun invoke() {
        receiver.onResumeFailed()
    }
}
