/*
 * Stand-in for the script runtime (io.dcloud.uts) that loads the plug-ins uts.sdk.modules.gyVideoPlayerPro and
 * uts.sdk.modules.zxHarmonyImageCrop: the host calls, timers and objects they use.
 *
 * - console.log / warn / error: print their arguments to stdout, numbers as script numbers ("3", not "3.0").
 * - Date.now(): the time in ms: the wall clock of the first call, advanced by SystemClock.elapsedRealtime(), so it
 *   moves with the timers below (and with Robolectric's clock in tests).
 * - setTimeout(fn, ms) / clearTimeout(id): real timers posted on the main looper
 *   (Handler(Looper.getMainLooper()).postDelayed); setTimeout answers a Number id, clearTimeout cancels it.
 * - UTSAndroid.getUniActivity(): the host's current activity. THE HOST SETS IT: `UTSAndroid.hostActivity = activity`
 *   (Java: `UTSAndroid.setHostActivity(activity)`); it is null until set.
 *   UTSAndroid.getDispatcher("main").async(fn, param) posts fn(param) to the main looper.
 * - Map<K, V>: the script Map (get, also as map[key]; set; delete) on a LinkedHashMap.
 * - UTSJSONObject: a plain open class that is a LinkedHashMap of key to value; _uO(pairs) builds one.
 * - UTSBridge.registerJavaScriptClassInstance(instance): keeps the instance and answers its id (1, 2, 3, ...);
 *   the host reads a kept instance back with UTSBridge.getJavaScriptClassInstance(id).
 * - UTSCallback(fn): a script function the host gives; invoke(args) calls fn with the arguments,
 *   fnJS is the slot where the plug-in caches its Kotlin wrapper.
 * - UTSObject (open base class), JsonNotNull (annotation), UTSError (an Exception with a message).
 * - UTSPromise<T>(executor): runs executor(resolve, reject) at once; the first resolve or reject settles it,
 *   later ones are ignored; a throw from the executor rejects it. toDeferred() answers a kotlinx Deferred that
 *   completes with the value, or fails with the rejection (a UTSError; any other reason is wrapped in one).
 */
package io.dcloud.uts

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private fun scriptText(value: Any?): String {
	if (value is Number) {
		return value.toString(10)
	}
	return value.toString()
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" ") { scriptText(it) })
	}

	fun warn(vararg args: Any?) {
		println("[warn] " + args.joinToString(" ") { scriptText(it) })
	}

	fun error(vararg args: Any?) {
		println("[error] " + args.joinToString(" ") { scriptText(it) })
	}
}

object Date {
	private var wallBase: Long = -1
	private var clockBase: Long = 0

	@Synchronized
	fun now(): Number {
		if (wallBase < 0) {
			wallBase = System.currentTimeMillis()
			clockBase = SystemClock.elapsedRealtime()
		}
		return (wallBase + (SystemClock.elapsedRealtime() - clockBase)).toDouble()
	}
}

private val timerIds = AtomicInteger(0)
private val timers = ConcurrentHashMap<Int, Pair<Handler, Runnable>>()

fun setTimeout(callback: () -> Unit, delay: Number): Number {
	val id = timerIds.incrementAndGet()
	val handler = Handler(Looper.getMainLooper())
	val runnable = Runnable {
		timers.remove(id)
		callback()
	}
	timers[id] = Pair(handler, runnable)
	val ms = delay.toDouble()
	handler.postDelayed(runnable, if (ms.isFinite() && ms > 0) ms.toLong() else 0L)
	return id
}

fun clearTimeout(id: Number) {
	val timer = timers.remove(id.toInt()) ?: return
	timer.first.removeCallbacks(timer.second)
}

class UTSDispatcher {
	fun async(action: (Any?) -> Unit, param: Any?) {
		Handler(Looper.getMainLooper()).post { action(param) }
	}
}

object UTSAndroid {
	/** The host's current activity; the host (a test, the start example) sets it. */
	@JvmStatic
	@Volatile
	var hostActivity: Activity? = null

	private val mainDispatcher = UTSDispatcher()

	fun getUniActivity(): Activity? {
		return hostActivity
	}

	/** The plug-ins only ask for "main": every dispatcher runs on the main looper. */
	fun getDispatcher(name: String): UTSDispatcher {
		return mainDispatcher
	}
}

class Map<K, V> {
	private val entries = LinkedHashMap<K, V>()

	@Synchronized
	operator fun get(key: K): V? {
		return entries[key]
	}

	@Synchronized
	fun set(key: K, value: V): Map<K, V> {
		entries[key] = value
		return this
	}

	@Synchronized
	fun delete(key: K): Boolean {
		if (!entries.containsKey(key)) {
			return false
		}
		entries.remove(key)
		return true
	}
}

open class UTSJSONObject : LinkedHashMap<String, Any?>()

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
	val result = UTSJSONObject()
	for (pair in pairs) {
		result[pair.first] = pair.second
	}
	return result
}

object UTSBridge {
	private val nextId = AtomicInteger(0)
	private val instances = ConcurrentHashMap<Int, Any>()

	fun registerJavaScriptClassInstance(instance: Any): Int {
		val id = nextId.incrementAndGet()
		instances[id] = instance
		return id
	}

	/** For the host: the instance registered under id, or null. */
	@JvmStatic
	fun getJavaScriptClassInstance(id: Int): Any? {
		return instances[id]
	}
}

open class UTSCallback(private val fn: (Array<out Any?>) -> Any?) {
	var fnJS: Any? = null

	fun invoke(vararg args: Any?): Any? {
		return fn(args)
	}
}

open class UTSObject

/** Marks a property that JSON mapping must not leave null. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSError(message: String) : Exception(message)

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val settled = CompletableDeferred<T>()

	init {
		try {
			executor({ value -> settled.complete(value) }, { reason -> settled.completeExceptionally(asUTSError(reason)) })
		} catch (error: Throwable) {
			settled.completeExceptionally(asUTSError(error))
		}
	}
}

private fun asUTSError(reason: Any?): Throwable {
	if (reason is UTSError) {
		return reason
	}
	if (reason is Throwable) {
		val error = UTSError(reason.message ?: reason.toString())
		error.initCause(reason)
		return error
	}
	return UTSError(reason.toString())
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
	return settled
}
