/*
 * Turns possibly null text into a trimmed string, returning empty text for null, "null" or empty
 * input.
 */
package com.bramebex.models;

public class BramebexUtil {

    public static String format(String val){
        String t = "";
        if (val!=null && !val.equals("null") && !val.isEmpty()){
            t = val.trim();
        }
        return t;
    }
}
