package app.interactor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.FaceDetector
import android.net.Uri
import app.model.ImageValidationResult
import com.google.mlkit.vision.common.InputImage
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Checks a document photo on the device: ML Kit's text recognition must find every keyword the
 * form asks for (in any case), and, when a face is required, the framework's face detector must
 * find one. Nothing is asked of a photo that the form asks nothing of.
 */
class ImageTextRecognizerImpl(private val context: Context) : ImageTextRecognizer {

    override suspend fun recognize(image: Uri, isFaceRequired: Boolean, text: List<String>): ImageValidationResult {
        val textValidated = text.isEmpty() || recognizeText(image).let { found ->
            text.all { found.contains(it, ignoreCase = true) }
        }
        val faceValidated = !isFaceRequired || hasFace(image)
        return ImageValidationResult(textValidated, faceValidated)
    }

    /**
     * ML Kit's client is reached by reflection: TextRecognizer's supertype (OptionalModuleApi)
     * comes with a newer play-services-base than this build has, so the type can't be named here.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun recognizeText(image: Uri): String = suspendCancellableCoroutine { continuation ->
        val client = TextRecognition::class.java.getMethod("getClient", TextRecognizerOptionsInterface::class.java)
            .invoke(null, TextRecognizerOptions.DEFAULT_OPTIONS)
        val task = client.javaClass.getMethod("process", InputImage::class.java)
            .invoke(client, InputImage.fromFilePath(context, image)) as Task<Text>
        task.addOnSuccessListener { continuation.resume(it.text) }
            .addOnFailureListener { continuation.resumeWithException(it) }
            .addOnCompleteListener { (client as? java.io.Closeable)?.close() }
        continuation.invokeOnCancellation { (client as? java.io.Closeable)?.close() }
    }

    private fun hasFace(image: Uri): Boolean {
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        val bitmap = context.contentResolver.openInputStream(image)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return false
        // The detector needs an even width.
        val even = if (bitmap.width % 2 == 0) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width - 1, bitmap.height)
        return FaceDetector(even.width, even.height, 1).findFaces(even, arrayOfNulls(1)) > 0
    }
}
