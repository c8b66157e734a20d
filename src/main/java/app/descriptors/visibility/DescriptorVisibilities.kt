package app.descriptors.visibility

/**
 * Null or unlisted visibilities map to the same value as PRIVATE.
 */
fun ProtoContext.toDescriptorVisibility(visibility: Z8.x_2?): G8.u_2 {
    return when (visibility) {
        Z8.x_2.INTERNAL -> G8.t_2.d
        Z8.x_2.PRIVATE -> G8.t_2.a
        Z8.x_2.PRIVATE_TO_THIS -> G8.t_2.b
        Z8.x_2.PROTECTED -> G8.t_2.c
        Z8.x_2.PUBLIC -> G8.t_2.e
        Z8.x_2.LOCAL -> G8.t_2.f
        else -> G8.t_2.a
    }
}

/**
 * Null or unlisted kinds are treated as DECLARATION.
 */
fun ProtoContext.toMemberKind(kind: Z8.j_2?): G8.b_2.a_2 {
    return when (kind) {
        Z8.j_2.DECLARATION -> G8.b_2.a_2.DECLARATION
        Z8.j_2.FAKE_OVERRIDE -> G8.b_2.a_2.FAKE_OVERRIDE
        Z8.j_2.DELEGATION -> G8.b_2.a_2.DELEGATION
        Z8.j_2.SYNTHESIZED -> G8.b_2.a_2.SYNTHESIZED
        else -> G8.b_2.a_2.DECLARATION
    }
}
