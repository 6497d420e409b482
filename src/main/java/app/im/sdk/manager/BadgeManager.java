/*
 * Sets the launcher icon's unread badge. updateBadge reads the total unread count from
 * SessionManager on a computation thread, switching it to 0 when the app is in the foreground, and
 * applies the result on the main thread. applyBadge is chosen by manufacturer: on Xiaomi the count
 * is attached to a Notification that is re-posted under id 2, and elsewhere ShortcutBadger sets
 * the count directly. clearBadge applies 0 synchronously.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.rx.SafeObserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import me.leolin.shortcutbadger.ShortcutBadger;

public enum BadgeManager {
    /**
     * The enum's single constant serves as the process-wide instance returned by getSingleton.
     */
    Singleton;

    private String logTag = "BadgeManager";

    public static BadgeManager getSingleton(){
        return Singleton;
    }

    public static final String MANUFACTURER_OF_HARDWARE_HUAWEI = "huawei";
    /**
     * These names are compared against Build.MANUFACTURER without regard to case.
     */
    public static final String MANUFACTURER_OF_HARDWARE_XIAOMI = "Xiaomi";
    public static final String MANUFACTURER_OF_HARDWARE_OPPO =   "OPPO";
    public static final String MANUFACTURER_OF_HARDWARE_VIVO =   "vivo";
    public static final String MANUFACTURER_OF_HARDWARE_LENOVO = "lenovo";
    public static final String MANUFACTURER_OF_HARDWARE_SONY = "Sony Ericsson";
    public static final String MANUFACTURER_OF_HARDWARE_SANXING = "samsung";

    /**
     * 更新角标
     * @param context
     * @param notification
     */
    public void updateBadge(Context context, Notification notification) {
        Observable.create((ObservableEmitter<Integer> e) -> {
            // The unread total is read off the main thread, on the computation scheduler.
            int unreadcount = SessionManager.getInstance().getTotalUnread();
            //app在后台才能设置角标啊
            if (AKApplication.inBackground) {
                e.onNext(unreadcount);
            } else {
                //直接设置成0
                e.onNext(0);
            }
            e.onComplete();
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        // This runs on the main thread, because of observeOn.
                        applyBadge(context,integer,notification);
                    }
                });
    }

    private void applyBadge(Context context, int integer, Notification notification) {
        if(MANUFACTURER_OF_HARDWARE_XIAOMI.equalsIgnoreCase(Build.MANUFACTURER)) {
            //小米比較奇特，用這個
            if(android.os.Build.VERSION.SDK_INT >= 16) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                //每次更新角標前應該先清角標
                notificationManager.cancel(2);
                if(notification != null){
                    ShortcutBadger.applyNotification(context,notification,integer);
                    notificationManager.notify(2, notification);
                }
            }
        } else {
            //别的直接用就好了
            ShortcutBadger.applyCount(context,integer);
        }
    }

    /**
     * 清除角标
     * @param context
     */
    public void clearBadge(Context context){
        // Unlike updateBadge, this runs on the caller's thread, and it skips the foreground check.
        applyBadge(context,0,null);
    }
}
