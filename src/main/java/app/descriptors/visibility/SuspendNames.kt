package app.descriptors.visibility

/**
 * Fully qualified name and class id of `kotlin.suspend`
 */
object SuspendNames {
    /**
     * JvmField exposes these as plain static fields, so Java reads them without getters.
     */
    @JvmField
    val suspendFqName: e9.c_2 = e9.c_2("kotlin.suspend")
    @JvmField
    val suspendClassId: e9.a_2 = e9.a_2(D8.k_2.v, e9.f_2.l("suspend"))
}
