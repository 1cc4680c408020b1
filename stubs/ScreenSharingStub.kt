/*
 * Stand-in for Android's screen-sharing service, which Robolectric does not have. It hands out the
 * grant that the screen-sharing prompt would, whose token MediaProjectionManager turns into a
 * MediaProjection, and it ends the sharing when the projection is stopped or, as the system does,
 * from outside.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import app.permission.ProjectionPermission
import java.lang.reflect.Proxy

class ScreenSharingStub {
    private var callback: IMediaProjectionCallback? = null

    /** Whether a projection has started and not stopped since. */
    @Volatile
    var isSharing = false
        private set

    private val token: IBinder = object : Binder() {
        // Returns the projection for any descriptor, where Android's Binder returns an interface
        // only for the descriptor given to attachInterface.
        override fun queryLocalInterface(descriptor: String): IInterface = projection
    }

    private val projection = Proxy.newProxyInstance(
        IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
    ) { _, method, args ->
        when (method.name) {
            "start" -> {
                callback = args[0] as IMediaProjectionCallback
                isSharing = true
            }
            "stop" -> stopFromOutside()
        }
        // Every other call answers false, 0 or null, not the projection's real state.
        when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            IBinder::class.java -> token
            else -> null
        }
    } as IMediaProjection

    /** The grant that the prompt hands back when the user allows sharing. */
    val grant = ProjectionPermission(
        Activity.RESULT_OK,
        Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    )

    /** Ends the sharing and tells the projection, as the system does when the user ends it. */
    fun stopFromOutside() {
        isSharing = false
        callback?.onStop()
    }
}
