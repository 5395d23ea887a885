/*
 * Lists every bonded Bluetooth device as "name" and address on two lines. When a row is tapped, it
 * returns RESULT_OK with that device's address under EXTRA_DEVICE_ADDRESS and closes. Leaving any
 * other way keeps RESULT_CANCELED.
 */
package com.dordemex;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista los dispositivos vinculados; al elegir uno devuelve su direccion en EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends ListActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Addresses kept in the same order as the adapter rows, so a row position indexes this list
     * directly.
     */
    private final List<String> direcciones = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Si el usuario sale sin elegir, MainActivity lo ignora
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> dispositivos = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Each bonded device adds one row and one address, which keeps the two lists aligned.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            dispositivos.add(device.getName() + "\n" + device.getAddress());
            direcciones.add(device.getAddress());
        }
        setListAdapter(dispositivos);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // The position comes from the same adapter that was filled alongside direcciones, so it is
        // in range.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, direcciones.get(position));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
