package io.welrilix.djicontroller

private const val SERIAL_READ_TIMEOUT_MS: Long = 5_000

/** How long to wait for the RTMP push to come up or go down. */
private const val PUSH_START_TIMEOUT_MS: Long = 15_000

/**
 * Stopping gets the same 15-second budget as starting.
 */
private const val PUSH_STOP_TIMEOUT_MS: Long = 15_000

/** How long to wait for the relay connection. */
private const val RELAY_CONNECT_TIMEOUT_MS: Long = 20_000

/**
 * Relay state is checked four times a second while waiting.
 */
private const val RELAY_POLL_MS: Long = 250

/** Overall budget for the relay connection; longer than [RELAY_CONNECT_TIMEOUT_MS]. */
private const val RELAY_CONNECT_WAIT_MS: Long = 25_000

/** Base auto-resume delay after a failed session, capped by [RESUME_BACKOFF_MAX_MS]. */
private const val RESUME_BACKOFF_MS: Long = 30_000

/** Upper bound on the auto-resume delay. */
private const val RESUME_BACKOFF_MAX_MS: Long = 300_000

/** Uptime after a resume before it counts as stable. */
private const val RESUME_STABLE_MS: Long = 20_000
