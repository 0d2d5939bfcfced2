/*
 * Loading the class loads native library misc; init() forces that.
 */
package com.briremex.libmisc;

@Deprecated
public class Libmisc {

    static {
        System.loadLibrary("misc");
    }

    private Libmisc() {
    }

    public static synchronized void init() {
    }
}
