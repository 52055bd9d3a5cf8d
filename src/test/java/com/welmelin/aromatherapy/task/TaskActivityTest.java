/*
 * Tests TaskActivity, the screen that adds or modifies a timed task, under Robolectric through the
 * Diffuser test helper, which keeps the app's written commands in writes, plays device replies and
 * puts tasks into the detail screen's list. Each test stores tasks and opens the screen from the
 * add button or a list row, which sets screen for the helpers below. It then sets the wheels and
 * weekday toggles, saves, and compares the last command byte for byte.
 */
package com.welmelin.aromatherapy.task;

import static com.welmelin.aromatherapy.Diffuser.bytes;
import static com.welmelin.aromatherapy.Diffuser.notice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmelin.aromatherapy.Diffuser;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.detail.DetailActivity;
import com.welmelin.aromatherapy.view.SWheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {
    private Diffuser diffuser;
    private DetailActivity detail;
    private TaskActivity screen;

    @Before
    public void setUp() {
        diffuser = new Diffuser();
        detail = diffuser.login();
        diffuser.reply(2, 0x8A, 0);
    }

    private byte[] lastWrite() {
        return diffuser.writes.get(diffuser.writes.size() - 1);
    }

    private void openAdd() {
        detail.findViewById(R.id.llAddTask).performClick();
        // The add tap only records the intent on the detail screen's shadow; building TaskActivity
        // from that intent is what opens it.
        screen = Robolectric.buildActivity(TaskActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    /**
     * Wheels are set by item index; in the commands checked below, index 10 goes out as hour 10
     * and index 30 as minute 30.
     */
    private void times(int startH, int startM, int endH, int endM) {
        ((SWheelView) screen.findViewById(R.id.wvStartH)).setCurrentItem(startH);
        ((SWheelView) screen.findViewById(R.id.wvStartM)).setCurrentItem(startM);
        ((SWheelView) screen.findViewById(R.id.wvEndH)).setCurrentItem(endH);
        ((SWheelView) screen.findViewById(R.id.wvEndM)).setCurrentItem(endM);
    }

    /** Taps the weekday toggles, 0 = Monday. */
    private void toggleDays(int... days) {
        for (int day : days) {
            // Each tap flips one day: toggling all seven from the opening state leaves none, and
            // one more tap on 0 turns Monday back on.
            diffuser.click(screen.findViewById(R.id.rvWeek), day);
        }
    }

    /** Saves, and tells whether a command went out. */
    private boolean save() {
        int sent = diffuser.writes.size();
        // Clearing earlier toasts means a caller's getTextOfLatestToast reads only what this save
        // showed.
        ShadowToast.reset();
        screen.findViewById(R.id.btnSave).performClick();
        diffuser.idle();
        return diffuser.writes.size() > sent;
    }

    /** The device confirms: the notice shows, the list is asked for again and the screen closes. */
    private void confirmed(int reply, int message, String tag) {
        diffuser.reply(2, reply, 0);
        assertEquals(screen.getString(message), notice(screen, tag));
        assertArrayEquals(bytes(1, 11), lastWrite());
        // isFinishing is checked only after the helper's clock moves on by 1000, so the close may
        // come after a delay.
        diffuser.pass(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addSendsTheTaskAndClosesOnSuccess() {
        diffuser.task(0, 8, 0, 9, 0, 0x7F, true);
        openAdd();
        times(10, 30, 11, 0);
        ((SWheelView) screen.findViewById(R.id.wvWork)).setCurrentItem(2);
        ((SWheelView) screen.findViewById(R.id.wvInterval)).setCurrentItem(2);
        toggleDays(6);
        assertTrue(save());
        // The values 10, 30, 11 and 0 are the wheel times. Work and interval wheels at item 2 both
        // go out as 5, and both go out as 3 when left alone in the next test. 0x3F is 0x7F with
        // bit 6 cleared, because the screen opens with all seven days on and day 6 was toggled
        // off.
        assertArrayEquals(bytes(11, 1, 1, 10, 30, 11, 0, 5, 0, 5, 1, 0x3F), lastWrite());
        confirmed(0x81, R.string.add_task_success, "添加任务");
    }

    @Test
    public void saveRefusesBadTimesNoDayAndOverlaps() {
        diffuser.task(0, 10, 0, 12, 0, 0x01, true);
        diffuser.task(1, 14, 0, 15, 0, 0x01, false);
        openAdd();
        times(12, 0, 12, 0);
        assertTrue(!save());
        assertEquals(screen.getString(R.string.hint_task_rule), ShadowToast.getTextOfLatestToast());

        times(16, 0, 17, 0);
        toggleDays(0, 1, 2, 3, 4, 5, 6);
        assertTrue(!save());
        assertEquals(screen.getString(R.string.hint_please_select_work_cycle), ShadowToast.getTextOfLatestToast());

        toggleDays(0);
        // Each range meets the stored Monday task 10:00–12:00: one overlaps its end, one ends
        // right at its start, and one encloses it. Since 9:00–10:00 is refused, a shared boundary
        // counts as a clash.
        int[][] overlaps = {{11, 0, 13, 0}, {9, 0, 10, 0}, {9, 0, 13, 0}};
        for (int[] range : overlaps) {
            times(range[0], range[1], range[2], range[3]);
            assertTrue(!save());
            assertEquals("已有该时间段任务10:00~12:00,请修改后重试", ShadowToast.getTextOfLatestToast());
        }
        // This range runs into the 14:00–15:00 task, but that task was stored with false as its
        // last argument and does not block the save.
        times(13, 0, 14, 30);
        assertTrue(save());
        // The third byte is 2 with tasks 0 and 1 stored, where the add test sent 1 with only task
        // 0 stored.
        assertArrayEquals(bytes(11, 1, 2, 13, 0, 14, 30, 3, 0, 3, 1, 0x01), lastWrite());
    }

    @Test
    public void tenTasksAreTheLimit() {
        for (int i = 0; i < 10; i++) {
            diffuser.task(i, i, 0, i, 30, 0x01, true);
        }
        detail.findViewById(R.id.llAddTask).performClick();
        assertEquals(detail.getString(R.string.task_limit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void rowClickModifiesThatTask() {
        diffuser.task(4, 10, 0, 12, 0, 0x01, true);
        diffuser.task(7, 8, 15, 9, 45, 0x05, true);
        // Row 0 opens task 7, not task 4, as its start minute 15 and the 7 in the command below
        // show.
        diffuser.click(detail.findViewById(R.id.rvTask), 0);
        screen = Robolectric.buildActivity(TaskActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals(screen.getString(R.string.modify_task), ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(15, ((SWheelView) screen.findViewById(R.id.wvStartM)).getCurrentItem());
        assertEquals(2, ((SWheelView) screen.findViewById(R.id.wvWork)).getCurrentItem());
        ((SWheelView) screen.findViewById(R.id.wvEndM)).setCurrentItem(50);
        assertTrue(save());
        // This is a modify command: 2 where the add test sends 1, then task number 7, the kept
        // 8:15 start, the new 9:50 end and task 7's day mask 0x05.
        assertArrayEquals(bytes(11, 2, 7, 8, 15, 9, 50, 5, 0, 3, 1, 0x05), lastWrite());
        confirmed(0x82, R.string.modify_task_success, "修改任务");
    }
}
