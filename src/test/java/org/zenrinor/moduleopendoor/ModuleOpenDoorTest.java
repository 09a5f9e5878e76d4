/*
 * Tests of the module's openDoor JS method as a page calls it, checking which screen it starts and
 * with which extras. Status 0 with a full key passes the user and key through. Another status
 * passes only the status, and a key missing a field starts nothing and shows a toast.
 */
package org.zenrinor.moduleopendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.seltetec.openDoor.DoorKey;
import com.seltetec.openDoor.OpenDoorActivity;
import com.seltetec.openDoor.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModuleOpenDoorTest {

    /**
     * Used only as the user's url inside the intent. These tests never build the screen, so
     * nothing has to listen on this port.
     */
    private static final String URL = "http://127.0.0.1:8090/";

    @Test
    public void statusZeroWithFullKeyOpensDoorScreenWithUserAndKey() throws Exception {
        Intent intent = JsPage.openDoor(URL, "{\"status\":0,\"akey\":{\"userId\":\"u1\",\"keyName\":\"Gate\",\"community\":\"c1\",\"keyId\":\"k1\"}}");

        assertEquals(OpenDoorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("status", -1));
        assertEquals("1001", ((User) intent.getSerializableExtra("user")).getuserno());
        DoorKey key = (DoorKey) intent.getSerializableExtra("key");
        // Joining the four fields checks that each one was copied from akey into the matching
        // getter.
        assertEquals("u1|Gate|c1|k1", key.getUserId() + "|" + key.getKeyName() + "|" + key.getCommunity() + "|" + key.getKeyId());
    }

    @Test
    public void otherStatusOpensWithoutKey() throws Exception {
        Intent intent = JsPage.openDoor(URL, "{\"status\":2}");

        assertEquals(2, intent.getIntExtra("status", -1));
        assertFalse(intent.hasExtra("key"));
    }

    @Test
    public void missingKeyFieldShowsToastAndOpensNothing() throws Exception {
        // akey lacks keyId, so no activity is started and openDoor returns null.
        assertNull(JsPage.openDoor(URL, "{\"status\":0,\"akey\":{\"userId\":\"u1\",\"keyName\":\"Gate\",\"community\":\"c1\"}}"));
        assertEquals("缺少必要信息,无法打开", ShadowToast.getTextOfLatestToast());
    }
}
