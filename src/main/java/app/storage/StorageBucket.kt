package app.storage

/** A storage bucket: the app's default one, or one given by name. */
sealed class StorageBucket {
    object Default : StorageBucket()
    data class Named(val name: String) : StorageBucket()

    fun bucketName(): String = when (this) {
        Default -> "default"
        is Named -> name
    }
}
