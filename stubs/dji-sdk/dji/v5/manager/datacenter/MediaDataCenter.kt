// Stand-in for the DJI Mobile SDK's media centre (the real SDK runs only on a DJI device).
package dji.v5.manager.datacenter

import dji.v5.manager.datacenter.livestream.LiveStreamManager

class MediaDataCenter private constructor() {
    val liveStreamManager = LiveStreamManager()

    companion object {
        private val instance = MediaDataCenter()

        @JvmStatic
        fun getInstance() = instance
    }
}
