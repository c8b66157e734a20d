package app.repository

import app.model.Profile

/**
 * Holds a copy of a [Profile].
 */
interface OrderSnapshotHolder {
    /**
     * Null means no profile is held.
     */
    var snapshot: Profile?
}
