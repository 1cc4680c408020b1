/*
 * Supplies GlRenderer's texture target and the fragment shader that samples it.
 */
package app.gl

import android.opengl.GLES11Ext

/** What [GlRenderer] reads from: the external OES texture that a SurfaceTexture fills. */
class GlSurfaceSource {
    val textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES

    /**
     * vTexCoord must match the varying in GlRenderer's vertex shader, and samplerExternalOES needs
     * the extension line first.
     */
    val fragmentShader = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTexCoord;
        uniform samplerExternalOES sTexture;
        void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }
    """.trimIndent()
}
