package app.repository

import app.model.Profile

// The stored value is cloned on the way in and out, so callers never share it.
class OrderSnapshotHolderImpl : OrderSnapshotHolder {
    private var storedSnapshot: Profile? = null

    /**
     * Each read clones again, so a changed profile must be set back.
     */
    override var snapshot: Profile?
        get() = storedSnapshot?.clone()
        set(value) {
            storedSnapshot = value?.clone()
        }
}
