package ak.event;

import app.im.sdk.manager.UpgradeManager;

/**
 * Carries an upgrade check result from UpgradeManager together with a trigger string. The static
 * fields hold the trigger values auto and manual.
 */
public class UpgradeEvent {
    public UpgradeManager.UpgradeCheckBean upgradeInfo;
    public String trigger;//触发类型
    public static String autoType="auto";//自动升级
    public static String manualType="manual";//手动升级
    /**
     * Leaves trigger null, so it equals neither autoType nor manualType.
     */
    public UpgradeEvent(UpgradeManager.UpgradeCheckBean upgradeInfo){
        this.upgradeInfo = upgradeInfo;
    }

    public UpgradeEvent(UpgradeManager.UpgradeCheckBean upgradeInfo,String trigger){
        this.upgradeInfo = upgradeInfo;
        this.trigger=trigger;
    }
}
