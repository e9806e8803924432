/*
 * Checks whether a string is a dotted IPv4 address: exactly four parts, each either 0 or a decimal
 * number up to 255 with no leading zero or minus sign.
 */
package com.velnofen.mobileprint.model.network;

import com.google.common.base.Strings;

import java.util.regex.Pattern;

public class IpAddress {
    private final String value;

    public IpAddress(String value) {
        this.value = value;
    }

    public boolean isValid() {
        if (Strings.isNullOrEmpty(value)) {
            return false;
        }

        // Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts with an empty last
        // one, which then fails parseInt and returns false.
        String[] array = value.split(Pattern.quote("."), -1);
        if (array.length != 4) {
            return false;
        }

        for (String s : array) {
            // A lone "0" is allowed, while "00" or "012" fail the leading-zero check below.
            if (s.equals("0")) {
                continue;
            }

            if (s.startsWith("0") || s.startsWith("-")) {
                return false;
            }

            try {
                if (Integer.parseInt(s) > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
