/*
 * Supplies view-model creation extras: the given producer's result when one is set, otherwise the
 * activity's default extras.
 */
package io.welrilix.djicontroller

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class FPVActivityExtrasProducer(private val extrasProducer: Function0<CreationExtras>?, private val activity: ComponentActivity) : Function0<CreationExtras> {
  override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
