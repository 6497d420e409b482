// Stand-in for the SD-card security-key library com.ISI.ISISD (device code, not served): no card is
// ever found, commands are empty and every parse reports failure.
package com.ISI.ISISD;

public class SDCObj {
    private static final SDCObj INSTANCE = new SDCObj();

    public static SDCObj getInstance() {
        return INSTANCE;
    }

    public String enumDev() { return null; }
    public boolean setRootPath(byte[] root, byte[] dir, byte[] file) { return false; }
    public byte[] getDeviceSN() { return null; }
    public byte[] NativeGenConnectCmd() { return new byte[0]; }
    public byte[] NativeGenDisconnectCmd() { return new byte[0]; }
    public byte[] NativeGenReadDataCmd(int len) { return new byte[0]; }
    public byte[] NativeGenWriteDataCmd(byte[] data) { return new byte[0]; }
    public int NativeParseConnectCmdResult(byte[] result) { return -1; }
    public int NativeParseWriteCmdResult(byte[] result, int len) { return -1; }
    public byte[] NativeParseReadCmdResult(byte[] result, int len) { return null; }
}
