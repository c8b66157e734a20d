/*
 * A single-method contract that is handed a ReplenishmentFragment to inject.
 */
package app.payments.replenish

interface ReplenishmentFragmentInjector {
    fun injectFragment(fragment: ReplenishmentFragment)
}
