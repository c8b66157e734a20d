/*
 * Holds the fully qualified name and class id of `kotlin.suspend`, both built once when the object
 * is first accessed.
 */
package app.descriptors.visibility

import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * Fully qualified name and class id of `kotlin.suspend`
 */
object SuspendNames {
    @JvmField
    val suspendFqName: FqName = FqName("kotlin.suspend")
    @JvmField
    val suspendClassId: ClassId = ClassId(StandardNames.BUILT_INS_PACKAGE_FQ_NAME, Name.identifier("suspend"))
}
