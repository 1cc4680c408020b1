package app.screen

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import app.config.CaptureConfig
import app.errors.CaptureException
import app.events.ErrorCallback
import app.frames.FrameResult
import app.gl.EglSurface
import app.gl.GlRenderer
import app.gl.GlSurfaceSource
import app.permission.ProjectionPermission
import app.size.SizeAdjuster
import app.source.FrameSource
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Records the screen through [MediaProjection] and a [VirtualDisplay].
 *
 * The virtual display draws into a [SurfaceTexture] owned by a small EGL setup on a background
 * thread. Each frame is redrawn from there, with a centred crop, into the encoder's [Surface].
 */
class ScreenSource(private val context: Context) : FrameSource<CaptureConfig> {

    // -- Settings and state ---------------------------------------------------------------

    private var config: CaptureConfig? = null
    private var permission: ProjectionPermission? = null
    var errorCallback: ErrorCallback? = null
    private var stopped = false

    /** Where the final frames go. */
    override var encoderSurface: Surface? = null

    override var timestampOffset: Long = 0L
        private set

    // -- System screen capture ----------------------------------------------

    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null

    // -- OpenGL objects, created and used on the glThread --------------

    private var glThread: HandlerThread? = null
    private var glHandler: Handler? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var inputSurface: Surface? = null
    private var eglSurface: EglSurface? = null
    private var renderer: GlRenderer? = null
    private var textureId = 0

    // -- Matrices used when drawing a frame ----------------------------------
    private val textureTransform = FloatArray(16)
    private val cropMatrix = FloatArray(16)
    private val finalMatrix = FloatArray(16)

    // -- Load -----------------------------------
    // Share of time spent handing frames to the encoder, from 0 to 1; the UI polls it.
    @Volatile
    var fps: Float = 0f
        private set
    private var frameWindowStart = 0L
    private var frameTimeSum = 0L

    override val isSurfaceInput = true

    // Turns the requested size to the screen's orientation: portrait when the screen is
    // taller than wide, landscape otherwise.
    private val sizer = CropSizer()

    /**
     * Keeps the requested sides but swaps them to follow the screen; 1280x720 becomes 720x1280 on
     * a portrait screen. A square screen counts as landscape.
     */
    inner class CropSizer : SizeAdjuster() {
        override val mode = 0
        override fun adjustSize(size: Size): Size {
            val long = max(size.width, size.height)
            val short = min(size.width, size.height)
            val screen = screenSize()
            val portrait = screen.height > screen.width
            return if (portrait) Size(short, long) else Size(long, short)
        }
    }

    override fun applyConfig(config: CaptureConfig) {
        this.config = config
    }

    fun setPermission(permission: ProjectionPermission?) {
        this.permission = permission
    }

    override fun getSizer(): CropSizer = sizer

    override fun readBuffer(buffer: ByteBuffer): FrameResult =
        throw UnsupportedOperationException("the screen is a surface, not a buffer")

    // -- Starting -----------------------------------------------------------------------------------

    /**
     * Brings up the OpenGL thread, asks Android for the projection and lets it draw the screen
     * into our surface:
     *
     *   1. set up the EGL surface and renderer on the GL thread
     *   2. apply the crop
     *   3. get the [MediaProjection] and register a callback for when it is stopped from outside
     *   4. create the [VirtualDisplay]
     */
    override fun start() {
        // ScreenSource cannot start without an encoder surface, a configured size and a projection
        // grant; each missing one throws IllegalArgumentException.
        val surface = encoderSurface ?: throw IllegalArgumentException("no encoder surface")
        val size = config?.videoSize ?: throw IllegalArgumentException("not configured")
        val grant = permission ?: throw IllegalArgumentException("screen sharing was not allowed")
        val screen = screenSize()
        // Reset so a source that was stopped can be started again without its own shutdown being
        // reported as an outside stop.
        stopped = false

        val thread = HandlerThread("LoveAllCropGl").also { it.start() }
        val handler = Handler(thread.looper)
        glThread = thread
        glHandler = handler

        var error: Throwable? = null
        // EGL is bound to the thread that made it current, so setup runs on the GL thread while
        // start blocks for up to three seconds.
        runOnGlThread(handler) {
            runCatching {
                val surf = EglSurface(surface, false)
                surf.makeCurrent()
                val rend = GlRenderer(GlSurfaceSource())
                textureId = rend.createTexture()
                rend.configure(0f, size, false)

                val texture = SurfaceTexture(textureId)
                // Matches the virtual display's pixel size so frames arrive at full screen
                // resolution, before any crop.
                texture.setDefaultBufferSize(screen.width, screen.height)
                // SurfaceTexture fires this when its input surface has a fresh frame.
                texture.setOnFrameAvailableListener({ renderFrame(it) }, handler)

                eglSurface = surf
                renderer = rend
                surfaceTexture = texture
                inputSurface = Surface(texture)
            }.onFailure { error = it }
        }
        // stop releases whatever setup managed to create before the failure is rethrown.
        error?.let {
            stop()
            throw it
        }

        updateCropMatrix(screen, size)

        try {
            val manager =
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // requireNotNull throws IllegalArgumentException when the grant carries no data.
            val created = manager.getMediaProjection(grant.resultCode, requireNotNull(grant.data))
                ?: throw IllegalArgumentException("Android would not hand over the screen")
            created.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    // stop sets the flag before it stops the projection, so only outside stops reach
                    // the error callback.
                    if (stopped) return
                    Log.i(TAG, "the projection was stopped from outside")
                    errorCallback?.onError(CaptureException("The phone stopped sharing its screen"))
                }
            }, handler)
            projection = created

            virtualDisplay = created.createVirtualDisplay(
                "LoveAllCropDisplay",
                screen.width, screen.height,
                context.resources.displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                inputSurface, null, handler
            )
        } catch (e: Exception) {
            // As above, stop releases the GL setup and whatever was created here.
            stop()
            throw e
        }
    }

    /** Renders one cropped frame into the encoder's surface, on the GL thread. */
    private fun renderFrame(texture: SurfaceTexture) {
        val surf = eglSurface ?: return
        val rend = renderer ?: return
        // A frame that fails to draw is dropped and logged.
        try {
            surf.makeCurrent()
            texture.updateTexImage()
            texture.getTransformMatrix(textureTransform)
            // The crop is applied to texture coordinates first, then the SurfaceTexture's own
            // transform.
            Matrix.multiplyMM(finalMatrix, 0, textureTransform, 0, cropMatrix, 0)
            rend.draw(textureId, finalMatrix)
            // Frames carry the time the screen produced them, not the time they were drawn.
            surf.setPresentationTime(texture.timestamp)
            val swapStart = System.nanoTime()
            surf.swapBuffers()
            updateFps(System.nanoTime() - swapStart)
        } catch (e: Exception) {
            Log.w(TAG, "dropped a frame", e)
        }
    }

    /** Turns the time spent swapping frames into a 0..1 load share, about every two seconds. */
    private fun updateFps(busyNanos: Long) {
        val now = System.nanoTime()
        // The first frame only opens the window; its swap time is not counted.
        if (frameWindowStart == 0L) {
            frameWindowStart = now
            return
        }
        frameTimeSum += busyNanos
        val elapsed = now - frameWindowStart
        // For example, 0.5 s of swaps within a 2 s window gives a load of 0.25.
        if (elapsed < 2_000_000_000L) return
        fps = (frameTimeSum.toDouble() / elapsed).toFloat().coerceIn(0f, 1f)
        frameTimeSum = 0
        frameWindowStart = now
    }

    // -- Stopping -------------------------------------------------------------------

    override fun stop() {
        // Set first so the projection's onStop, triggered below, is treated as our own stop.
        stopped = true
        runCatching { virtualDisplay?.release() }
        virtualDisplay = null
        runCatching { projection?.stop() }
        projection = null
        glHandler?.let {
            runOnGlThread(it) {
                // Removed first so no frame is drawn into objects released below.
                runCatching { surfaceTexture?.setOnFrameAvailableListener(null) }
                runCatching { inputSurface?.release() }
                runCatching { surfaceTexture?.release() }
                runCatching { renderer?.release(true) }
                runCatching { eglSurface?.release() }
                inputSurface = null
                surfaceTexture = null
                renderer = null
                eglSurface = null
            }
        }
        // Quit only after the cleanup above has run or timed out.
        glThread?.quitSafely()
        glThread = null
        glHandler = null
    }

    override fun dispose() = stop()

    /** Runs [task] on the GL thread and waits up to three seconds for it to finish. */
    private fun runOnGlThread(handler: Handler, task: () -> Unit) {
        val done = CountDownLatch(1)
        // post returns false once the looper has quit; nothing is waited for then.
        if (handler.post {
                try {
                    task()
                } finally {
                    done.countDown()
                }
            }) {
            // An interrupted wait counts as not finished.
            val finished = runCatching { done.await(3, TimeUnit.SECONDS) }.getOrDefault(false)
            if (!finished) {
                Log.w(TAG, "the GL thread did not come back; letting go of it")
            }
        }
    }

    // -- Cropping --------------------------------------
    /**
     * Bakes a centred crop of the screen, with the target's aspect ratio, into [cropMatrix].
     *
     * If the screen is wider than the target we crop horizontally, otherwise vertically.
     */
    private fun updateCropMatrix(screen: Size, size: Size) {
        val targetRatio = size.width.toFloat() / size.height
        val screenRatio = screen.width.toFloat() / screen.height
        // For example, a 1080x2400 screen (ratio 0.45) and a 1280x720 target (1.778) give scaleX 1
        // and scaleY 0.253, keeping a centred band.
        val scaleX = if (screenRatio > targetRatio) targetRatio / screenRatio else 1f
        val scaleY = if (screenRatio > targetRatio) 1f else screenRatio / targetRatio
        Matrix.setIdentityM(cropMatrix, 0)
        // Translating before scaling maps texture coordinate t to offset + t * scale; in the
        // example the band starts at y 0.373.
        Matrix.translateM(cropMatrix, 0, (1f - scaleX) / 2f, (1f - scaleY) / 2f, 0f)
        Matrix.scaleM(cropMatrix, 0, scaleX, scaleY, 1f)
    }

    // -- The screen size ---------------------------------------------------------------------
    /**
     * Size of the current window, in pixels.
     */
    private fun screenSize(): Size {
        val window = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return window.currentWindowMetrics.bounds.let { Size(it.width(), it.height()) }
    }

    private companion object {
        const val TAG = "LoveAllCrop"
    }
}
