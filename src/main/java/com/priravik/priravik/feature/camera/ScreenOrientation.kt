package com.priravik.priravik.feature.camera

/**
 * Ориентация экрана
 */
enum class ScreenOrientation {
    /**
     * Принудительная ориентация - портрет
     */
    FORCE_PORTRAIT,

    /**
     * Принудительная ориентация - пейзаж
     */
    FORCE_LANDSCAPE,

    /**
     * Доступны любые ориентации экрана
     */
    ALLOW_ANY
}
