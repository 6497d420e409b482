package host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, with Robolectric as the host: the Application class and the
 * launcher activity come from the manifest, and the app goes on from there on its own. Prints the
 * texts of each screen it reaches and writes its picture under target/start/. With
 * -Dstart.enterprise=... -Dstart.user=... -Dstart.password=... it also signs in through the app's
 * own sign-in screen (start the stand-in server first). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(3000);
        host.show(new File("target/start/first-screen.png"));
        String enterprise = System.getProperty("start.enterprise");
        if (enterprise != null) {
            host.signIn(enterprise, System.getProperty("start.user"), System.getProperty("start.password"));
            host.waitFor(ak.im.ui.activity.MainActivity.class, 30000);
            host.show(new File("target/start/after-sign-in.png"));
        }
    }
}
