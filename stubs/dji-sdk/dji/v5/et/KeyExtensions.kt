// Stand-in for the DJI Mobile SDK's Kotlin key helpers (the real SDK runs only on a DJI device).
package dji.v5.et

import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager

fun <T> DJIKeyInfo<T>.create(): DJIKey<T> = DJIKey(name)

/** Hears every change of the key's value; with [getOnce] also the current value at once. */
fun <T> DJIKey<T>.listen(holder: Any, getOnce: Boolean = false, onChange: (T?) -> Unit) =
    KeyManager.getInstance().listen(this, holder, getOnce) { _, newValue -> onChange(newValue) }

fun <T> DJIKey<T>.get(onSuccess: (T?) -> Unit, onFailure: (IDJIError) -> Unit) =
    KeyManager.getInstance().getValue(this, object : CommonCallbacks.CompletionCallbackWithParam<T> {
        override fun onSuccess(t: T) = onSuccess(t)
        override fun onFailure(error: IDJIError) = onFailure(error)
    })
