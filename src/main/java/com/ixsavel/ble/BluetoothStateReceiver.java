/*
 * Forwards Bluetooth adapter state-change broadcasts to one listener. It passes no state along, so
 * the listener must read the adapter's state itself when called back.
 */
package com.ixsavel.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixsavel.ble.listener.OnBluetoothStateChangedListener;

/**
 * Tells its listener that Bluetooth's state changed.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
	private final OnBluetoothStateChangedListener listener;

	public BluetoothStateReceiver(OnBluetoothStateChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with any other action are dropped without calling the listener.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			listener.OnBluetoothStateChanged();
		}
	}
}
