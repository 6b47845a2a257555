// Starts the app in its host here, Robolectric, with the stand-in server up: MainActivity is launched as the
// launcher would, and what its screen shows (the dialogs that opened and the views' texts) is printed.
// Run it with: mvn -B -q test -Dtest=StartApp
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrivel.endo.download.MainActivity;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = StandInServer.start(Path.of("stubs/data"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("Dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage()
                        + " | " + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            }
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop(0);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
