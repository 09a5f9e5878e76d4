/*
 * Robolectric tests of the opening-records screen, reached as a user reaches it: the door screen's
 * btn_list is tapped and the intent it fired is replayed. Each test seeds or stops its own record
 * server and waits for the fetch's progress dialog to close. It then checks the day list, in which
 * each tap expands or collapses a day, the empty view, and the screen closing when the server or
 * the user is missing.
 */
package com.seltetec.openDoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.apicloud.A6984077859186.R;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenrinor.moduleopendoor.JsPage;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorRecordActivityTest {

    @Rule
    public final JsPage.Server record = new JsPage.Server();

    /** The records screen as the door screen's btn_list starts it, once its fetch has answered. */
    private OpenDoorRecordActivity openRecords(String url) throws Exception {
        OpenDoorActivity door = OpenDoorActivityTest.open(url, OpenDoorActivityTest.FULL_KEY);
        door.findViewById(R.id.btn_list).performClick();
        // Robolectric does not start activities by itself, so the intent the door screen fired is
        // taken from its shadow and built here.
        Intent intent = shadowOf(door).getNextStartedActivity();
        OpenDoorRecordActivity records = Robolectric.buildActivity(OpenDoorRecordActivity.class, intent).setup().get();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The fetch counts as answered once its progress dialog stops showing.
        JsPage.idleUntil(() -> !progress.isShowing());
        // One more simulated second of main-looper time runs any work posted with a delay after
        // the dialog closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return records;
    }

    /**
     * Epoch seconds, the unit of the server's ltime, taken in the default zone so the screen's
     * local display shows the same clock time. For example, 8:00:00 local appears as 08:00:00.
     */
    private static long seconds(int year, int month, int day, int hour, int minute, int second) {
        return LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static View row(Activity records, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // works only after layout.
        return ((RecyclerView) records.findViewById(R.id.rv)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int arrow(View row) {
        // Drawables do not compare by image, so the arrow is identified by the resource it was
        // created from.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_arrow)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsDaysInTimeOrderAndTapTogglesTimes() throws Exception {
        OpenDoorAPI api = new OpenDoorAPI(new User("1001", "pw", record.server.url()));
        // Added out of order, with two openings on one day and one years earlier, so that both
        // sorting and grouping are exercised.
        api.recordAdd(seconds(2026, 12, 5, 18, 30, 5));
        api.recordAdd(seconds(2017, 7, 14, 9, 15, 0));
        api.recordAdd(seconds(2026, 12, 5, 8, 0, 0));

        OpenDoorRecordActivity records = openRecords(record.server.url());

        RecyclerView rv = (RecyclerView) records.findViewById(R.id.rv);
        // Three openings on two distinct days give two rows.
        assertEquals(2, rv.getAdapter().getItemCount());
        // The earlier day comes first although it was added later: days are sorted oldest first
        // and show month, day and weekday.
        assertEquals("7月14日  星期五", ((TextView) row(records, 0).findViewById(R.id.tv_time)).getText().toString());
        assertEquals("12月5日  星期六", ((TextView) row(records, 1).findViewById(R.id.tv_time)).getText().toString());
        // Rows are expected to fill the list's width.
        assertEquals(rv.getWidth(), row(records, 1).getWidth());

        // Tapping a day's header expands it, and the looper is advanced so the change is applied.
        row(records, 1).findViewById(R.id.ll_dakajilu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View day = row(records, 1);
        assertEquals(View.VISIBLE, day.findViewById(R.id.ll_info).getVisibility());
        // A day's times are listed oldest first, one per line, even though the evening opening was
        // added first.
        assertEquals("08:00:00\n18:30:05", ((TextView) day.findViewById(R.id.tv_info)).getText().toString());
        assertEquals(R.drawable.signinlist_arrow2, arrow(day));

        // A second tap collapses the day and swaps the arrow back.
        day.findViewById(R.id.ll_dakajilu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row is looked up again after the tap rather than reusing the earlier view.
        assertEquals(View.GONE, row(records, 1).findViewById(R.id.ll_info).getVisibility());
        assertEquals(R.drawable.signinlist_arrow1, arrow(row(records, 1)));
    }

    @Test
    public void noOpeningsShowsEmptyViewAndNoServerCloses() throws Exception {
        OpenDoorRecordActivity records = openRecords(record.server.url());
        // With no openings the server answers error 4, and the screen then shows ll_none instead
        // of the list.
        assertEquals(View.VISIBLE, records.findViewById(R.id.ll_none).getVisibility());
        assertEquals(View.GONE, records.findViewById(R.id.ll_dakajilu).getVisibility());

        String deadUrl = record.server.url();
        record.server.stop();
        // A refused connection makes the records screen close.
        assertTrue(openRecords(deadUrl).isFinishing());
    }

    @Test
    public void missingUserShowsToastAndFetchesNothing() {
        ShadowDialog.reset();
        // No user extra at all: the screen closes with a toast, and the reset above lets the test
        // prove that no progress dialog was shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenDoorRecordActivity.class);
        OpenDoorRecordActivity records = Robolectric.buildActivity(OpenDoorRecordActivity.class, intent).setup().get();
        assertTrue(records.isFinishing());
        assertEquals("缺少必要数据", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backClosesScreen() throws Exception {
        OpenDoorRecordActivity records = openRecords(record.server.url());
        records.findViewById(R.id.btn_back).performClick();
        assertTrue(records.isFinishing());
    }
}
