/*
 * Declares three public compile-time string constants for use across the package.
 */
package io.welrilix.djicontroller.data

const val ONLINE_STR = "ONLINE"
const val NO_NETWORK_STR = "NO_NETWORK"
const val DEFAULT_STR = "N/A"
