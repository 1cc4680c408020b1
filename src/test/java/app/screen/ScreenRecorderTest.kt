/*
 * Runs a ScreenRecorder under Robolectric against ScreenSharingStub and checks what each call
 * leaves behind: the MediaRecorder's settings, the events sent, the file, whether sharing and the
 * extra display are still up, and which errors reach the callback. recorder() configures 1280×720
 * at 4000 kbit/s into a temp file and grants sharing unless told otherwise. Private state is read
 * by reflection through field.
 */
package app.screen

import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import app.config.CaptureConfig
import app.errors.CaptureException
import app.permission.ProjectionPermission
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ScreenSharingStub
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ScreenRecorderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sharing = ScreenSharingStub()
    private val events = mutableListOf<Pair<String, Any?>>()
    /**
     * A CopyOnWriteArrayList, so waitFor can read it while another thread adds a message.
     */
    private val errors = CopyOnWriteArrayList<String>()
    private val output = File.createTempFile("screen", ".mp4")

    private fun recorder(withAudio: Boolean = false, grant: ProjectionPermission? = sharing.grant) =
        ScreenRecorder(context, withAudio) { errors += it.message }.apply {
            configure(CaptureConfig(Size(1280, 720), 4000, output))
            setPermission(grant)
            setEventSink { event, value -> events += event to value }
        }

    private fun Any.field(name: String): Any? =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * Must be called before stop or cancel, which clear the encoder; the shadow records what was
     * set on the MediaRecorder.
     */
    private fun ScreenRecorder.mediaRecorder() = shadowOf(encoder!!.field("recorder") as MediaRecorder)

    /**
     * Counts the built-in display plus any virtual one that the recording made.
     */
    private fun displays() = context.getSystemService(DisplayManager::class.java)!!.displays.size

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 500 × 10 ms, about five seconds, and returns quietly on timeout, leaving
        // any failure to the assertion that follows.
        repeat(500) { if (!condition()) Thread.sleep(10) }
    }

    @Test
    fun recordsTheScreenIntoTheFile() = runBlocking {
        val recorder = recorder()
        recorder.startWith("overlay.png")
        val media = recorder.mediaRecorder()
        assertEquals(2, displays())
        recorder.stop()

        assertEquals(MediaRecorder.VideoSource.SURFACE, media.videoSource)
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, media.outputFormat)
        assertEquals(MediaRecorder.VideoEncoder.H264, media.videoEncoder)
        // The 1280×720 request comes back as 720×1280, fitted to the default portrait screen.
        assertEquals(Size(720, 1280), Size(media.videoWidth, media.videoHeight))
        // The configured 4000 kbit/s, times 1000.
        assertEquals(4_000_000, media.videoEncodingBitRate)
        assertEquals(output.path, media.outputPath)
        assertFalse(media.audioSource == MediaRecorder.AudioSource.MIC)
        assertEquals(listOf("prepared" to "overlay.png", "started" to null, "stopped" to output.path), events)
        assertTrue(output.exists())
        assertFalse(sharing.isSharing)
        assertEquals(1, displays())
    }

    @Test
    fun recordsTheMicrophoneWhenAsked() = runBlocking {
        val recorder = recorder(withAudio = true)
        recorder.startWith(null)
        val media = recorder.mediaRecorder()
        recorder.stop()

        assertEquals(MediaRecorder.AudioSource.MIC, media.audioSource)
        assertEquals(MediaRecorder.AudioEncoder.AAC, media.audioEncoder)
    }

    @Test
    fun cancelStopsSharingAndDeletesTheFile() = runBlocking {
        val recorder = recorder()
        recorder.startWith(null)
        recorder.cancel()
        // The second cancel finds no encoder and returns, so only one "cancelled" is sent.
        recorder.cancel()

        assertFalse(sharing.isSharing)
        assertFalse(output.exists())
        assertEquals(listOf("prepared", "started", "cancelled"), events.map { it.first })
        assertNull(recorder.encoder)
    }

    @Test
    fun reportsOnlySharingStoppedFromOutside() = runBlocking {
        val recorder = recorder()
        recorder.startWith(null)
        recorder.stop()
        // A stop that the app asked for reports nothing.
        assertEquals(emptyList<String>(), errors)

        recorder.startWith(null)
        sharing.stopFromOutside()
        // Waits for the callback before stopping, then expects that one message only.
        waitFor { errors.isNotEmpty() }
        recorder.stop()
        assertEquals(listOf("The phone stopped sharing its screen"), errors)
    }

    @Test
    fun refusesToStartWithoutGrantGrantDataOrSettings() {
        val refused = listOf(
            recorder(grant = null),
            recorder(grant = ProjectionPermission(Activity.RESULT_OK, null)),
            ScreenRecorder(context, false, null)
        ).map { recorder ->
            val error = assertThrows(CaptureException::class.java) { runBlocking { recorder.startWith(null) } }
            assertNull(recorder.encoder)
            error.message
        }

        // In order: no grant; a grant without data, failing with Kotlin's default message for a
        // null value caught by requireNotNull or checkNotNull; and a recorder that was never
        // configured, refused by CaptureCore.prepare.
        assertEquals(listOf("screen sharing was not allowed", "Required value was null.", "not configured"), refused)
        assertFalse(sharing.isSharing)
        assertEquals(1, displays())
        assertFalse(output.exists())
    }

    @Test
    fun drawsEachFrameAndMeasuresTheLoad() = runBlocking {
        val recorder = recorder()
        recorder.startWith(null)
        // Reaches the SurfaceTexture that the screen's virtual display draws into.
        val texture = recorder.field("screen")!!.field("surfaceTexture") as SurfaceTexture
        // The virtual display's part: SurfaceTexture tells its listener of each new frame.
        val frameAvailable = SurfaceTexture::class.java
            .getDeclaredMethod("postEventFromNative", WeakReference::class.java).apply { isAccessible = true }
        assertEquals(0f, recorder.fps)

        repeat(230) {
            // 230 calls about 10 ms apart feed more than 2.3 seconds of frames.
            frameAvailable.invoke(null, WeakReference(texture))
            Thread.sleep(10)
        }
        waitFor { recorder.fps > 0f }
        val fps = recorder.fps
        recorder.stop()
        // Frames arrive about 100 times a second, yet the value must lie above 0 and at most 1;
        // the message shows the value that was read.
        assertTrue("$fps", fps > 0f && fps <= 1f)
    }

    @Test
    @Config(qualifiers = "land")
    fun fitsTheSizeToALandscapeScreen() {
        val recorder = recorder()
        // The land qualifier makes the screen landscape, so the 720×1280 request is turned to
        // 1280×720.
        recorder.configure(CaptureConfig(Size(720, 1280), 4000, output))
        assertEquals(Size(1280, 720), recorder.settings?.videoSize)
    }

    @Test
    fun recordsAgainAfterStop() = runBlocking {
        val recorder = recorder()
        recorder.startWith(null)
        val screen = recorder.field("screen")!!
        val thread = screen.field("glThread") as HandlerThread
        val surface = screen.field("inputSurface") as Surface
        recorder.stop()
        // Waits up to three seconds for the GL thread to end; join returns without error on
        // timeout, so isAlive is checked next.
        thread.join(3000)

        assertFalse(thread.isAlive)
        // Stopping left neither surface behind, yet a second start still shares and records.
        assertFalse(surface.isValid)
        assertNull(screen.field("eglSurface"))
        recorder.startWith(null)
        assertTrue(sharing.isSharing)
        recorder.stop()
        assertEquals(2, events.count { it.first == "stopped" })
    }
}
