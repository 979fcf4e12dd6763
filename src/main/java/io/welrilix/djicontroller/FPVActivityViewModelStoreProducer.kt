/*
 * Supplies the activity's own ViewModelStore on demand, so view models created through it share
 * the activity's lifetime.
 */
package io.welrilix.djicontroller

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class FPVActivityViewModelStoreProducer(private val activity: ComponentActivity) : Function0<ViewModelStore> {
  override fun invoke(): ViewModelStore = activity.viewModelStore
}
