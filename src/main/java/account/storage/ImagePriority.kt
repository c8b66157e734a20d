package account.storage

/** How long a loaded picture is kept: PRIMARY ones also go to disk, TEMP ones stay in memory only. */
enum class ImagePriority { PRIMARY, TEMP }
