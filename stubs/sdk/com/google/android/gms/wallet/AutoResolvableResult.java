// Stand-in for Google Pay (com.google.android.gms:play-services-wallet): results that
// AutoResolveHelper can deliver to onActivityResult.
package com.google.android.gms.wallet;

import android.content.Intent;

public interface AutoResolvableResult {
    void putIntoIntent(Intent intent);
}
