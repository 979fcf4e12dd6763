package io.welrilix.djicontroller

import kotlinx.coroutines.delay

/** Polls until the livestream connect attempt ends, then reports whether the relay matches the room. */
internal class FPVActivityConnectedCheck(private val activity: FPVActivity) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean {
        // Checks every 250 ms and never returns while connecting stays true, so callers must bound
        // it.
        while (activity.isConnectingToLivestream) delay(RELAY_POLL_MS)
        return activity.relayMatchesRoom()
    }
}
