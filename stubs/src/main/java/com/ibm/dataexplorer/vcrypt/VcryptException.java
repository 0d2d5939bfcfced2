/*
 * Stand-in for com.ibm.dataexplorer.vcrypt.VcryptException, from another
 * library of the product that can't be had here.
 */
package com.ibm.dataexplorer.vcrypt;

import java.io.IOException;

public class VcryptException extends IOException {
    public VcryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
