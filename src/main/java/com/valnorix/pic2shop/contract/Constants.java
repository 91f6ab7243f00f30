/*
 * Holds fixed constants. The nested interface keeps a set of six test device identifiers, filled
 * by an instance initializer in an anonymous HashSet subclass, which is why that subclass declares
 * its own serialVersionUID.
 */
package com.valnorix.pic2shop.contract;

import java.util.HashSet;

/**
 * Pic2Shop basic constants.
 */
public interface Constants {

    interface AdMob {

        HashSet<String> TEST_DEVICES = new HashSet<String>() {
            private static final long serialVersionUID = 1L;

            {
                add("B3EEABB8EE11C2BE770B684D95219ECB");
                add("55F4DEA29B781FDC35E52D9A8D9E063E");
                add("4171463D12B7C4A0781B15E792690C46");
                add("5E4A70CA69B2E418C5B53740CB9A0456");
                add("B6A6A796BD2EBF16BA384DD8924BEC06");
                add("56DA300B9FCB53A0E9A7EB53269A30FC");
            }
        };
    }
}
