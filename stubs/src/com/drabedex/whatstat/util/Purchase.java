/*
 * Stand-in for the in-app billing helper's Purchase (see IabHelper).
 */
package com.drabedex.whatstat.util;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
