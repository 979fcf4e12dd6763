/*
 * Resumes a suspended serial read with the trimmed serial, or with null when it is blank.
 */
package io.welrilix.djicontroller

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class FPVActivityReadSerialCallback(private val cont: CancellableContinuation<String?>) : Function1<String?, Unit> {
    override operator fun invoke(serial: String?) {
        // Skips a continuation that is cancelled or already resumed.
        if (cont.isActive) cont.resume(serial?.trim()?.takeIf { it.isNotEmpty() })
    }
}
