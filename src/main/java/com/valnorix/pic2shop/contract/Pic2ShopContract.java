/*
 * Extends the shared base contract with the scan intent action, the result extra key and the
 * tokens that get replaced in callback URLs.
 */
package com.valnorix.pic2shop.contract;

import com.valnorix.shared.contract.Pic2ShopBaseContract;

/**
 * Pic2Shop contract.
 */
public interface Pic2ShopContract extends Pic2ShopBaseContract {

    interface Scan extends Pic2ShopBaseContract.Scan {

        String ACTION = "com.valnorix.pic2shop.SCAN";

        String BARCODE = "BARCODE";

        String CALLBACK_URL_EAN_PARAM = "EAN";
        String CALLBACK_URL_UPC_PARAM = "UPC";
        String CALLBACK_URL_QR_PARAM = "QR";
    }
}
