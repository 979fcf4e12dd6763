package io.welrilix.djicontroller.util

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Awaits a callback-based SDK call against a bounded wait. [start] receives a
 * success and a failure callback; whichever is reported first while the wait is
 * still active resolves the result.
 *
 * [CallbackOutcome.TimedOut] means neither callback fired within [timeoutMs], so
 * the call's end state is unknown, not that it failed.
 *
 * [onLateSuccess] fires when success is reported after the wait is no longer
 * active, e.g. after it already timed out.
 */
suspend fun awaitCallback(
    timeoutMs: Long,
    onLateSuccess: () -> Unit = {},
    start: (onSuccess: () -> Unit, onFailure: (String) -> Unit) -> Unit,
): CallbackOutcome =
    withTimeoutOrNull(timeoutMs) {
        // On timeout the continuation is cancelled, so a later success goes to onLateSuccess, a
        // later failure is dropped, and any second callback is ignored.
        suspendCancellableCoroutine<CallbackOutcome> { cont ->
            start(
                { if (cont.isActive) cont.resume(CallbackOutcome.Ok) else onLateSuccess() },
                { message -> if (cont.isActive) cont.resume(CallbackOutcome.Failed(message)) },
            )
        }
    } ?: CallbackOutcome.TimedOut
