/*
 * Runs a bound Android service that owns one BLE GATT link to a device and offers scanning,
 * connecting, reconnecting and frame writing to clients through a binder stub, which forwards each
 * call to a service method. openConnection starts connectGatt and then blocks on a shared
 * ThreadWaiter. It stays blocked until the GATT callbacks have discovered services, collected the
 * known characteristics and enabled notifications, or until a disconnect or the timeout wakes it.
 * Incoming notifications go to BleProtocolStack, and outgoing frames go through sendL0Frame to the
 * write characteristic. The callback thread, a helper thread and binder callers all share
 * mConnectState, mCharacteristicMap and mIsEnableNotify, while a broadcast receiver follows the
 * adapter being switched off and on.
 */
package ak.im.blue.service;

import ak.aidl.IBluetoothBle;
import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.OnConnectionDisconnectedListener;
import ak.im.blue.intface.OnConnectionSuccessListener;
import ak.im.blue.intface.ScanCallback;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BleProtocolStack;
import app.chat.utils.AppLogger;
import app.chat.utils.BleUuids;
import app.chat.utils.StringUtils2;
import app.chat.utils.ThreadWaiter;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothBleService extends Service {

	private String TAG = "BluetoothBleService";
	private BluetoothAdapter mAdapter;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Holds 0 before any attempt or after connectGatt throws, otherwise one of CONNECTING,
	 * CONNECTED, DISCONNECTING or DISCONNECTED defined below; openConnection reports success only
	 * if it is still CONNECTING after the wait.
	 */
	private int mConnectState = 0;
	/**
	 * Set by reconnection so that openConnection accepts a link still marked connected and the
	 * disconnect callback stays silent; openConnection clears it again on both its success and
	 * error paths after connectGatt.
	 */
	private boolean isReconnecting = false;
	/**
	 * Address of the last connection that fully succeeded, reused by reconnection; it stays empty
	 * until the first success, and then reconnection refuses to run.
	 */
	private String mLastConMacAddress = "";

	private OnConnectionDisconnectedListener mOnDisconnectedListener;

	/**
	 * Found characteristics keyed by the name BleUuids.lookup returns for their UUID, guarded by
	 * synchronizing on the map itself; a connection counts as complete only when it holds
	 * BleUuids.getSize(1) entries.
	 */
	private Map<String, BluetoothGattCharacteristic> mCharacteristicMap = new HashMap<String, BluetoothGattCharacteristic>();

	private SparseArray<String> hashAddress = new SparseArray<String>(10);
	/**
	 * The stub methods run on the caller's binder thread, so a client calling openConnection or
	 * reconnection blocks there for the whole connect wait.
	 */
	private final IBinder mBinder = new IBluetoothBle.BluetoothBleStub() {

		@Override
		public void stopScan() throws RemoteException {
			BluetoothBleService.this.stopScan();
		}

		@Override
		public void startScan(ScanCallback scanCallback)
				throws RemoteException {
			BluetoothBleService.this.startScan(scanCallback);

		}

		@Override
		public void setOnDisconnectedListener(
				OnConnectionDisconnectedListener l) throws RemoteException {
			BluetoothBleService.this.setOnDisconnectedListener(l);
		}

		@Override
		public boolean sendL0Frame(byte[] value) throws RemoteException {
			return BluetoothBleService.this.sendL0Frame(value);
		}
		
		@Override
		public boolean reconnection() throws RemoteException {
			return BluetoothBleService.this.reconnection();
			
		}


		@Override
		public boolean openConnection(String address) throws RemoteException {

			return BluetoothBleService.this.openConnection(address);

		}

		@Override
		public boolean isConnected() throws RemoteException {

			return BluetoothBleService.this.isConnected();
		}

		@Override
		public String getLastConnectionMacAddress() throws RemoteException {
			return BluetoothBleService.this.getLastConnectionMacAddress();
		}

		@Override
		public boolean disconnectConnection() throws RemoteException {
			return BluetoothBleService.this.disconnectConnection();
		}

		@Override
		public void setOnConnectionSuccessListener(
				OnConnectionSuccessListener l) throws RemoteException {
			BluetoothBleService.this.setOnConnectionSuccessListener(l);

		}

		@Override
		public void permissionSupport() throws RemoteException {
			BluetoothBleService.this.permissionSupport();

		}

		@Override
		public boolean isReconnecting() {
			// The AIDL name differs from the service getter, which just returns the isReconnecting
			// flag.
			return BluetoothBleService.this.isReconnectioning();

		}

		@Override
		public void setOnBluetoothClosedListener(
				OnBluetoothClosedListener listener) throws RemoteException {
			BluetoothBleService.this.setOnBluetoothClosedListener(listener);

		}

		@Override
		public boolean isConnecting() throws RemoteException {
			return BluetoothBleService.this.isConnecting();
		}		
	};

	@Override
	public IBinder onBind(Intent intent) {
		AppLogger.i(TAG, "onBind!");
		// Brings up the adapter before any client call can need it.
		initAdapter();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppLogger.i(TAG, "onUnbind");
		// Unbinding drops the link, the disconnect listener, the notify flag and any scan, so a
		// later bind starts from an empty state; returning true asks for onRebind on the next
		// bind.
		disconnectConnection();
		mOnDisconnectedListener = null;
		mIsEnableNotify = false;
		stopScan();
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		AppLogger.e(TAG, "onCreate");
		super.onCreate();
		// Runs a scan of about 100 ms that only logs devices, and this happens before the
		// adapter-state receiver is registered.
		runScanTest();
		registerReceiver(mAbKeyBroadcastReceiver,
				new BluetoothBleIntentFilte());
	}

	private void runScanTest() {
		AppLogger.i(TAG, "scanTest");
		startScan(new ScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				AppLogger.i(TAG, "mac " + device.getAddress() + " name "
						+ device.getName() + "->" + rssi);
			}
		});
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopScan();
	}

	@Override
	public void onDestroy() {
		AppLogger.e(TAG, "onDestroy");
		disconnectConnection();
		stopScan();
		mOnDisconnectedListener = null;
		// The receiver registered in onCreate has to be unregistered before the service context
		// goes away.
		unregisterReceiver(mAbKeyBroadcastReceiver);
	}

	/**
	 * Sets DISCONNECTING before calling disconnect so the later STATE_DISCONNECTED callback does
	 * not report an unexpected drop; the field is nulled here and that callback closes the GATT
	 * object. Returns false only when the app config turns Bluetooth support off.
	 */
	public boolean disconnectConnection() {
		AppLogger.i(TAG, "disconnectConnection");
		if (!isBluetoothSupported())
			return false;
		if (!isGattNull()) {
			mConnectState = DISCONNECTING;
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}
		mIsEnableNotify = false;
		clearCharacteristics();
		AppLogger.i(TAG, "close gatt successful!");
		return true;
	}

	public boolean openConnection(String address) {
		AppLogger.i(TAG, "openConnection");
		if (!isBluetoothSupported())
			return false;
		if (address == null || address.isEmpty()) {
			return false;
		} else {
			BluetoothDevice device = null;
			try {
				if (!isAdapterNull()) {
					// getRemoteDevice throws IllegalArgumentException for a malformed address,
					// which the catch below turns into false.
					device = BluetoothAdapter.getDefaultAdapter()
							.getRemoteDevice(address);
				} else {
					AppLogger.d(TAG,
							"openConnection getBluetoothAdapter is null");
					return false;
				}
			} catch (IllegalArgumentException e) {
				return false;
			}
			// An already connected link is refused unless reconnection set isReconnecting.
			if (device == null || (isConnected() && !isReconnecting)) {
				AppLogger.i(TAG, "state is:" + mConnectState);
				return false;
			}
			try {
				mConnectState = CONNECTING;
				// autoConnect false asks for a direct connection, and all events for it arrive on
				// mGattCallback.
				mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
				isReconnecting = false;
			} catch (Exception e) {
				isReconnecting = false;
				mConnectState = 0;
				AppLogger.i(TAG, "connectGatt error message is "
						+ e.getMessage());
				return false;
			}
			// Wait until service discovery has finished or the wait times out
			waiter.threadWait(3600);
			// A disconnect during the wait sets DISCONNECTED and wakes the waiter early, so this
			// check fails even if characteristics were saved. Example: with getSize(1) equal to 2
			// and only one characteristic found, a count of 1 fails.
			if (characteristicCount() == BleUuids.getSize(1)
					&& isConnecting()) {
				mConnectState = CONNECTED;
				setIsEnableNotify(false);
				mLastConMacAddress = address;
				AppLogger.i(TAG, "open new connect successful!");
				return true;
			} else {
				// The failed attempt is closed and the saved characteristics and notify flag are
				// cleared, so a partial result cannot make hasCharacteristics true for
				// sendL0Frame.
				if (mBluetoothGatt != null) {
					mConnectState = DISCONNECTING;
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}
				resetConnectionState();
				AppLogger
						.i(TAG, "ServicesDiscovered out time || disconnect !");
				return false;
			}
		}
	}

	/**
	 * Synchronized so two reconnections cannot interleave their disconnect and open steps. The
	 * flag is raised before disconnectConnection so the resulting callback skips the disconnect
	 * listener, and the 500 ms pause lets the old link go down before openConnection runs again.
	 */
	public synchronized boolean reconnection() {
		AppLogger.i(TAG, "reconnection");
		if (!isBluetoothSupported())
			return false;
		if (!isAdapterNull()) {

		} else {
			AppLogger.d(TAG, "reconnection getBluetoothAdapter is null");
			return false;
		}
		if (mLastConMacAddress == null || mLastConMacAddress.isEmpty()) {
			AppLogger.e(TAG,
					"reconnection mLastConMacAddress is null || null the String  !");
			return false;
		} else {
			isReconnecting = true;
			disconnectConnection();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return openConnection(mLastConMacAddress);
		}
	}

	/**
	 * Kept because stopLeScan must receive the same object that was passed to startLeScan; it is
	 * null when no scan is running.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

	public void startScan(BluetoothAdapter.LeScanCallback bluetoothScan) {
		AppLogger.i(TAG, "onScan");
		if (!isBluetoothSupported())
			return;
		if (bluetoothScan == null) {
			AppLogger.d(TAG, "scanCallback is null!");
			return;
		}
		BluetoothAdapter ada = BluetoothAdapter.getDefaultAdapter();
		if (ada != null) {
			if (mLeScanCallback != null) {
				ada.stopLeScan(mLeScanCallback);
			}
			ada.startLeScan(bluetoothScan);
			// Only the latest callback is kept; an earlier scan is stopped before a new one starts.
			mLeScanCallback = bluetoothScan;
		} else {
			AppLogger.d(TAG, "startScaon error");
		}

	}

	/**
	 * Stops only a scan this service started, and always sleeps 100 ms afterwards, even when
	 * nothing was stopped.
	 */
	public void stopScan() {
		AppLogger.i(TAG, "stopScan");
		if (!isBluetoothSupported())
			return;
		BluetoothAdapter ada = BluetoothAdapter.getDefaultAdapter();
		if (ada != null && mLeScanCallback != null) {
			ada.stopLeScan(mLeScanCallback);
			mLeScanCallback = null;
		} else {
			AppLogger.d(TAG, "stopScan error");
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private BluetoothAdapter.LeScanCallback mLeDeviceMacLogCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			AppLogger.i(TAG, "device mac is :" + device.getAddress());
		}
	};

	/**
	 * Because enable() only starts switching the adapter on, the check right after it can still
	 * see it off, leaving mAdapter null until the STATE_ON broadcast below sets it again.
	 */
	private boolean initAdapter() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		if (!mAdapter.isEnabled()) {
			mAdapter.enable();
		}

		if (mAdapter.isEnabled()) {

		} else {
			mAdapter = null;
		}

		return true;
	}

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			AppLogger.e(TAG, "onCharacteristicChanged \n"
					+ StringUtils2.getHexString(value));
			// Each notification value is passed whole to BleProtocolStack on the GATT callback
			// thread.
			BleProtocolStack.getInstance().handleFrame(value);

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			AppLogger.e(TAG, "onCharacteristicRead");

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			AppLogger.e(TAG, "onCharacteristicWrite");

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor d, int status) {
			byte[] value = d.getValue();
			AppLogger.e(TAG, "onDescriptorWrite is " + Arrays.toString(value));
			// Only a write of the enable-notification value raises the flag that
			// setCharacteristicNotification polls for.
			if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
					value)) {
				setIsEnableNotify(true);
				AppLogger.i(TAG, "setIsEnableNotify");
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Service discovery starts and the success listener fires at once, before discovery or
			// openConnection's checks have finished.
			if (BluetoothProfile.STATE_CONNECTED == newState) {
				if (mBluetoothGatt != null)
					mBluetoothGatt.discoverServices();
				else {
					AppLogger.e(TAG,
							"onConnectionStateChange mBluetoothGatt is null");
				}
				if (mOnSuccessfulListener != null) {
					AppLogger.e(TAG, "mOnSuccessfulListener ok");
					mOnSuccessfulListener.onSuccess();
				}

				AppLogger.i(TAG, "Connectiond GATT Successful!");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (mBluetoothGatt != null && gatt != mBluetoothGatt) {
					// Belongs to an earlier client; the current connection is not affected.
					gatt.close();
					AppLogger.i(TAG, "earlier gatt disconnected");
					return;
				}
				// A drop during an attempt wakes openConnection at once instead of letting it wait
				// out the timeout.
				if (isConnecting()) {
					notifyWaiter();
				}
				// Only a drop of an established link that this service did not request, outside a
				// reconnection, reaches the disconnect listener.
				if (isConnected() && !isDisconnecting()) {
					if (!isReconnectioning()) {
						if (mOnDisconnectedListener != null) {
							AppLogger.e(TAG, "onDisconnectedListener ok");
							mOnDisconnectedListener.onDisconnected();
						}
						AppLogger.e(TAG,
								"abkey take the initiative to disconnect!");
					}

				}
				mConnectState = DISCONNECTED;
				gatt.close();
				AppLogger.i(TAG, "Connectiond Disconnect!");
			}
			AppLogger.i(TAG, "gatt is " + gatt.toString()
					+ "onConnectionStateChange  status is " + newState);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				AppLogger.i(TAG, "onServicesDiscovered received: " + status);
				// Setup runs on its own thread because setCharacteristicNotification sleeps while
				// polling for onDescriptorWrite, which keeps that polling off the callback thread.
				new Thread() {

					@Override
					public void run() {
						Map<String, BluetoothGattCharacteristic> tempCharacteristicMap = new HashMap<String, BluetoothGattCharacteristic>();
						// Reads the services from the field rather than from the callback's gatt;
						// if the field was nulled meanwhile, the map stays empty and
						// openConnection's count check fails.
						findCharacteristics(mBluetoothGatt,
								tempCharacteristicMap);
						BluetoothGattCharacteristic notifyCharacteristic = tempCharacteristicMap
								.get(BleUuids.NOTIFY_CHARACTERISTIC);
						// Characteristics are saved only once notifications are on, so
						// hasCharacteristics cannot turn true without them; the waiter is woken in
						// either case.
						if (setCharacteristicNotification(gatt,
								notifyCharacteristic, true)) {
							saveCharacteristics(tempCharacteristicMap);
							AppLogger.e(TAG, "mTempCharacteristicMap"
									+ tempCharacteristicMap.size());
							AppLogger.e(TAG, "mTempCharacteristicMap"
									+ characteristicCount());
						}
						notifyWaiter();
					}
				}.start();

			} else {
				// Failed discovery wakes openConnection, which then finds no characteristics and
				// fails.
				notifyWaiter();
				AppLogger.i(TAG, "onServicesDiscovered end");

			}

		}

	};

	/**
	 * Guards only mIsEnableNotify.
	 */
	private final Object mLock = new Object();
	private boolean mIsEnableNotify = false;
	/**
	 * Shared between openConnection, which blocks on it, and the callbacks that wake it.
	 */
	private ThreadWaiter waiter = new ThreadWaiter();

	private static class BluetoothBleIntentFilte extends IntentFilter {
		public BluetoothBleIntentFilte() {
			addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		}
	}

	/**
	 * Keeps services whose UUID BleUuids.lookup knows in mode 0, and within them the
	 * characteristics it knows in mode 1, keyed by the returned name. A later characteristic with
	 * the same name replaces the earlier one, so the count never exceeds the number of distinct
	 * names.
	 */
	private void findCharacteristics(BluetoothGatt bluetoothGatt,
			Map<String, BluetoothGattCharacteristic> tempCharacteristicMap) {

		if (bluetoothGatt == null) {
			AppLogger.i(TAG,
					"findAllServiceAndCharacteristic  bluetoothGatt is null!");
			return;
		}
		List<BluetoothGattService> services = bluetoothGatt.getServices();
		for (BluetoothGattService service : services) {
			String uuid = BleUuids
					.lookup(service.getUuid().toString(), null, 0);
			AppLogger.i(TAG, "service uuid :" + service.getUuid());
			if (uuid != null) {
				AppLogger.e(TAG, "find BluetoothGattService ok!");
				List<BluetoothGattCharacteristic> characteristics = service
						.getCharacteristics();
				for (BluetoothGattCharacteristic charact : characteristics) {
					AppLogger.i(TAG,
							"characteristic uuid :" + charact.getUuid());
					String bleUuid = BleUuids.lookup(charact.getUuid()
							.toString(), null, 1);
					if (bleUuid != null) {
						tempCharacteristicMap.put(bleUuid, charact);
					}

				}

			}

		}
		AppLogger.e(TAG, "characteristicMap size is"
				+ tempCharacteristicMap.size());
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (isGattNull()) {
			AppLogger.d(TAG, "readCharacteristic gatt is null!");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean setCharacteristicNotification(BluetoothGatt bluetoothGatt,
			BluetoothGattCharacteristic characteristic, boolean enable) {

		if (bluetoothGatt == null) {
			AppLogger.d(TAG,
					"setCharacteristicNotification BluetoothGatt is null!");
			return false;
		}
		if (characteristic == null) {
			AppLogger.d(TAG,
					"setCharacteristicNotification characteristic is null!");
			return false;
		}
		boolean b = false;
		// retry starts at 1 and rises on each failure, so three failed calls make it 4 and end the
		// loop; success on the third call leaves it at 3, which passes the check below.
		int retry = 1;
		// Up to three attempts to enable the notification locally
		while (b == false) {
			b = bluetoothGatt.setCharacteristicNotification(characteristic,
					enable);
			if (!b) {
				retry++;
				if (retry == 4)
					break;
			}
		}
		if (retry == 4) {
			AppLogger.e(TAG, "setCharacteristicNotification false!");
			return false;
		}

		// Only these two characteristic UUIDs get the descriptor write; for any other one the
		// local setting succeeds but the method returns false, so onServicesDiscovered saves
		// nothing.
		if ("0000ff01-0000-1000-8000-00805f9b34fb".equals(characteristic
				.getUuid().toString())
				|| "0000ff03-0000-1000-8000-00805f9b34fb".equals(characteristic
						.getUuid().toString())) {
			characteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

			BluetoothGattDescriptor dptr = characteristic.getDescriptor(UUID
					.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			if (dptr != null) {
				dptr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				bluetoothGatt.writeDescriptor(dptr);
			} else {
				return false;
			}
			// i goes 1, 2, 3, 4, giving up to three checks of the flag set by onDescriptorWrite,
			// 200 ms apart, about 600 ms in all; if none sees it, the descriptor is written once
			// more and true is returned without waiting further.
			int i = 1;
			do {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (isEnableNotify()) {
					AppLogger.e(TAG, "writeDescriptor ok!");
					return true;
				} else {
					i++;
				}
			} while (i < 4);
			bluetoothGatt.writeDescriptor(dptr);
			AppLogger.i(TAG, "pl ok");
			return true;
		}
		return false;
	}

	/**
	 * The same completeness test openConnection uses after its wait.
	 */
	private boolean hasCharacteristics() {
		return characteristicCount() == BleUuids.getSize(1);
	}

	private boolean isGattNull() {
		return mBluetoothGatt == null;
	}

	private boolean isAdapterNull() {
		return mAdapter == null;
	}

	/**
	 * Writes only when all expected characteristics are present and the link is CONNECTED, trying
	 * up to three times 50 ms apart; true means one writeCharacteristic call was accepted, not
	 * that the device received the frame. A null frame returns true without writing.
	 */
	public boolean sendL0Frame(byte[] value) {
		if (value == null) {
			AppLogger.d(TAG, "WriteValue  value is null!");
			return true;
		}
		if (hasCharacteristics()) {

			try {
				Thread.sleep(10);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

			final BluetoothGattCharacteristic writeCharacteristic = getWriteCharacteristic();

			if (writeCharacteristic == null) {
				AppLogger.d(TAG, "sendL0Frame writeCharacteristic is null!");
				return false;
			}
			writeCharacteristic.setValue(value);
			AppLogger.e(TAG, "frame: \n" + StringUtils2.printableBytes(value));

			// The local copy keeps a concurrent disconnectConnection, which nulls the field, from
			// causing a null dereference in the retry loop.
			final BluetoothGatt gatt = mBluetoothGatt;
			if (gatt == null || !isConnected()) {
				AppLogger.i(TAG, "gatt is null ||not Connecte");
				return false;
			}
			for (int i = 1; i <= 3; i++) {
				writeCharacteristic.setValue(value);
				boolean b = gatt.writeCharacteristic(writeCharacteristic);
				if (b) {
					return true;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

		}

		AppLogger.e(TAG, "WriteValue error!");

		return false;
	}

	/**
	 * Scan, connect, reconnect and disconnect all check this app config first and return early
	 * when it is off.
	 */
	private boolean isBluetoothSupported() {
		boolean isTel = AppConfigManager
				.getInstance().isSupportABKey();
		if (!isTel) {
			AppLogger.e(TAG, "Not support bluetooth!");
		}
		return isTel;
	}

	private void clearCharacteristics() {
		synchronized (mCharacteristicMap) {
			mCharacteristicMap.clear();
		}
	}

	private void saveCharacteristics(
			Map<String, BluetoothGattCharacteristic> mTempCharacteristicMap) {
		synchronized (mCharacteristicMap) {
			mCharacteristicMap.putAll(mTempCharacteristicMap);
		}
	}

	private int characteristicCount() {
		synchronized (mCharacteristicMap) {
			return mCharacteristicMap.size();
		}
	}

	public void setOnDisconnectedListener(OnConnectionDisconnectedListener l) {
		mOnDisconnectedListener = l;
	}

	private OnConnectionSuccessListener mOnSuccessfulListener;
	private OnBluetoothClosedListener mOnBluetoothClosedListener;

	public void setOnConnectionSuccessListener(OnConnectionSuccessListener l) {
		mOnSuccessfulListener = l;
	}

	public void setOnBluetoothClosedListener(
			OnBluetoothClosedListener l) {
		mOnBluetoothClosedListener = l;
	}

	/**
	 * State codes for mConnectState; 0, its initial value, has no name here.
	 */
	private static final int DISCONNECTED = 4;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;

	private static final int DISCONNECTING = 3;

	public boolean isConnected() {
		return mConnectState == CONNECTED;
	}

	public boolean isConnecting() {
		return mConnectState == CONNECTING;
	}

	public boolean isDisconnecting() {
		return mConnectState == DISCONNECTING;
	}

	public boolean isReconnectioning() {
		return isReconnecting;
	}

	public String getLastConnectionMacAddress() {
		return mLastConMacAddress;

	}

	/**
	 * Removes the address from hashAddress, keyed by its hashCode, and from the preferences file
	 * under the same prefixed key that saveDiscoveredServicesAddress writes; a null address
	 * throws.
	 */
	public void deleteServicesDiscoveredAddress(String address) {
		hashAddress.delete(address.hashCode());
		getSharedPreferences("discovered_services_address",
				Context.MODE_PRIVATE).edit()
				.remove("asim_address_" + address).commit();
	}

	public void saveDiscoveredServicesAddress(String address) {
		SharedPreferences interpureSharedPreferences = getSharedPreferences(
				"discovered_services_address", Context.MODE_PRIVATE);
		interpureSharedPreferences.edit()
				.putBoolean("asim_address_" + address, true).commit();
	}

	public boolean isExistsDiscoveredServicesAddress(String address) {
		SharedPreferences interpureSharedPreferences = getSharedPreferences(
				"discovered_services_address", Context.MODE_PRIVATE);
		return interpureSharedPreferences.getBoolean("asim_address_" + address,
				false);
	}

	/**
	 * Only reruns initAdapter, so a client can refresh mAdapter after the initial bind.
	 */
	public void permissionSupport() {
		
		initAdapter();

	}

	/**
	 * Clears what a half-finished connection may have left, so counts and the notify flag start
	 * fresh for the next attempt.
	 */
	private void resetConnectionState() {
		setIsEnableNotify(false);
		clearCharacteristics();
	}
	

	public boolean isEnableNotify() {
		synchronized (mLock) {
			return mIsEnableNotify;
		}
	}

	public void setIsEnableNotify(boolean b) {
		synchronized (mLock) {
			mIsEnableNotify = b;
		}

	}

	private void notifyWaiter() {
		waiter.notifyThread();
	}

	private BluetoothGattCharacteristic getWriteCharacteristic() {
		synchronized (mCharacteristicMap) {
			return mCharacteristicMap.get(BleUuids.WRITE_CHARACTERISTIC);
		}
	}

	/**
	 * On STATE_OFF the link is dropped and mAdapter cleared, so openConnection and reconnection
	 * return false until STATE_ON fetches the adapter again; transitional states fall through the
	 * switch unhandled.
	 */
	private BroadcastReceiver mAbKeyBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int bleState = b.getInt(BluetoothAdapter.EXTRA_STATE);
				switch (bleState) {
				case BluetoothAdapter.STATE_OFF:
					AppLogger.i(TAG, "BluetoothAdapter state to off!");
					disconnectConnection();
					mAdapter = null;
					if (mOnBluetoothClosedListener != null) {
						mOnBluetoothClosedListener.onClose();
					}
					break;
				case BluetoothAdapter.STATE_ON:
					AppLogger.i(TAG, "BluetoothAdapter state to on!");
					mAdapter = BluetoothAdapter.getDefaultAdapter();
					break;
				}
			} else {
				AppLogger.e(TAG, "rec  broadcast unknown the action is "
						+ action);
			}
		}
	};
}
