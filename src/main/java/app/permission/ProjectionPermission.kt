package app.permission

import android.content.Intent

/** The result of the screen-sharing prompt (MediaProjectionManager.createScreenCaptureIntent). */
class ProjectionPermission(val resultCode: Int, val data: Intent?)
