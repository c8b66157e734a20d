/*
 * Declares one call taking a PaymentDetailsFragment; implementations supply its behavior.
 */
package app.payments.details;

public interface PaymentDetailsFragmentInjector {
    void injectFragment(PaymentDetailsFragment fragment);
}
