package app.reflect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Captures the full generic type given to a subclass (`object : TypeCapture<List<X>>() {}`), for
 * Gson's fromJson. Gson's own TypeToken only accepts direct subclasses, hence this class.
 */
abstract class TypeCapture<T> {
    private val capturedType: Type =
        (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)
            ?: throw IllegalStateException("TypeCapture must be created with a type argument")

    fun getType(): Type = capturedType

    val type: Type
        @JvmName("type") get() = capturedType
}
