/*
 * Compiles a program from a shared vertex shader and the source's fragment shader, then draws one
 * quad that fills the viewport. configure sets the viewport size and a matrix that turns and
 * mirrors the quad. Each draw binds the given texture with the caller's texture matrix. Ids from
 * createTexture are kept so that release can delete them or leave them to another owner.
 */
package app.gl

import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Size
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws a [GlSurfaceSource]'s texture over the whole viewport, turned and mirrored as configured.
 * It is made, used and released on the thread whose EGL context is current.
 */
class GlRenderer(private val source: GlSurfaceSource) {
    private val program = GLES20.glCreateProgram()
    private val textures = mutableListOf<Int>()
    private val mvp = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * Zero until configure, so a draw before it sets an empty viewport.
     */
    private var size = Size(0, 0)

    init {
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, source.fragmentShader))
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        check(linked[0] != 0) { "link failed: ${GLES20.glGetProgramInfoLog(program)}" }
    }

    /**
     * Declared after init, so these locations are read once the program has linked; a name the
     * shaders lack gives -1.
     */
    private val position = GLES20.glGetAttribLocation(program, "aPosition")
    private val mvpLocation = GLES20.glGetUniformLocation(program, "uMvp")
    private val textureMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix")

    /** Makes a texture for the source, binds it and returns its id; external textures filter
     *  linearly and clamp to the edge by default. */
    fun createTexture(): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(source.textureTarget, ids[0])
        // Kept so that release can delete it.
        textures += ids[0]
        return ids[0]
    }

    /** Sets the picture's [rotation] in degrees, the output [size] and whether to [mirror] it. */
    fun configure(rotation: Float, size: Size, mirror: Boolean) {
        this.size = size
        // setRotateM rewrites the whole matrix, so each configure starts over and mirroring never
        // stacks. scaleM multiplies on the right, so a vertex is mirrored before it is turned:
        // with 90 degrees and mirroring, (1, 0) becomes (-1, 0) and then (0, -1).
        Matrix.setRotateM(mvp, 0, rotation, 0f, 0f, 1f)
        if (mirror) Matrix.scaleM(mvp, 0, -1f, 1f, 1f)
    }

    /** Draws [textureId] with its coordinates turned by [textureMatrix]. */
    fun draw(textureId: Int, textureMatrix: FloatArray) {
        GLES20.glViewport(0, 0, size.width, size.height)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(source.textureTarget, textureId)
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0)
        GLES20.glEnableVertexAttribArray(position)
        // Two floats per vertex, tightly packed, read from QUAD's start.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        // The four strip vertices form two triangles that together cover the square from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    fun release(deleteTextures: Boolean) {
        GLES20.glDeleteProgram(program)
        // With false, the ids are only forgotten, and deleting them is left to whoever else holds
        // them.
        if (deleteTextures) GLES20.glDeleteTextures(textures.size, textures.toIntArray(), 0)
        textures.clear()
    }

    private fun compile(type: Int, code: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, code)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        check(compiled[0] != 0) { "shader failed: ${GLES20.glGetShaderInfoLog(shader)}" }
        return shader
    }

    private companion object {
        // A quad over the whole viewport; its texture coordinates come from the corners. A second
        // view starts at 0 without FloatBuffer.position, whose return type differs on older Androids.
        val QUAD: FloatBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .also { it.asFloatBuffer().put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)) }.asFloatBuffer()

        /**
         * Maps each corner from -1..1 to 0..1 before the texture matrix, so with an identity
         * matrix (-1, -1) samples (0, 0). The coordinates follow the untransformed position, so
         * the picture turns and mirrors with the quad.
         */
        const val VERTEX_SHADER = """
            uniform mat4 uMvp;
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uMvp * aPosition;
                vTexCoord = (uTexMatrix * vec4((aPosition.xy + 1.0) * 0.5, 0.0, 1.0)).xy;
            }
        """
    }
}
