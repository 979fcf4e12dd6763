// Stand-in for the DJI Mobile SDK's loader (the real SDK runs only on a DJI device).
package com.cySdkyc.clx

import android.app.Application
import dji.v5.utils.common.ContextUtil

object Helper {
    /** The real loader unpacks the SDK's native code; the stand-in only hands the SDK its context. */
    @JvmStatic
    fun install(app: Application) {
        ContextUtil.init(app)
    }
}
