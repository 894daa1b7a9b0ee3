/*
 * Looks up the public methods createBond and setPin(byte[]) on the given class and invokes them on
 * the device, unboxing their Boolean result. Failures in lookup or invocation propagate to the
 * caller.
 */
package com.selledor.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Pairing through BluetoothDevice's own methods, called by reflection.
 */
public class BluetoothPair {

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        return (Boolean) setPinMethod.invoke(btDevice, new Object[]{str.getBytes()});
    }
}
