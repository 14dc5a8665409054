/*
 * Tears down voice recording when its effect is disposed: any recorder is stopped and released,
 * then any output file is deleted.
 */
package ru.lorromex.client

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

class VoiceMessageRecorderDisposer(
    private val recorderState: MutableState<MediaRecorder?>,
    private val outputState: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        recorderState.value?.let { recording ->
            runCatching { recording.stop() }
            recording.release()
        }
        outputState.value?.delete()
    }
}
