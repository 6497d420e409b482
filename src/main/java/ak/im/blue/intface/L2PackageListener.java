package ak.im.blue.intface;

import ak.im.blue.protocol.L2Package;

/**
 * Receives each L2 package that the protocol stack has assembled from the key's frames.
 */
public interface L2PackageListener {
    void onReceiveL2Package(L2Package l2Package);
}
