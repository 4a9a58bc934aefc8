/*
 * Pulls the first run of decimal digits out of a text value and returns it as an Integer. For
 * example, "-Xmx512m" gives 512. A null value, or text with no digit, raises a RuntimeException.
 * The digit buffer is instance state that each call clears first, so one instance should serve one
 * call at a time.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.annotation;

public class HeapSizeParser {
    
        /**
         * Collects the digits of the current call. It is reset at the start of parseText, so
         * digits from an earlier value never leak into the next one.
         */
        private StringBuilder heapSize = new StringBuilder();
        
        public Integer parseText(String value) {
            heapSize.setLength(0);
            if (null == value) {
                throw new RuntimeException("Failed to extract HEAP size from value: [" + value + "]");
            }
            for (int i=0, n=value.length() ; i < n ; i++) {
                char ch = value.charAt(i);
                if (Character.isDigit(ch)) {
                                heapSize.append(ch);
                } else if (charFollowsDigit()) {
                    break;
                }
            }
            if (heapSize.length() == 0) {
                throw new RuntimeException("Failed to extract HEAP size from value: [" + value + "]");
            }
            // A digit run that is too large for an int, such as "99999999999", makes
            // Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(heapSize.toString());
        }
        
        /**
         * True once at least one digit has been collected, which is how the loop tells leading
         * text from the end of the number.
         */
        private boolean charFollowsDigit() {
            if (heapSize.length() > 0) {
                return true;
            } else {
                return false;
            }
        }
}
