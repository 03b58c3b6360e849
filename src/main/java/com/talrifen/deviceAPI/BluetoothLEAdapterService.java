/*
 * A bound service that keeps the latest GATT connection and relays its callbacks to a Handler set
 * by the activity. connect stores the object id and opens the connection. On connection, the
 * callback posts what 1 and starts service discovery, which posts 3 when it succeeds. Reads,
 * writes and notifications post 4, 5 and 8 with the characteristic bytes. Each message carries the
 * object id from the latest connect call, and messages are dropped while no handler is set.
 */
package com.talrifen.deviceAPI;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Collections;
import java.util.List;

/**
 * Owns the Bluetooth LE GATT connection of a device object and posts its events to the
 * activity's handler: what 1 connected, 2 disconnected, 3 services found, 4 read, 5 written,
 * 8 subscribed value arrived, with "OBJECTID" and "VALUE" (bytes).
 */
public class BluetoothLEAdapterService extends Service {

	public class LocalBinder extends Binder {
		public BluetoothLEAdapterService getService() {
			return BluetoothLEAdapterService.this;
		}
	}

	/**
	 * Clients get this binder from onBind and call getService on it to reach the service instance
	 * directly.
	 */
	private final IBinder binder = new LocalBinder();
	private Handler activityHandler;
	private BluetoothGatt bluetoothGatt;
	private String objectId;
	/**
	 * Set by the last descriptor write: true only if that write succeeded.
	 */
	private boolean txNotification;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The connected message is posted before discovery starts, so through the same
				// handler the activity sees 1 before 3.
				post(1, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				post(2, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery, read or write posts nothing, so the activity gets no message for
			// it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				post(3, null);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				post(4, characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				post(5, characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			post(8, characteristic.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Any descriptor write sets the flag, whichever descriptor it was.
			txNotification = status == BluetoothGatt.GATT_SUCCESS;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setActivityHandler(Handler handler) {
		activityHandler = handler;
	}

	/**
	 * Connects to the device at the address for the device object; its events carry the id.
	 */
	public boolean connect(String objectId, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			return false;
		}
		this.objectId = objectId;
		// autoConnect false asks for a direct connection attempt, and gattCallback receives the
		// results.
		bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		// True only means a GATT object was returned; the connection itself is reported later as
		// message 1 or 2.
		return bluetoothGatt != null;
	}

	public boolean isEnabledTXNotification() {
		return txNotification;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (bluetoothGatt == null) {
			// Before any connect there is no GATT, so the list is empty.
			return Collections.emptyList();
		}
		return bluetoothGatt.getServices();
	}

	private void post(int what, byte[] value) {
		// Without a handler the event is dropped, not queued.
		if (activityHandler == null) {
			return;
		}
		Message msg = activityHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString("OBJECTID", objectId);
		if (value != null) {
			bundle.putByteArray("VALUE", value);
		}
		msg.setData(bundle);
		activityHandler.sendMessage(msg);
	}
}
