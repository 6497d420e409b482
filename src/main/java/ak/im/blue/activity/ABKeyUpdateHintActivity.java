package ak.im.blue.activity;

import app.R;
import ak.im.ui.activity.ActivitySupport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Shown after a firmware update of the Bluetooth key has been sent: the key restarts, so the
 * user is told to switch it on and reconnect it. OK closes the screen.
 */
public class ABKeyUpdateHintActivity extends ActivitySupport {

    public static void start(Context context) {
        Intent intent = new Intent(context, ABKeyUpdateHintActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abkey_update_hint);
        findViewById(R.id.confirm_btn).setOnClickListener(v -> finish());
    }
}
