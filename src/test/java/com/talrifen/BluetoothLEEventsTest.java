/*
 * Robolectric test that connects the activity's BLE service to a shadowed device. It drives a
 * connection, service discovery, a characteristic read, a write, a change notification and a
 * disconnection through the shadow GATT. It then checks that the engine received exactly six
 * SendDeviceEvent calls, as EngineRecord recorded them, in that order with the expected JSON.
 */
package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talrifen.engine.EngineRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEEventsTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * The expected JSON carries this UUID in upper case, so the service reports service UUIDs
	 * uppercased.
	 */
	private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

	/**
	 * Runs Singletons.reset ahead of each test.
	 */
	@Before
	public void reset() {
		Singletons.reset();
	}

	@Test
	public void gattEventsReachEngineAsDeviceEvents() {
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		// Called again after the device steps so that the assertion sees calls still pending.
		EngineRecord.settle();
		assertTrue(activity.getBluetoothLEadapterService().connect("ble1", ADDRESS));

		// The connect call leaves one GATT on the shadowed device, and get(0) takes it.
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		ShadowBluetoothGatt device = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// A random UUID works because no expected event mentions the characteristic's UUID.
		BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		service.addCharacteristic(value);
		device.addDiscoverableService(service);

		device.notifyConnection(ADDRESS);
		// The value set before each step becomes that event's message: "read" for the read, none
		// for the write, "pushed" for the change.
		value.setValue("read");
		device.readIncomingCharacteristic(value);
		value.setValue("written");
		device.writeIncomingCharacteristic(value);
		value.setValue("pushed");
		device.getGattCallback().onCharacteristicChanged(gatt, value);
		device.notifyDisconnection(ADDRESS);
		EngineRecord.settle();

		List<String> events = new ArrayList<String>();
		for (EngineRecord.Call call : EngineRecord.all("SendDeviceEvent")) {
			events.add(call.toString());
		}
		// The events follow the device steps: connection, discovery with the service UUID, read,
		// write, the change under _onsubscriberesult with reason 8, then disconnection.
		assertEquals("[SendDeviceEvent[ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":1}],"
				+ " SendDeviceEvent[ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":3,\"service_uuid\":\"0000180D-0000-1000-8000-00805F9B34FB\"}],"
				+ " SendDeviceEvent[ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":4,\"message\":\"read\"}],"
				+ " SendDeviceEvent[ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":5}],"
				+ " SendDeviceEvent[ble1, _onsubscriberesult, {\"eventid\":\"onsubscriberesult\",\"message\":\"pushed\",\"reason\":8}],"
				+ " SendDeviceEvent[ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":2}]]", events.toString());
	}
}
