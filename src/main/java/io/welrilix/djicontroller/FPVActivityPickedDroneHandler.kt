package io.welrilix.djicontroller

import io.welrilix.djicontroller.livestream.StreamDrone

/** Apply a livestream drone pick from FPVActivity. */
internal class FPVActivityPickedDroneHandler(private val receiver: FPVActivity) : Function1<StreamDrone, Unit> {
    override operator fun invoke(drone: StreamDrone) {
        // Passes the chosen drone to the activity unchanged.
        receiver.applyPickedDrone(drone)
    }
}
