package app.source

import android.media.MediaRecorder

/** The microphone; a recorder that has one records its sound beside the pictures. */
class AudioSource(val input: Int = MediaRecorder.AudioSource.MIC)
