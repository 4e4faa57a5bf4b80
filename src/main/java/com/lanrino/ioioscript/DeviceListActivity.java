/*
 * Builds a ListView whose rows come from the bonded devices, then from a discovery scan whose
 * ACTION_FOUND broadcasts feed addDevice. The result stays RESULT_CANCELED until a row is tapped.
 * addDevice keeps names, addresses and the adapter's rows in step, so the tapped position indexes
 * both lists. onDestroy stops the scan and unregisters the receiver.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tma.app1tma.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Bluetooth device picker started by DeviceListLauncher (request 1). Lists the paired devices and
 * those a scan finds, keeping only the ones whose name or address contains extra "device_filter"
 * (ignoring case; an empty filter keeps all), and returns the tapped one as extras "device_name"
 * and "device_address".
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener
{
	public String filter;
	public BluetoothAdapter adapter;
	public ArrayAdapter<String> listAdapter;
	/**
	 * names and addresses are parallel to the rows of listAdapter, so index i is the same device
	 * in all three.
	 */
	public final ArrayList<String> names = new ArrayList<String>();
	public final ArrayList<String> addresses = new ArrayList<String>();
	/**
	 * Set only once the receiver is registered, so onDestroy does not unregister a receiver that
	 * onCreate skipped when there is no adapter.
	 */
	public boolean receiverRegistered = false;

	public final BroadcastReceiver foundReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) addDevice(device);
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The scan ended, so the title goes back from the scanning text.
				setTitle(R.string.dev_select_device);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String extra = getIntent().getStringExtra("device_filter");
		// Lowercased once so addDevice can match without case; a missing extra becomes "", which
		// keeps every device.
		filter = (extra == null ? "" : extra).toLowerCase(Locale.ROOT);
		// Back, or a device without Bluetooth, finishes with this result.
		setResult(RESULT_CANCELED);

		listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = new ListView(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		setContentView(listView);
		setTitle(R.string.dev_select_device);

		adapter = BluetoothAdapter.getDefaultAdapter();
		// No Bluetooth adapter: the list stays empty and no receiver is registered.
		if (adapter == null) return;

		Set<BluetoothDevice> paired = adapter.getBondedDevices();
		if (paired != null) {
			for (BluetoothDevice device : paired) addDevice(device);
		}

		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(foundReceiver, intentFilter);
		receiverRegistered = true;

		// A scan already running is cancelled so the new one starts fresh; if startDiscovery
		// returns false, the title is left unchanged.
		if (adapter.isDiscovering()) adapter.cancelDiscovery();
		if (adapter.startDiscovery()) setTitle(R.string.dev_scanning);
	}

	/** Adds a device once, if it passes the filter. */
	public void addDevice(BluetoothDevice device)
	{
		String address = device.getAddress();
		String name = device.getName();
		if (name == null) name = "";
		// A bonded device that the scan finds again is listed only once, matched by address.
		if (addresses.contains(address)) return;
		// Example: filter "hc" keeps name "HC-05" because "hc-05" contains "hc".
		if (filter.length() > 0 && !name.toLowerCase(Locale.ROOT).contains(filter)
				&& !address.toLowerCase(Locale.ROOT).contains(filter)) return;
		names.add(name);
		addresses.add(address);
		listAdapter.add(name + "\n" + address);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The scan is stopped because a device was chosen.
		if (adapter != null) adapter.cancelDiscovery();
		Intent result = new Intent();
		result.putExtra("device_name", names.get(position));
		result.putExtra("device_address", addresses.get(position));
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (adapter != null) adapter.cancelDiscovery();
		if (receiverRegistered) unregisterReceiver(foundReceiver);
	}
}
