package app.model

import com.google.gson.annotations.SerializedName

/**
 * Serialized names equal the constant names, so renaming a constant breaks JSON parsing.
 */
enum class VisibilityMode {

    /**
     * Режим заблокирован, недоступен
     * */
    @SerializedName("DISABLED")
    DISABLED,

    /**
     * Режим скрыт
     * */
    @SerializedName("HIDDEN")
    HIDDEN,

    /**
     * Режим виден
     * */
    @SerializedName("VISIBLE")
    VISIBLE
}
