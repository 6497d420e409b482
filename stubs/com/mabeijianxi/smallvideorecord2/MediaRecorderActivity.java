// Stand-in for the small-video recorder com.mabeijianxi.smallvideorecord2 (camera code, not served):
// with no recorder it closes at once, returning no result.
package com.mabeijianxi.smallvideorecord2;

import android.app.Activity;
import android.os.Bundle;

public class MediaRecorderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
