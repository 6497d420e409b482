/*
 * Holds the security-mode settings (passcode, auto close, key scanning, switch hiding, lock mode
 * and pattern code) and uploads a properties string to the server. uploadConfig starts an
 * UploadConfigTask. Its background step sends the string through
 * UserManager.setMyPropertiesToServer and maps the reply to a Boolean, and its post-execute step
 * passes that Boolean to the callback. The upload sends only the string given to uploadConfig, not
 * the fields of this object.
 */
package app.im.module;

import ak.handler.ResultCallback;
import app.im.sdk.manager.UserManager;
import ak.im.task.BaseTask;

public class SecurityConfig {

    private String secModePasscode;//enter password to turn on security mode
    private boolean autoClose;//auto off security mode
    private boolean scanABKey;
    private boolean secModeSwitchHide;//hide security mode switch
    private int lockMode;
    private String patternUnlockCode;//gesture code

    public boolean isSecModeSwitchHide() {
        return secModeSwitchHide;
    }

    public void setSecModeSwitchHide(boolean secModeSwitchHide) {
        this.secModeSwitchHide = secModeSwitchHide;
    }

    public String getPatternUnlockCode() {
        return patternUnlockCode;
    }

    public void setPatternUnlockCode(String patternUnlockCode) {
        this.patternUnlockCode = patternUnlockCode;
    }

    public int getLockMode() {
        return lockMode;
    }

    public void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    public boolean isScanABKey() {
        return scanABKey;
    }

    public void setScanABKey(boolean scanABKey) {
        this.scanABKey = scanABKey;
    }

    public String getSecModePasscode() {
        return secModePasscode;
    }

    public void setSecModePasscode(String secModePasscode) {
        this.secModePasscode = secModePasscode;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }


    @Override
    public String toString() {
        return "SecurityConfig: destroyReceipts = " + secModePasscode
                + " autoClose is" + (autoClose ? "on" : "off");
    }

    /**
     * The second argument is the properties text, which is sent as it is; with a null callback
     * nobody is told the outcome.
     */
    public void uploadConfig(ResultCallback resultCallback, String uploadResult) {
        new UploadConfigTask(resultCallback, uploadResult).exec(new String[0]);
    }

    private class UploadConfigTask extends BaseTask {
        private ResultCallback callback;
        private String properties;

        public UploadConfigTask(ResultCallback callback, String properties) {
            this.properties = properties;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The parameter array is cast to String[] and passed along, but setPropertiesOnServer
            // ignores it and sends the stored properties.
            String[] type = (String[]) objects;
            return setPropertiesOnServer(type);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Boolean) result);
        }

        protected Boolean setPropertiesOnServer(String... result) {
            String resultInner = UserManager.getInstance().setMyPropertiesToServer(properties);
            // True only when the server reply equals "success" exactly; any other text, or null,
            // gives false.
            return "success".equals(resultInner) ? true : false;
        }

        protected void deliverResult(Boolean result) {
            // Runs the base post-execute handling before notifying the callback.
            super.onPostExecute(result);
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

}
