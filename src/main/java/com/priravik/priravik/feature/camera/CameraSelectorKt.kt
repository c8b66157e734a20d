package com.priravik.priravik.feature.camera

import s.n_2

/**
 * Функция преобразования режима камеры в [CameraSelector]
 */
fun CameraFacing.toCameraSelector(): n_2 {
    // Forced and switchable modes for the same side map to one selector. The FORCE_ restriction is
    // applied by the caller.
    return when (this) {
        CameraFacing.BACK, CameraFacing.FORCE_BACK -> n_2.c
        CameraFacing.FRONT, CameraFacing.FORCE_FRONT -> n_2.b
    }
}
