/*
 * Holds the identity form that Gson reads from the server. The list of form sections drives the
 * screen, and each section is keyed by its ItemStatus. The errors are matched back to a section
 * through that same status. The statuses and features lists are only asked about through the has*
 * checks. The enums carry the keys and codes that connect JSON strings, screen options and string
 * resources.
 */
package app.model

import com.google.gson.annotations.SerializedName

/**
 * The identity check form the server sends for the client: the sections to fill (name, email,
 * document number, document/selfie/licence photos), the upload folder, the verification status
 * and the features it opens.
 */
data class AuthResponse(
    @field:SerializedName("Items") val items: List<FormSection>? = null,
    @field:SerializedName("FolderId") val folderId: String? = null,
    @field:SerializedName("IdentityId") val identityId: String? = null,
    @field:SerializedName("AllowSave") val allowSave: Boolean? = null,
    @field:SerializedName("Errors") val errors: List<Error>? = null,
    @field:SerializedName("Statuses") val statuses: List<Verification.Status>? = null,
    @field:SerializedName("Features") val features: List<Feature.Type>? = null,
    @field:SerializedName("Success") val success: Boolean = false,
    @field:SerializedName("Message") val message: String? = null
) {
    /**
     * The same list as items, under another name; formSections does the same.
     */
    val sections: List<FormSection>? get() = items

    val formSections: List<FormSection>? get() = items

    /**
     * Gives the first error whose status equals the given one. A null status matches errors that
     * have no status, and a missing errors list gives null.
     */
    fun errorFor(status: FormSection.ItemStatus?): Error? = errors?.firstOrNull { it.status == status }

    /**
     * The == true test turns a missing statuses list into false rather than null; hasFeature does
     * the same for features.
     */
    fun hasStatus(status: Verification.Status): Boolean = statuses?.contains(status) == true

    fun hasFeature(type: Feature.Type): Boolean = features?.contains(type) == true

    /**
     * A server message tied to one form section by its status.
     */
    data class Error(
        @field:SerializedName("Status") val status: FormSection.ItemStatus? = null,
        @field:SerializedName("Message") val message: String? = null
    )

    /**
     * A single field or photo slot of the form. status is never null and defaults to Name in the
     * constructor.
     */
    data class FormSection(
        @field:SerializedName("Status") val status: ItemStatus = ItemStatus.Name,
        @field:SerializedName("Title") val title: String? = null,
        @field:SerializedName("Subtitle") val subtitle: String? = null,
        @field:SerializedName("Value") val value: String? = null,
        @field:SerializedName("EditType") val editType: EditType? = null,
        @field:SerializedName("IsRequired") val isRequired: Boolean? = null,
        @field:SerializedName("IsFilled") val isFilled: Boolean = false,
        @field:SerializedName("TextValidated") val textValidated: Boolean? = null,
        @field:SerializedName("FaceValidated") val faceValidated: Boolean? = null,
        @field:SerializedName("Details") val details: ItemDetails? = null,
        @field:SerializedName("Width") val width: Int? = null,
        @field:SerializedName("Height") val height: Int? = null,
        @field:SerializedName("Hints") val hints: List<String>? = null
    ) {
        val type: ItemStatus get() = status

        /** How a photo section is taken and checked: the choices offered, face and keyword checks. */
        data class ItemDetails(
            @field:SerializedName("CheckFace") val checkFace: Boolean? = null,
            @field:SerializedName("Keywords") val keywords: List<String>? = null,
            @field:SerializedName("Options") val options: List<Option>? = null
        ) {
            val texts: List<String>? get() = keywords
            val face: Boolean? get() = checkFace

            enum class Option(val key: String) {
                @SerializedName("camera") Camera("camera"),
                @SerializedName("gallery") Gallery("gallery"),
                @SerializedName("delete") Delete("delete");

                /**
                 * Each option has exactly one string resource, so the when needs no else branch.
                 */
                fun getTitle(context: android.content.Context): String = when (this) {
                    Camera -> context.getString(com.priravik.base.R.string.h5_identity_take_photo)
                    Gallery -> context.getString(com.priravik.base.R.string.h5_identity_pick_photo)
                    Delete -> context.getString(com.priravik.base.R.string.h5_identity_delete_photo)
                }

                companion object {
                    @JvmStatic
                    fun fromKey(key: String?): Option? = values().firstOrNull { it.key == key }
                }
            }
        }

        /**
         * code numbers the sections from 1 to 6 in the order they are declared here.
         */
        enum class ItemStatus(val key: String, val code: Int) {
            @SerializedName("name") Name("name", 1),
            @SerializedName("email") Email("email", 2),
            @SerializedName("number") Number("number", 3),
            @SerializedName("document_photo") DocumentPhoto("document_photo", 4),
            @SerializedName("selfie_photo") SelfiePhoto("selfie_photo", 5),
            @SerializedName("license_photo") LicensePhoto("license_photo", 6);

            val value: String get() = key

            companion object {
                @JvmStatic
                fun fromKey(key: String?): ItemStatus? = values().firstOrNull { it.key.equals(key, true) }
            }
        }

        enum class EditType { EditTypeKind, Input, Photo, ReadOnly }
    }

    /** How a field is edited on the identity screen. */
    class Field {
        enum class EditTypeKind { INPUT, PHOTO }
    }

    class DocumentItem {
        enum class ItemStatus { DocumentPhoto, SelfiePhoto, LicensePhoto }
    }

    /** What opened the identity screen. */
    enum class Trigger(private val key: String) {
        /**
         * key is the string that fromKey looks up and value() returns.
         */
        Default("default"), Order("order"), Payment("payment"), Profile("profile");

        fun value(): String = key

        companion object {
            @JvmStatic
            fun fromKey(key: String?): Trigger = values().firstOrNull { it.key == key } ?: Default
        }
    }

    class Verification {
        /**
         * Gson reads these by their constant names, for example "Verified"; the same holds for
         * Feature.Type.
         */
        enum class Status { Required, Pending, Verified, Rejected }
    }

    class Feature {
        enum class Type { IDENTITY, CPF }
    }
}
