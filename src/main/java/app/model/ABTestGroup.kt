/*
 * Holds a Gson-mapped pair of an A/B test name and its group, with value equality and hashing over
 * both nullable fields.
 */
package app.model

import com.google.gson.annotations.SerializedName

class ABTestGroup(
        @SerializedName("name") val name: String? = null,
        @SerializedName("group") val group: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ABTestGroup) return false

        if (name != other.name) return false
        if (group != other.group) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field hashes as 0, and the factor 31 keeps the order of name and group in the
        // result.
        var result = name?.hashCode() ?: 0
        result = 31 * result + (group?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ABTestGroup(name=$name, group=$group)"
    }
}
