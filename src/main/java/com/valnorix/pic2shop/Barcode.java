package com.valnorix.pic2shop;

/** Barcode contains constants and static methods to deal with barcodes, check digit calculations and UPC-E expansion. */
public class Barcode {
    /** UPC-E code. */
    public static final int BARCODE_TYPE_UPC_E = 1;
    /** EAN-8 code. */
    public static final int BARCODE_TYPE_EAN_8 = 3;
    /** UPC-A code. */
    public static final int BARCODE_TYPE_UPC_A = 0;
    /** EAN-13 code. */
    public static final int BARCODE_TYPE_EAN_13 = 2;
    /** Not a valid code. */
    public static final int BARCODE_TYPE_INVALID = -1;

    /** Returns the barcode type. */
    public static int checkType(String barcode) {
        // Returns BARCODE_TYPE_INVALID for any length other than 8, 12 or 13, including the empty
        // string.
        int barcode_length = barcode.length();
        boolean upc_e_code = false;
        String upc_code = barcode;
        int type = BARCODE_TYPE_INVALID;

        // If the barcode is EAN-8 and starts with 0 then likely it is actually a UPC-E
        if (barcode_length == 8 && barcode.charAt(0) == '0') {
            upc_e_code = true;
        }

        // Expand UPC-E to the full 12 digits
        if (upc_e_code) {
            // Index 6 is the last data digit, and it selects the expansion pattern. Every branch
            // builds exactly 12 digits. For example, "01234565" expands to "012345000065".
            switch (barcode.charAt(6)) {
                case '0':
                case '1':
                case '2':
                    upc_code = String.format("%s%s%04d%s%s", barcode.substring(0, 3), barcode.substring(6, 7), 0, barcode.substring(3, 6), barcode.substring(7, 8));
                    break;

                case '3':
                    upc_code = String.format("%s%05d%s%s", barcode.substring(0, 4), 0, barcode.substring(4, 6), barcode.substring(7, 8));
                    break;

                case '4':
                    upc_code = String.format("%s%05d%s%s", barcode.substring(0, 5), 0, barcode.substring(5, 6), barcode.substring(7, 8));
                    break;

                default:
                    upc_code = String.format("%s%04d%s%s", barcode.substring(0, 6), 0, barcode.substring(6, 7), barcode.substring(7, 8));
                    break;
            }

            // Make sure the calculated UPC is valid, if not revert to EAN-8
            if (checkSum(upc_code) != 0) {
                upc_e_code = false;
                upc_code = barcode;
            } else {
                // Length becomes 12 only after a valid expansion, so UPC-E is reported through the
                // 12-digit branch below.
                barcode_length = upc_code.length();
            }
        }

        if ((barcode_length == 8 || barcode_length == 12 || barcode_length == 13) && checkSum(upc_code) == 0) {
            if (barcode_length == 8) {
                type = BARCODE_TYPE_EAN_8;
            } else if (barcode_length == 12) {
                if (upc_e_code) {
                    type = BARCODE_TYPE_UPC_E;
                } else {
                    type = BARCODE_TYPE_UPC_A;
                }
            } else if (barcode_length == 13) {
                type = BARCODE_TYPE_EAN_13;
            }
        }
        return type;
    }

    /** Calculate the check sum digit. */
    public static int checkSum(String barcode) {
        int odd_sum = 0;
        int even_sum = 0;
        // Walks from the right, two digits per pass. The check digit has weight 1, its neighbour
        // weight 3, and so on alternately. For "036000291452", this gives 18 + 3 * 14 = 60, which
        // yields 0.
        for(int i = barcode.length() - 1; i >= 0; i--) {
            odd_sum += Character.getNumericValue(barcode.charAt(i--));
            if (i >= 0) {
                even_sum += Character.getNumericValue(barcode.charAt(i));
            }
        }
        // Returns 0 exactly when the check digit is consistent.
        return (odd_sum + (even_sum * 3)) % 10;
    }

    /** Formats the barcode into dash-separated groups according to the barcode system type of grouping. */
    public static String format(String barcode) {
        String new_barcode;
        switch (barcode.length()) {
            case 8:
                // Groups as 1-6-1 for a leading 0, otherwise 4-4.
                if (barcode.charAt(0) == '0') {
                    // Looks like a UPC-E
                    new_barcode = String.format("%s-%s-%s", barcode.substring(0, 1), barcode.substring(1, 7), barcode.substring(7, 8));
                } else {
                    new_barcode = String.format("%s-%s", barcode.substring(0, 4), barcode.substring(4, 8));
                }
                break;
            case 12:
                // Looks like a UPC-A
                new_barcode = String.format("%s-%s-%s-%s", barcode.substring(0, 1), barcode.substring(1, 6), barcode.substring(6, 11), barcode.substring(11, 12));
                break;
            case 13:
                // Looks like a EAN-13 code
                new_barcode = String.format("%s-%s-%s", barcode.substring(0, 1), barcode.substring(1, 7), barcode.substring(7, 13));
                break;
            default:
                // Lengths from 1 to 4 pass through unchanged. Any other length gives "".
                if (barcode.length() > 0 && barcode.length() <= 4) {
                    new_barcode = barcode;
                } else {
                    new_barcode = "";
                }
                break;
        }
        return new_barcode;
    }
}
