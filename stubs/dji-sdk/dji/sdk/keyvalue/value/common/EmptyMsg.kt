// Stand-in for the DJI Mobile SDK's empty action result (the real SDK runs only on a DJI device).
package dji.sdk.keyvalue.value.common

class EmptyMsg
