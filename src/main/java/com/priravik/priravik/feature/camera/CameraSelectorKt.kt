package com.priravik.priravik.feature.camera

import androidx.camera.core.CameraSelector

/**
 * Функция преобразования режима камеры в [CameraSelector]
 */
fun CameraFacing.toCameraSelector(): CameraSelector {
    // Forced and switchable modes for the same side map to one selector. The FORCE_ restriction is
    // applied by the caller.
    return when (this) {
        CameraFacing.BACK, CameraFacing.FORCE_BACK -> CameraSelector.DEFAULT_BACK_CAMERA
        CameraFacing.FRONT, CameraFacing.FORCE_FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
    }
}
