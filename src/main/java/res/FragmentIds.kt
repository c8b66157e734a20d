package res

import com.priravik.priravik.R

/** Ids of the fragment containers screens host their fragments in. */
object FragmentIds {
    /** The nav host of the address text search screen. */
    val fragmentContainer: Int
        get() = R.id.fragmentContainer
}
