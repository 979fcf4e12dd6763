/*
 * Livestream states; PAUSED means the room is kept while a resume is pending.
 */
package io.welrilix.djicontroller

enum class LivestreamState {
  STARTED,
  PAUSED,
  STOPPED
}
