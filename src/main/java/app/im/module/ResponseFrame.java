/*
 * Decodes a response byte frame whose first byte is a status flag: zero means success, and any
 * bytes after it become the payload.
 */
package app.im.module;

import java.util.Arrays;

public class ResponseFrame {
    private boolean results = false;
    private byte[] responseData;


    public boolean isResults() {
        return results;
    }

    public void setResults(boolean results) {
        this.results = results;
    }

    public byte[] getResponseData() {
        return responseData;
    }


    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    @Override
    public String toString() {
        return "ResponseFrame [results=" + results + ", responseData=" + Arrays.toString(responseData) + "]";
    }


    /**
     * Requires a non-empty array, since data[0] is read first. For example, {0x00,0x05,0x06} gives
     * results true with payload {0x05,0x06}, {0x00} gives true with a null payload, and {0x01,...}
     * gives false with no payload.
     */
    public static ResponseFrame parseResponseFrame(byte[] data) {
        ResponseFrame responseFrame = new ResponseFrame();
        if (data[0] == 0x00) {
            responseFrame.results = true;
            if (data.length > 1) {
                byte[] responseData = new byte[data.length - 1];
                System.arraycopy(data, 1, responseData, 0, responseData.length);
                responseFrame.setResponseData(responseData);
            }
        } else {
            responseFrame.setResults(false);
        }

        return responseFrame;
    }
}
