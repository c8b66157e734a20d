package app.config

import javax.inject.Inject

/** In-app defaults for remote config keys; keys with a null value are left out. */
class RemoteConfigDefaults(val values: Map<String, Any?>) {
    @Inject
    constructor() : this(emptyMap())
}
