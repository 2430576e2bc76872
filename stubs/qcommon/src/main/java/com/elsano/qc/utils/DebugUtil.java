// Stand-in for the maker's qcommon DebugUtil (it can't be had here): only the member qcinterface calls.
package com.elsano.qc.utils;

public class DebugUtil {

    /**
     * Prints a debug line.
     *
     * @param msg line to print
     */
    public static void debugMsgln(String msg) {
        System.out.println(msg);
    }
}
