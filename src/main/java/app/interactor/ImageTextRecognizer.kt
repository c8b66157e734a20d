/*
 * Suspending check of an image URI against expected text, optionally requiring a face.
 */
package app.interactor

import android.net.Uri
import app.model.ImageValidationResult

interface ImageTextRecognizer {
    suspend fun recognize(image: Uri, isFaceRequired: Boolean, text: List<String>): ImageValidationResult
}
