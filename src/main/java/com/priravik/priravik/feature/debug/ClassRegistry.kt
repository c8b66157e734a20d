package com.priravik.priravik.feature.debug

import com.google.gson.annotations.SerializedName
import java.lang.reflect.Modifier

/**
 * The JSON fields of a response class, read from its @SerializedName annotations (superclasses
 * included): pairs of the serialized name and the field's type name.
 */
object ClassRegistry {

    fun getRegistered(cls: Class<*>): List<Pair<String, String>> {
        val result = LinkedHashMap<String, String>()
        var current: Class<*>? = cls
        while (current != null && current != Any::class.java) {
            for (field in current.declaredFields) {
                if (Modifier.isStatic(field.modifiers)) continue
                val name = field.getAnnotation(SerializedName::class.java)?.value ?: continue
                result.putIfAbsent(name, field.type.simpleName)
            }
            current = current.superclass
        }
        return result.map { it.key to it.value }
    }
}
