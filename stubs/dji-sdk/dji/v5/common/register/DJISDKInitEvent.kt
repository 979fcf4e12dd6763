// Stand-in for the DJI Mobile SDK's start-up events (the real SDK runs only on a DJI device).
package dji.v5.common.register

enum class DJISDKInitEvent { START_TO_INITIALIZE, INITIALIZE_COMPLETE }
