/*
 * Whether a location provider is delivering updates; set by start and stop.
 */
package locationprovider

enum class ProviderState {
    STARTED,
    STOPPED
}
