package io.welrilix.djicontroller.util

/**
 * How a callback-driven SDK call resolved. [TimedOut] means the call never
 * reported success or failure within the wait window — the end state is
 * unknown, not rolled back.
 */
sealed class CallbackOutcome {
    object Ok : CallbackOutcome()
    data class Failed(val message: String) : CallbackOutcome()
    /**
     * Retrying after this may repeat an action that actually succeeded.
     */
    object TimedOut : CallbackOutcome()
}
