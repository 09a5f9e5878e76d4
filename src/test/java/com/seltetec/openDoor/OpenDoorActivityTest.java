/*
 * Robolectric tests of the door screen, each started through JsPage.openDoor as the module starts
 * it, against the record server that the rule gives each test. tapPad taps the fingerprint pad,
 * pumps the main looper until the result dialog appears, and checks that vibration started and
 * then stopped. The tests cover a successful opening whose time is uploaded and shown, failures
 * from a dead server or a blank key, the status gate that closes the screen, and leaving while the
 * door is opening.
 */
package com.seltetec.openDoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import com.apicloud.A6984077859186.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenrinor.moduleopendoor.JsPage;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorActivityTest {

    /**
     * Status 0 with all four key fields filled. Failing keys are derived from it by blanking
     * keyId.
     */
    static final String FULL_KEY = "{\"status\":0,\"akey\":{\"userId\":\"u1\",\"keyName\":\"Gate\",\"community\":\"c1\",\"keyId\":\"k1\"}}";

    /**
     * A fresh server per test, stopped afterwards, so openings uploaded in one test never show up
     * in another.
     */
    @Rule
    public final JsPage.Server record = new JsPage.Server();

    /**
     * Shared with OpenDoorRecordActivityTest; setup() runs create, start and resume, so a screen
     * that closes itself at start already reports isFinishing.
     */
    static OpenDoorActivity open(String url, String data) throws Exception {
        return Robolectric.buildActivity(OpenDoorActivity.class, JsPage.openDoor(url, data)).setup().get();
    }

    private Dialog tapPad(OpenDoorActivity activity) throws Exception {
        // Without the reset, getLatestDialog could return a dialog from an earlier tap, and the
        // wait below would end at once.
        ShadowDialog.reset();
        activity.findViewById(R.id.ll_fingerprint).performClick();
        assertTrue(vibrating(activity));
        // The result arrives through posted main-looper work, so the looper is pumped repeatedly
        // until a dialog exists.
        JsPage.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(vibrating(activity));
        assertNull(activity.findViewById(R.id.v_scanner).getAnimation());
        return ShadowDialog.getLatestDialog();
    }

    private static boolean vibrating(Context context) {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void tapOpensDoorUploadsTimeAndShowsIt() throws Exception {
        OpenDoorActivity activity = open(record.server.url(), FULL_KEY);

        Dialog dialog = tapPad(activity);

        // Reads the stored time back through the same API, as the same user "1001"/"pw" that
        // JsPage sends. The expected time is then the one the server kept, not the clock at
        // assertion time.
        String answer = (String) new OpenDoorAPI(new User("1001", "pw", record.server.url())).getOpenDoorData().getObject();
        long time = new JSONObject(answer).getJSONArray("data").getJSONObject(0).getLong("ltime");
        // ltime is in seconds and Date takes milliseconds, so ltime 1500000000 becomes
        // 1500000000000. That is then formatted in the default locale and zone, as the dialog is
        // expected to show it.
        String shown = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(new Date(time * 1000));
        assertEquals(shown, ((TextView) dialog.findViewById(R.id.tv_time)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noServerOrSdkErrorShowsFailDialog() throws Exception {
        // The url is read before stopping, so the screen points at a port that now refuses
        // connections.
        String deadUrl = record.server.url();
        record.server.stop();
        Dialog dialog = tapPad(open(deadUrl, FULL_KEY));
        // A failure dialog has no tv_time view, which tells it apart from the success dialog.
        assertNull(dialog.findViewById(R.id.tv_time));
        assertEquals("无法连接到服务器", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With keyId blank the SDK reports an error, and the test expects no toast, so the dead
        // server is not reached at all.
        dialog = tapPad(open(deadUrl, FULL_KEY.replace("\"k1\"", "\"\"")));
        assertTrue(dialog.isShowing());
        assertNull(dialog.findViewById(R.id.tv_time));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void gateClosesLockedOrKeylessScreenWithItsToast() throws Exception {
        // Status 1 on its own closes the screen during setup, with exactly one toast.
        OpenDoorActivity locked = open(record.server.url(), "{\"status\":1}");
        assertTrue(locked.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("帐号已被锁定,请联系HR", ShadowToast.getTextOfLatestToast());

        // Built directly, bypassing the module, so the screen itself receives status 0 with no key
        // extra.
        Intent keyless = new Intent(RuntimeEnvironment.getApplication(), OpenDoorActivity.class).putExtra("status", 0);
        assertTrue(Robolectric.buildActivity(OpenDoorActivity.class, keyless).setup().get().isFinishing());
        assertEquals("钥匙信息不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDuringOpeningClosesScreenAndStopsVibration() throws Exception {
        // The controller is kept so the lifecycle can be run on to destroy after the back tap.
        ActivityController<OpenDoorActivity> screen = Robolectric.buildActivity(OpenDoorActivity.class,
                JsPage.openDoor(record.server.url(), FULL_KEY)).setup();
        OpenDoorActivity activity = screen.get();
        activity.findViewById(R.id.ll_fingerprint).performClick();
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        // Vibration is checked only after pause, stop and destroy, so the test covers the screen
        // stopping it somewhere in its teardown.
        screen.pause().stop().destroy();
        assertFalse(vibrating(activity));
    }
}
