// Stand-in for the DJI Mobile SDK's key-value store (the real SDK runs only on a DJI device).
package dji.v5.manager

import android.os.Handler
import android.os.Looper
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJIError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Callbacks reach the caller on the main thread, as the SDK's do. */
internal fun onMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** Keeps the aircraft's values in memory; listeners hear each change. */
class KeyManager private constructor() {
    private class Listener(val key: String, val holder: Any, val listener: CommonCallbacks.KeyListener<Any?>)

    private val values = ConcurrentHashMap<String, Any>()
    private val listeners = CopyOnWriteArrayList<Listener>()

    @Suppress("UNCHECKED_CAST")
    fun <T> listen(key: DJIKey<T>, holder: Any, getOnce: Boolean, listener: CommonCallbacks.KeyListener<T>) {
        listeners += Listener(key.name, holder, listener as CommonCallbacks.KeyListener<Any?>)
        if (getOnce) {
            val current = getValue(key)
            onMainThread { listener.onValueChange(null, current) }
        }
    }

    fun cancelListen(holder: Any) {
        listeners.removeAll { it.holder === holder }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: DJIKey<T>): T? = values[key.name] as T?

    fun <T> getValue(key: DJIKey<T>, callback: CommonCallbacks.CompletionCallbackWithParam<T>) {
        val value = getValue(key)
        onMainThread {
            if (value != null) callback.onSuccess(value)
            else callback.onFailure(DJIError("VALUE_UNAVAILABLE", "${key.name} is not available"))
        }
    }

    fun <T> setValue(key: DJIKey<T>, value: T?) {
        val old = if (value == null) values.remove(key.name) else values.put(key.name, value)
        if (old == value) return
        for (l in listeners) if (l.key == key.name) onMainThread { l.listener.onValueChange(old, value) }
    }

    fun performAction(key: DJIKey<EmptyMsg>, callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>) {
        // The action is decided in memory by SimulatedAircraft rather than sent to an aircraft as
        // the real SDK does; failures come back as DJIError with fixed codes such as
        // NOT_CONNECTED.
        val error = SimulatedAircraft.perform(key.name)
        onMainThread { if (error == null) callback.onSuccess(EmptyMsg()) else callback.onFailure(error) }
    }

    companion object {
        private val instance = KeyManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
