/*
 * Declares the BLE operations (scan, connect, reconnect, frame send, listeners) and a Binder stub;
 * the service side extends the stub, and a client gets the interface back from the service's
 * IBinder through asInterface.
 */
package ak.aidl;

import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.OnConnectionDisconnectedListener;
import ak.im.blue.intface.OnConnectionSuccessListener;
import ak.im.blue.intface.ScanCallback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of BluetoothBleService (scan, connect and frame exchange with the hardware
 * key); BleProtocolStack binds to the service and uses it through asInterface. In-process only.
 */
public interface IBluetoothBle extends IInterface {

    void startScan(ScanCallback scanCallback) throws RemoteException;

    void stopScan() throws RemoteException;

    boolean openConnection(String address) throws RemoteException;

    boolean reconnection() throws RemoteException;

    boolean disconnectConnection() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isConnecting() throws RemoteException;

    boolean isReconnecting() throws RemoteException;

    String getLastConnectionMacAddress() throws RemoteException;

    boolean sendL0Frame(byte[] value) throws RemoteException;

    void permissionSupport() throws RemoteException;

    void setOnDisconnectedListener(OnConnectionDisconnectedListener listener) throws RemoteException;

    void setOnConnectionSuccessListener(OnConnectionSuccessListener listener) throws RemoteException;

    void setOnBluetoothClosedListener(OnBluetoothClosedListener listener) throws RemoteException;

    /**
     * Abstract: the service supplies every method of IBluetoothBle.
     */
    abstract class BluetoothBleStub extends Binder implements IBluetoothBle {

        /**
         * Must be the same string in attachInterface and queryLocalInterface, or asInterface
         * returns null.
         */
        private static final String DESCRIPTOR = "ak.aidl.IBluetoothBle";

        public BluetoothBleStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
            // returns it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBluetoothBle asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // There is no proxy class: a binder whose local interface is missing or of another
            // type yields null, so callers must check the result.
            return local instanceof IBluetoothBle ? (IBluetoothBle) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}
