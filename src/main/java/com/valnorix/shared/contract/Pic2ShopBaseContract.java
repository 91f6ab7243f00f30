package com.valnorix.shared.contract;

/**
 * Base contract that each app's contract extends.
 */
public interface Pic2ShopBaseContract {

    interface Scan {
    }
}
