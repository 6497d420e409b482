package app.smack;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * The app-integrity label sent as "asim-response" in the ASIM login: a CRC32 over the app's
 * package name, its signing certificates and the digest response it accompanies.
 */
class LoginCheck {

    private LoginCheck() {
    }

    @SuppressWarnings("deprecation")
    static int getCheckLabel_(Context context, String response) {
        CRC32 crc = new CRC32();
        if (context != null) {
            String packageName = context.getPackageName();
            crc.update(packageName.getBytes(Charset.forName("UTF-8")));
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info.signatures != null) {
                    for (Signature signature : info.signatures) {
                        crc.update(signature.toByteArray());
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no package info: the label covers the name and the response only
            }
        }
        if (response != null) {
            crc.update(response.getBytes(Charset.forName("UTF-8")));
        }
        return (int) (crc.getValue() & 0x7fffffff);
    }
}
