/*
 * Sends a fixed PJL INFO status query to one printer address through PjlCommand, and includes a
 * parser that decides from the status reply whether the printer is online.
 */
package app.print;

import org.apache.commons.lang3.StringUtils;

public class PrinterStatusQuery extends PjlCommand {
    public PrinterStatusQuery(String address) {
        super(address, "@PJL INFO OKISTATUS\n");
    }

    public static class OnlineParser {
        /**
         * The text searched runs from the first CRLF after "ONLINE" up to the next CRLF followed
         * by a form feed, and only a missing character 10772 there returns false. A reply without
         * "ONLINE" makes indexOf return -1, so substring(-1) throws and the method returns true.
         */
        public boolean isOnline(String status) {
            if (StringUtils.isBlank(status)) {
                return true;
            }
            // Any malformed reply is treated as online
            try {
                int startIndex = status.indexOf("ONLINE");
                String fromOnline = status.substring(startIndex);
                int lineBreak = fromOnline.indexOf("\r\n");
                String fromLineBreak = fromOnline.substring(lineBreak);
                int endIndex = fromLineBreak.indexOf("\r\n\f");
                String onlineText = fromLineBreak.substring(0, endIndex);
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
