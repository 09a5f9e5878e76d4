package org.zenrinor.moduleopendoor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import recordserver.RecordServer;

/** A page of the app calling the module as the APICloud engine does, for the tests and the start. */
public class JsPage {

    /** Calls openDoor with the page's JS parameters; returns the screen the module started, or null. */
    public static Intent openDoor(JSONObject params) {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        new ModuleOpenDoor(new UZWebView(page)).jsmethod_openDoor(new UZModuleContext(params, page));
        return shadowOf(page).getNextStartedActivity();
    }

    public static Intent openDoor(String url, String data) throws Exception {
        JSONObject params = new JSONObject().put("url", url).put("userno", "1001").put("pwd", "pw");
        return openDoor(data == null ? params : params.put("data", new JSONObject(data)));
    }

    /** Runs the main looper until done holds: uploads and fetches answer from a background thread. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The record server stand-in on a free loopback port, for the length of one test. */
    public static class Server extends ExternalResource {
        public RecordServer server;

        @Override
        protected void before() throws Throwable {
            server = RecordServer.start(0);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }
}
