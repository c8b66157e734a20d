package account.storage

/**
 * How long a loaded picture is kept: PRIMARY ones also go to disk, TEMP ones stay in memory only.
 * [dir] names the app directory for files of that kind (a photo just taken goes to TEMP's).
 */
enum class ImagePriority(val dir: String) { PRIMARY("images"), TEMP("temp") }
