/*
 * Returns the activity's view model store, so the livestream view model is kept there.
 */
package io.welrilix.djicontroller

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class FPVActivityLiveStreamVMStore(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override operator fun invoke() = activity.viewModelStore
}
