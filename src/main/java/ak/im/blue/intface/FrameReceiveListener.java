package ak.im.blue.intface;

import ak.im.blue.protocol.L1Package;

/**
 * Watches the frames that the protocol stack receives from the key: each raw L0 frame and each assembled L1 package.
 */
public interface FrameReceiveListener {
    void onReceiveL1Package(L1Package packet);

    void onReceiveL0Package(byte[] frame);
}
