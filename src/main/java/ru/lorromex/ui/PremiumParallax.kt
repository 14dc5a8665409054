/*
 * Turns the device's gravity reading, or the accelerometer when there is no gravity sensor, into a
 * smoothed tilt offset that composables can lean with. PremiumMotion owns the sensor listener and
 * writes each filtered reading into one State<Offset>, which it passes down through a composition
 * local. premiumParallax reads that state inside a graphics layer. The listener runs only while
 * the lifecycle is resumed, and tilt returns to zero on pause.
 */
package ru.lorromex.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.LifecycleEventObserver

// Premium 3D-motion: датчик гравитации → тонкий наклон и параллакс.
// Тяжёлый множитель + малая амплитуда → жизнь, но не тошнит.

/** Текущий (сглаженный) наклон устройства в диапазоне примерно [-1..1]. */
private val LocalPremiumTilt = staticCompositionLocalOf<State<Offset>> { mutableStateOf(Offset.Zero) }

/**
 * Wrap any content that uses premiumParallax in this; outside it the local's default state is
 * never written, so the modifier stays at zero.
 */
@Composable
fun PremiumMotion(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    // Remembered so the listener keeps writing to the same state object that the children read
    // across recompositions.
    val tilt = remember { mutableStateOf(Offset.Zero) }

    // Keyed on context, lifecycle and view: if any of them changes, the observer and listener are
    // removed and everything is rebuilt with a fresh base and fresh filter values.
    DisposableEffect(context, lifecycle, view) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // If neither sensor exists, rawSensor is null and start() registers nothing, so tilt stays
        // at zero.
        val rawSensor = sm.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // Внутреннее состояние: базовая точка и сглаженные значения.
        var baseX = 0f; var baseY = 0f; var hasBase = false
        var sx = 0f; var sy = 0f

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val x = event.values[0]
                val y = event.values[1]
                // Приводим оси датчика к текущему повороту экрана.
                val raw = when (view.display?.rotation) {
                    // Example: in ROTATION_90 a reading of (x=2, y=5) becomes (-5, 2). A null
                    // display falls through to the unrotated case.
                    Surface.ROTATION_90 -> Offset(-y, x)
                    Surface.ROTATION_180 -> Offset(-x, -y)
                    Surface.ROTATION_270 -> Offset(y, -x)
                    else -> Offset(x, y)
                }
                val rawX = raw.x
                val rawY = raw.y
                // The first reading after each start() becomes the neutral pose, so tilt is
                // measured from how the device was held on resume, not from lying flat.
                if (!hasBase) { baseX = rawX; baseY = rawY; hasBase = true }

                // Тяжёлое затухание: усиление ~/4 и лёгкий гейн 0.14 → экспоненциальная плавность,
                // без рывков.
                val targetX = ((rawX - baseX) / 4f).coerceIn(-1f, 1f)
                val targetY = ((rawY - baseY) / 4f).coerceIn(-1f, 1f)
                // Each event moves sx 14% of the remaining way to its target. Going from 0 toward
                // 0.5 it reads 0.07, then about 0.130.
                sx += (targetX - sx) * 0.14f
                sy += (targetY - sy) * 0.14f
                tilt.value = Offset(sx, sy)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        // Runs on resume. It clears hasBase so that the next reading re-centres.
        fun start() {
            hasBase = false
            if (rawSensor != null) {
                // Не стартуем при отключённых анимациях (доступность/энергосбережение).
                val anims = android.provider.Settings.Global.getFloat(
                    context.contentResolver,
                    android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f
                )
                // The setting is read on every start, so a change to it takes effect at the next
                // resume.
                if (anims > 0f) sm.registerListener(listener, rawSensor, SensorManager.SENSOR_DELAY_GAME)
            }
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                androidx.lifecycle.Lifecycle.Event.ON_RESUME -> start()
                // Zeroing tilt on pause levels every parallax layer at once while the sensor is
                // off.
                androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> { sm.unregisterListener(listener); tilt.value = Offset.Zero }
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) start()

        // The observer is removed first, so a later ON_RESUME cannot register the listener again
        // after disposal.
        onDispose {
            lifecycle.removeObserver(observer)
            sm.unregisterListener(listener)
        }
    }

    // The State object itself is provided rather than its value, so the value is read only where
    // it is consumed.
    CompositionLocalProvider(LocalPremiumTilt provides tilt, content = content)
}

/** Лёгкий 3D-параллакс: поворот + микро-сдвиг (эффект глубины), завязанный на наклон устройства. */
fun Modifier.premiumParallax(): Modifier = this.composed {
    val tilt = LocalPremiumTilt.current
    // Reading tilt.value inside this block ties only the layer properties to the state.
    this.graphicsLayer {
        val tx = tilt.value.x
        val ty = tilt.value.y
        // Малые амплитуды: даже макс. наклон даёт ≤ ~5° и ≤ ~4dp сдвига.
        rotationX = ty * 4.5f
        // Example: at full tilt (1, 1) the layer turns 4.5° about each axis and shifts 4 dp left
        // and 4 dp up.
        rotationY = -tx * 4.5f
        translationX = -tx * 4f * density
        translationY = -ty * 4f * density
        cameraDistance = 24f * density
    }
}
