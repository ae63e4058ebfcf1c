/*
 * Declares a single no-argument callback for Bluetooth state changes.
 */
package com.ixsavel.ble.listener;

public interface OnBluetoothStateChangedListener {

    void OnBluetoothStateChanged();

}
