/*
 * Sets up, in its constructor, the EGL display, config, context and window surface that let GLES 2
 * drawing reach a Surface. makeCurrent binds the context and surface to the calling thread. For
 * each frame the caller draws, stamps the frame's time with setPresentationTime and calls
 * swapBuffers. release undoes the setup, surface before context, and ends the thread's EGL use.
 */
package app.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * A GLES 2 context and an EGL window surface on [surface], in a config that a video encoder can
 * take. [releaseSurface] says whether [release] also releases [surface]; false leaves it to its
 * owner, such as the encoder. Each failed EGL call throws.
 */
class EglSurface(private val surface: Surface, private val releaseSurface: Boolean) {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        .takeIf { it != EGL14.EGL_NO_DISPLAY } ?: fail("eglGetDisplay")
    private val context: EGLContext
    private val eglSurface: EGLSurface

    init {
        val version = IntArray(2)
        // Fills version[0] and version[1] with the EGL major and minor version; neither is read
        // again.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) fail("eglInitialize")
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)) fail("eglChooseConfig")
        // Only one config is asked for; when none matches, configs[0] stays null and construction
        // fails.
        val config = configs[0] ?: fail("eglChooseConfig")
        val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // Client version 2 matches the ES 2 renderable bit asked of the config.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
            ?.takeIf { it != EGL14.EGL_NO_CONTEXT } ?: fail("eglCreateContext")
        eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
            ?.takeIf { it != EGL14.EGL_NO_SURFACE } ?: fail("eglCreateWindowSurface")
    }

    fun makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) fail("eglMakeCurrent")
    }

    /** Stamps the next frame with the time, in nanoseconds, at which it was made. */
    fun setPresentationTime(nanos: Long) {
        // Must come before swapBuffers to stamp the frame that swap sends; its result is not
        // checked.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanos)
    }

    fun swapBuffers() {
        if (!EGL14.eglSwapBuffers(display, eglSurface)) fail("eglSwapBuffers")
    }

    fun release() {
        // Unbinds the context from this thread first, since a current surface and context cannot
        // be freed at once.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, eglSurface)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
        if (releaseSurface) surface.release()
    }

    private fun fail(call: String): Nothing =
        throw IllegalStateException("$call failed: 0x${Integer.toHexString(EGL14.eglGetError())}")

    private companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
