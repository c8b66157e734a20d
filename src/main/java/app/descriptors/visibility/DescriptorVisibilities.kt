/*
 * Maps visibility and member-kind values read from Kotlin protobuf metadata onto the descriptor
 * enums used by reflection. Both functions are extensions on ProtoEnumFlags, imported here under
 * the alias ProtoContext, so they are called on that object.
 */
package app.descriptors.visibility

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibilities
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibility
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.ProtoEnumFlags as ProtoContext

/**
 * Each protobuf visibility maps to the descriptor visibility of the same name; null or any
 * unlisted value falls back to PRIVATE.
 */
fun ProtoContext.toDescriptorVisibility(visibility: ProtoBuf.Visibility?): DescriptorVisibility {
    return when (visibility) {
        ProtoBuf.Visibility.INTERNAL -> DescriptorVisibilities.INTERNAL
        ProtoBuf.Visibility.PRIVATE -> DescriptorVisibilities.PRIVATE
        ProtoBuf.Visibility.PRIVATE_TO_THIS -> DescriptorVisibilities.PRIVATE_TO_THIS
        ProtoBuf.Visibility.PROTECTED -> DescriptorVisibilities.PROTECTED
        ProtoBuf.Visibility.PUBLIC -> DescriptorVisibilities.PUBLIC
        ProtoBuf.Visibility.LOCAL -> DescriptorVisibilities.LOCAL
        else -> DescriptorVisibilities.PRIVATE
    }
}

/**
 * A null or unlisted kind is treated as a plain DECLARATION, so it never becomes a fake override,
 * delegation or synthesized member.
 */
fun ProtoContext.toMemberKind(kind: ProtoBuf.MemberKind?): CallableMemberDescriptor.Kind {
    return when (kind) {
        ProtoBuf.MemberKind.DECLARATION -> CallableMemberDescriptor.Kind.DECLARATION
        ProtoBuf.MemberKind.FAKE_OVERRIDE -> CallableMemberDescriptor.Kind.FAKE_OVERRIDE
        ProtoBuf.MemberKind.DELEGATION -> CallableMemberDescriptor.Kind.DELEGATION
        ProtoBuf.MemberKind.SYNTHESIZED -> CallableMemberDescriptor.Kind.SYNTHESIZED
        else -> CallableMemberDescriptor.Kind.DECLARATION
    }
}
