package org.zenrinor.moduleopendoor;

import android.app.Activity;
import android.content.Intent;

import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import recordserver.RecordServer;

/**
 * The start: does the APICloud engine's part under Robolectric. It starts the record server
 * stand-in on loopback (port: -Drecord.port, 8090 by default), calls openDoor with the JS
 * parameters given as -Dparams='{...}', launches the screen that the module started and prints
 * what resulted. Run: mvn -q test -Dtest=OpenDoorStart -Dparams='...'
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        RecordServer server = RecordServer.start(Integer.getInteger("record.port", 8090));
        try {
            Intent started = JsPage.openDoor(new JSONObject(System.getProperty("params", "{}")));
            if (started == null) {
                System.out.println("no screen opened; toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(screen, started).setup().get();
            System.out.println((shown.isFinishing() ? "closed at once: " : "open: ")
                    + screen.getSimpleName() + " with extras " + new TreeSet<>(started.getExtras().keySet())
                    + (ShadowToast.shownToastCount() > 0 ? "; toast: " + ShadowToast.getTextOfLatestToast() : ""));
        } finally {
            server.stop();
        }
    }
}
