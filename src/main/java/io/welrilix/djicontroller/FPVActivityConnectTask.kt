package io.welrilix.djicontroller

import kotlinx.coroutines.withTimeoutOrNull

/** Waits up to 25 s for the livestream connection and runs the matching callback. */
internal class FPVActivityConnectTask(
    private val onConnectCallback: (() -> Unit)?,
    private val onFailureCallback: (() -> Unit)?,
    private val activity: FPVActivity
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // A timeout yields null, and null == true is false, so a timeout counts as failure.
        val connected =
            withTimeoutOrNull(
                RELAY_CONNECT_WAIT_MS,
            ) { FPVActivityConnectedCheck(activity = activity).invoke() } == true
        // A null callback for the chosen outcome is simply skipped.
        if (connected) onConnectCallback?.invoke() else onFailureCallback?.invoke()
    }
}
