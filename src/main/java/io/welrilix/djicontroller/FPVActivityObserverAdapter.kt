/*
 * Wraps a Kotlin function as a lifecycle Observer; equality and hash follow the wrapped function,
 * so two adapters around the same function count as one observer.
 */
package io.welrilix.djicontroller

import androidx.lifecycle.Observer

internal class FPVActivityObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T> {
  override fun onChanged(value: T) {
    function(value)
  }

  override fun equals(other: Any?): Boolean =
    other is FPVActivityObserverAdapter<*> && function == other.function

  override fun hashCode(): Int = function.hashCode()
}
