/*
 * Holds no state; its single void method, named like the class, does nothing.
 */
package com.calvavex.psm.Utilities;

public class AndroidDevices {


    public void AndroidDevices () {}
}
