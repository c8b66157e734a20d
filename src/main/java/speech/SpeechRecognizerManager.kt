package speech

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject

/**
 * Voice input through the system speech recognizer: [register] ties it to a screen (language,
 * prompt and the listener that gets the recognised text), [startListening] opens the recognizer.
 */
class SpeechRecognizerManager @Inject constructor() {

    interface Listener {
        fun onResult(data: String)
    }

    private var launcher: ActivityResultLauncher<Intent>? = null
    private var language: String = ""
    private var prompt: String = ""

    fun isAvailable(context: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    /** Must run before the screen is started, as every activity result registration. */
    fun register(activity: AppCompatActivity, listener: Listener, language: String, prompt: String) {
        this.language = language
        this.prompt = prompt
        launcher?.unregister()
        launcher = activity.activityResultRegistry.register(
            "speech_recognizer_${System.identityHashCode(this)}",
            activity,
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@register
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull { it.isNotBlank() }
                ?: return@register
            listener.onResult(text)
        }
    }

    /** Opens the recognizer; throws when nothing can recognise speech or [register] was not called. */
    fun startListening(context: Context) {
        val launcher = checkNotNull(launcher) { "SpeechRecognizerManager is not registered" }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        if (language.isNotEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        if (prompt.isNotEmpty()) intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        if (intent.resolveActivity(context.packageManager) == null) {
            throw IllegalStateException("No speech recognizer")
        }
        launcher.launch(intent)
    }
}
