/*
 * Single-method lookup of a string resource by type and resource key.
 */
package app.repository

import resource.StringResource

fun interface StringsDataSource {
    fun getStringResource(type: String, resource: String): StringResource
}
