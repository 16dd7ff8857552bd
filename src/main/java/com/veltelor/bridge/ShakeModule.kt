/*
 * Detects shakes from the accelerometer and emits onShake to JavaScript. JS calls setEnabled to
 * record whether it wants detection and to start or stop the listener. The foreground and
 * background callbacks then start or stop it again, so the sensor stays registered only while it
 * is wanted and the activity is in the foreground. start builds a fresh listener each time, so
 * jolt counts and the cooldown reset after every stop.
 */
package com.veltelor.bridge

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.sqrt

/**
 * Native shake detection.
 *
 * Requires 3 jolts within 900ms, 2.6g threshold, 2.5s cooldown,
 * foreground-only. JS toggles it via setEnabled.
 */
class ShakeModule : Module() {
    /**
     * Both are set only after a successful registration and are cleared together in stop, so a
     * non-null listener means the sensor is registered.
     */
    private var sensorManager: SensorManager? = null
    private var listener: SensorEventListener? = null
    private var wantedEnabled = false
    private var inForeground = true

    override fun definition() = ModuleDefinition {
        Name("ShakeModule")
        Events("onShake")

        AsyncFunction("setEnabled") { enabled: Boolean ->
            wantedEnabled = enabled
            if (enabled) start() else stop()
        }.runOnQueue(Queues.MAIN)

        OnActivityEntersForeground {
            inForeground = true
            if (wantedEnabled) start()
        }

        OnActivityEntersBackground {
            inForeground = false
            stop()
        }

        OnDestroy {
            // Clearing the wish first stops a later foreground event from registering again after
            // destroy.
            wantedEnabled = false
            stop()
        }
    }

    private fun start() {
        // Returning early when already registered keeps repeated setEnabled(true) from adding a
        // second listener. Refusing in the background is safe because the foreground callback
        // retries.
        if (listener != null || !inForeground) return
        val context = appContext.reactContext ?: return
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return

        val newListener = object : SensorEventListener {
            private var firstJoltAt = 0L
            private var jolts = 0
            private var lastShakeAt = 0L

            override fun onSensorChanged(event: SensorEvent) {
                if (event.values.size < 3) return
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]
                // Magnitude in g with gravity included: a reading of (0, 0, 29.4) m/s² gives about
                // 3.0 g and counts as a jolt, while a phone at rest reads about 1 g.
                val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
                if (gForce >= 2.6f) {
                    val now = SystemClock.elapsedRealtime()
                    // A new burst starts when the previous jolt window has expired.
                    if (now - firstJoltAt > 900L) {
                        firstJoltAt = now
                        jolts = 0
                    }
                    jolts++
                    if (jolts >= 3 && now - lastShakeAt > 2500L) {
                        lastShakeAt = now
                        jolts = 0
                        sendEvent("onShake", emptyMap<String, Any?>())
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }

        // A thrown exception is treated like a false return, and the fields stay null so a later
        // start can retry.
        val registered = runCatching {
            manager.registerListener(newListener, sensor, SensorManager.SENSOR_DELAY_UI)
        }.getOrDefault(false)

        if (registered) {
            sensorManager = manager
            listener = newListener
        }
    }

    private fun stop() {
        listener?.let { runCatching { sensorManager?.unregisterListener(it) } }
        listener = null
        sensorManager = null
    }
}
