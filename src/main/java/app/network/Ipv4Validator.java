/*
 * Checks that a string is a dotted-decimal IPv4 address of four parts, each 0 to 255 with no
 * leading zero or minus sign.
 */
package app.network;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Ipv4Validator {
    private final String address;

    public Ipv4Validator(String address) {
        this.address = address;
    }

    public boolean isValid() {
        if (StringUtils.isEmpty(address)) {
            return false;
        }

        // Limit -1 keeps empty parts, so "1.2.3." splits into four with an empty last part, which
        // then fails parseInt and is rejected.
        String[] address = this.address.split(Pattern.quote("."), -1);

        if (address.length != 4) {
            return false;
        }

        for(String each: address) {
            if (each.equals("0")) {
                continue;
            }

            // A lone "0" was accepted above; "01" or "-1" is rejected here.
            if (each.startsWith("0") || each.startsWith("-")) {
                return false;
            }

            try {
                if (Integer.parseInt(each) > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return address;
    }
}
