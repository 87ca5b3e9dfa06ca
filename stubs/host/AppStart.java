/*
 * The host's part of starting the app (Robolectric is the host here): the stand-ins, the manifest's
 * InitializationProvider as at process start, then MainActivity; prints what the screen shows.
 */
package host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.calronix.merchantmanagement.MainActivity;

import gateway.GatewayStub;
import keystore.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreStub());
        GatewayStub gateway = new GatewayStub("PAIR-2468");
        // On a device the system creates this provider before Application.onCreate; here it runs
        // only when called, after Robolectric has already created the application.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.calronix.merchantmanagement.androidx-startup");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Gateway stand-in: " + gateway.url() + "  pairing code: " + gateway.pairingCode);
        print(activity.getWindow().getDecorView());
        gateway.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(text.length() > 0 || text.getHint() == null ? text.getText() : text.getHint());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
