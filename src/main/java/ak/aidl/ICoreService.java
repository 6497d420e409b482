package ak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of AKCoreService for the burn-after-reading ("unstable") call controls; the
 * screens bind to the service and call it through asInterface. The service runs in the app's
 * process, so the local object is handed out directly.
 */
public interface ICoreService extends IInterface {

    void make_unstablechat_call(String fromJid, String toJid, String chatId) throws RemoteException;

    void unstablechat_hangup(String fromJid, String toJid, String chatId) throws RemoteException;

    void unstablechat_busy(String fromJid, String toJid, String chatId) throws RemoteException;

    void unstablechat_heart(String fromJid, String toJid, String chatId) throws RemoteException;

    void unstablechat_destroy(String fromJid, String toJid, String chatId) throws RemoteException;

    void unstablechat_accept(String fromJid, String toJid, String chatId) throws RemoteException;

    void unstablechat_config(String fromJid, String toJid, String chatId) throws RemoteException;

    abstract class CoreServiceStub extends Binder implements ICoreService {

        private static final String DESCRIPTOR = "ak.aidl.ICoreService";

        public CoreServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object behind the binder, or null for a binder of another kind.
         */
        public static ICoreService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICoreService ? (ICoreService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
