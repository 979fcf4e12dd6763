/*
 * Fills the livestream dialog with a drone picker after awaiting the connected serial and loading
 * drones, or toasts the load error.
 */
package io.welrilix.djicontroller

import io.welrilix.djicontroller.livestream.DronePicker
import io.welrilix.djicontroller.util.ToastUtils

internal class FPVActivityLivestreamDialogTask(private val activity: FPVActivity) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Null when no serial lookup was started.
        val connectedSerial = activity.dialogConnectedSerial?.await()
        val load = activity.loadDialogDrones()
        // Both suspending steps can outlast the dialog, so nothing is shown once it has closed.
        if (activity.livestreamDialog?.isShowing != true) return
        when (load) {
            is DronePicker.DroneLoad.Ok ->
                DronePicker.show(
                    activity,
                    load.drones,
                    activity.selectedDrone,
                    connectedSerial,
                    { activity.dronePickerDialog = it },
                    FPVActivityPickedDroneHandler(receiver = activity),
                )
            is DronePicker.DroneLoad.Failed -> ToastUtils.showToast(load.message)
        }
    }
}
