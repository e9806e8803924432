package app.print;

import org.apache.commons.lang3.StringUtils;

public class PrinterStatusQuery extends PjlCommand {
    public PrinterStatusQuery(String address) {
        super(address, "@PJL INFO OKISTATUS\n");
    }

    public static class OnlineParser {
        /**
         * Reports online unless a well-formed reply lacks the flag character. A missing ONLINE or
         * terminator makes indexOf return -1; substring then throws, and the catch returns true.
         */
        public boolean isOnline(String status) {
            if (StringUtils.isBlank(status)) {
                return true;
            }
            // Any malformed reply is treated as online
            try {
                int startIndex = status.indexOf("ONLINE");
                String substring = status.substring(startIndex);
                int startIndex2 = substring.indexOf("\r\n");
                // Keeps the leading "\r\n". The flag is searched only up to the "\r\n\f"
                // terminator.
                String substring2 = substring.substring(startIndex2);
                int endIndex = substring2.indexOf("\r\n\f");
                String onlineText = substring2.substring(0, endIndex);
                int onlineFlag = onlineText.indexOf(10772);
                if (onlineFlag != -1) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }
}
