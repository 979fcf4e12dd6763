// Stand-in for the DJI Mobile SDK's utilities (the real SDK runs only on a DJI device).
package dji.v5.utils.common

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object ContextUtil {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context = context
}

object LogUtils {
    @JvmStatic
    fun getTag(any: Any): String = any.javaClass.simpleName
}

object PermissionUtil {
    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

object StringUtils {
    @JvmStatic
    fun getResStr(resId: Int, vararg args: Any): String = getResStr(ContextUtil.getContext(), resId, *args)

    @JvmStatic
    fun getResStr(context: Context, resId: Int, vararg args: Any): String = context.getString(resId, *args)
}
