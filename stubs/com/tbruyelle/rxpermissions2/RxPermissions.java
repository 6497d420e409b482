// Stand-in for RxPermissions 0.9 (com.tbruyelle.rxpermissions2, not served), on Android's own
// permission checks: request() emits true when every permission is granted, asking the user through
// a headless fragment for the ones that are not.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            if (granted(permissions)) return Observable.just(true);
            FragmentManager fm = activity.getFragmentManager();
            RequestFragment fragment = (RequestFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RequestFragment();
                fm.beginTransaction().add(fragment, TAG).commit();
                fm.executePendingTransactions();
            }
            PublishSubject<Boolean> result = PublishSubject.create();
            // A second request made before the first is answered replaces this subject, so the
            // first subscriber never gets a value. The library keeps one subject per permission
            // and answers both.
            fragment.result = result;
            fragment.requestPermissions(permissions, REQUEST_CODE);
            return result;
        });
    }

    private boolean granted(String... permissions) {
        if (Build.VERSION.SDK_INT < 23) return true;
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Receives the answer to the permission request. */
    public static class RequestFragment extends Fragment {
        PublishSubject<Boolean> result;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || result == null) return;
            boolean all = grantResults.length > 0;
            for (int g : grantResults) {
                all &= g == PackageManager.PERMISSION_GRANTED;
            }
            PublishSubject<Boolean> r = result;
            result = null;
            r.onNext(all);
            r.onComplete();
        }
    }
}
