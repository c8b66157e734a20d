/*
 * Holds two onboarding display flags and moves them through Android Parcels. Each Boolean is
 * written as an int, and OnboardingConfigCreator rebuilds both in the same order. The creator is
 * exposed as the CREATOR field that the framework requires.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

class OnboardingConfig(
        val allowBackButton: Boolean = false,
        val showKasproWatermark: Boolean = false) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // Stored as 1 or 0, and the creator reads any non-zero int as true. The read order
            // must stay allowBackButton, then showKasproWatermark, or the two flags swap.
            writeInt(if (allowBackButton) 1 else 0)
            writeInt(if (showKasproWatermark) 1 else 0)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnboardingConfig) return false

        if (allowBackButton != other.allowBackButton) return false
        if (showKasproWatermark != other.showKasproWatermark) return false

        return true
    }

    override fun hashCode(): Int {
        var result = allowBackButton.hashCode()
        result = 31 * result + showKasproWatermark.hashCode()
        return result
    }

    override fun toString(): String {
        return "OnboardingConfig(allowBackButton=$allowBackButton, showKasproWatermark=$showKasproWatermark)"
    }

    class OnboardingConfigCreator : Parcelable.Creator<OnboardingConfig> {
        override fun createFromParcel(source: Parcel): OnboardingConfig =
                OnboardingConfig(source.readInt() != 0, source.readInt() != 0)

        override fun newArray(size: Int) = arrayOfNulls<OnboardingConfig?>(size)
    }

    companion object {
        @JvmField
        val CREATOR = OnboardingConfigCreator()
    }
}
