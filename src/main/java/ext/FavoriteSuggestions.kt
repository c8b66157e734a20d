package ext

/** The marker colour offered first to a new favourite: the first suggested one. */
fun List<String>.formatSuggestions(): String? = firstOrNull()
