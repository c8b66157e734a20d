package logging

/** An info line under the tag. */
fun info(tag: String, message: String) {
    Logger.tag(tag).i(message)
}

/** A caught error, logged with its stack. */
fun log(throwable: Throwable) {
    Logger.error(throwable)
}
