// Stand-in for Google Pay (com.google.android.gms:play-services-wallet): Wallet.getPaymentsClient.
package com.google.android.gms.wallet;

import android.content.Context;

/**
 * A builder yields wallet options, defaulting to production and the dark theme; getPaymentsClient
 * puts them with the context into a new PaymentsClient.
 */
public final class Wallet {
    private Wallet() {
    }

    public static final class WalletOptions {
        public final int environment;
        public final int theme;

        private WalletOptions(int environment, int theme) {
            this.environment = environment;
            this.theme = theme;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;
            private int theme = WalletConstants.THEME_DARK;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment, theme);
            }
        }
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient(context, options);
    }
}
