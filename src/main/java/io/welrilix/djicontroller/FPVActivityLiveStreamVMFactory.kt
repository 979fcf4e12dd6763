/*
 * Returns the activity's default view model factory for the livestream view model, read on each
 * call.
 */
package io.welrilix.djicontroller

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class FPVActivityLiveStreamVMFactory(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override operator fun invoke() = activity.defaultViewModelProviderFactory
}
