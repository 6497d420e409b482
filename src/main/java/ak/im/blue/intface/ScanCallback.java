package ak.im.blue.intface;

import android.bluetooth.BluetoothAdapter;

/**
 * Callback of a Bluetooth LE scan for keys; the service hands it to BluetoothAdapter.startLeScan, so it is a LeScanCallback.
 */
public interface ScanCallback extends BluetoothAdapter.LeScanCallback {
}
