package ak.im.blue.intface;

import ak.im.blue.protocol.L1Package;

/**
 * Watches the frames that the protocol stack sends to the key: each raw L0 frame and each L1 package.
 */
public interface FrameSendListener {
    void onSendL0Package(byte[] frame);

    void onSendL1Package(L1Package packet);
}
