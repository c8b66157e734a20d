/*
 * Merges optional name/value pairs into a param map, skipping null pairs and pairs whose value is
 * null.
 */
package analytics

class EventParams {
    companion object {
        fun withParam(
            sourceParams: MutableMap<String, String>?,
            paramName: String,
            paramValue: String?
        ): Map<String, String> {
            return withParams(sourceParams, Pair(paramName, paramValue))
        }

        fun withParams(
            sourceParams: MutableMap<String, String>?,
            vararg params: Pair<String, String?>?
        ): Map<String, String> {
            // A non-null source map is changed in place and returned as the result. A null source
            // gives a new map. A later pair with the same name overwrites an earlier one.
            val result = sourceParams ?: mutableMapOf()
            for (e in params) {
                if (e != null) {
                    val value = e.second
                    if (value != null) {
                        result[e.first] = value
                    }
                }
            }
            return result
        }
    }
}
