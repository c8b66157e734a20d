package texts

import com.priravik.base.R

/** Strings shared by the feature screens. */
object CommonStrings {
    val errorMessage: Int get() = R.string.ProgramErrorMsg
}
