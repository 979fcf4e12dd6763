/*
 * Supplies creation extras for the flight log view model, preferring the given producer and
 * falling back to the activity's defaults.
 */
package io.welrilix.djicontroller

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class FPVActivityFlightLogVMExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override operator fun invoke(): CreationExtras {
        return if (extrasProducer != null) {
            // A producer that returns null also falls back to the activity defaults.
            extrasProducer() ?: activity.defaultViewModelCreationExtras
        } else {
            activity.defaultViewModelCreationExtras
        }
    }
}
