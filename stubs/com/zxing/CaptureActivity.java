// Stand-in for the in-house QR scanner activity com.zxing.CaptureActivity (camera code, not served):
// with no scanner it closes at once, returning no result.
package com.zxing;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
