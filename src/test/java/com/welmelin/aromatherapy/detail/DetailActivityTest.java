/*
 * Robolectric tests of the device detail screen and the screens it opens, run against the Diffuser
 * fake after a scripted login. Each test sends the app's commands over the fake GATT link and
 * reads them back, in order, from the writes list. It answers with reply or task notifications,
 * then checks the tiles, the task list, dialogs found by tag, toasts and started intents. Rx
 * timers and the main looper move only when pass or idle is called. Delays, such as the one-second
 * close after a notice, are therefore checked by advancing time explicitly.
 */
package com.welmelin.aromatherapy.detail;

import static com.welmelin.aromatherapy.Diffuser.bytes;
import static com.welmelin.aromatherapy.Diffuser.dialog;
import static com.welmelin.aromatherapy.Diffuser.notice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.suke.widget.SwitchButton;
import com.welmelin.aromatherapy.Diffuser;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.MainActivity;
import com.welmelin.aromatherapy.password.modify.ModifyPasswordActivity;
import com.welmelin.aromatherapy.reset.ResetActivity;
import com.welmelin.aromatherapy.task.TaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private Diffuser diffuser;
    /**
     * Set by start or by calling login directly; tests of the login exchange itself skip start so
     * they can choose the password reply.
     */
    private DetailActivity detail;

    @Before
    public void setUp() {
        diffuser = new Diffuser();
    }

    /** Logs in and has the device accept the password. */
    private void start() {
        detail = diffuser.login();
        diffuser.reply(2, 0x8A, 0);
    }

    private byte[] lastWrite() {
        // Most recent command sent to the device; throws if nothing has been written yet.
        return diffuser.writes.get(diffuser.writes.size() - 1);
    }

    private View tile(int position) {
        // Lays the tile list out first. Positions 0 to 3 are used below as the power, oil, scent
        // and test-run tiles.
        return diffuser.row(detail.findViewById(R.id.recyclerView), position);
    }

    private String tileText(int position, int id) {
        return ((TextView) tile(position).findViewById(id)).getText().toString();
    }

    /** The drawable the power tile shows. */
    private int powerIcon() {
        RecyclerView tiles = detail.findViewById(R.id.recyclerView);
        // Reads the adapter's private data list, then the first item's image field, by reflection,
        // so the test compares resource ids rather than drawables.
        List<?> data = ReflectionHelpers.getField(tiles.getAdapter(), "data");
        return ReflectionHelpers.<Integer>getField(data.get(0), "image");
    }

    private View taskRow(int position) {
        return diffuser.row(detail.findViewById(R.id.rvTask), position);
    }

    private String taskText(int position, int id) {
        return ((TextView) taskRow(position).findViewById(id)).getText().toString();
    }

    private void touchSwitch(int position) {
        // Dispatches a lone ACTION_DOWN to the row's SwitchButton, then idles so any command or
        // toast it triggers is recorded.
        SwitchButton button = taskRow(position).findViewById(R.id.mSwitch);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        diffuser.idle();
    }

    /** Types into the open InputDialog under tag and presses OK. */
    private void input(String tag, String text) {
        // Fails if no dialog is shown under tag, so callers idle after opening one before typing
        // into it.
        View view = dialog(detail, tag).getView();
        ((EditText) view.findViewById(R.id.etContent)).setText(text);
        view.findViewById(R.id.btnOk).performClick();
        diffuser.idle();
    }

    @Test
    public void correctPasswordQueriesTheDevice() {
        detail = diffuser.login();
        // The password 1111 goes out as the very first write, before the device has answered
        // anything.
        assertArrayEquals(bytes(5, 10, '1', '1', '1', '1'), diffuser.writes.get(0));
        diffuser.reply(2, 0x8A, 0);
        List<byte[]> writes = diffuser.writes;
        // Once the password is accepted, six query commands follow, seven writes in all; the fifth
        // is checked only by its second byte, 9.
        assertEquals(7, writes.size());
        assertArrayEquals(bytes(1, 6), writes.get(1));
        assertArrayEquals(bytes(1, 19), writes.get(2));
        assertArrayEquals(bytes(1, 7), writes.get(3));
        assertEquals(9, writes.get(4)[1]);
        assertArrayEquals(bytes(1, 16), writes.get(5));
        assertArrayEquals(bytes(1, 11), writes.get(6));
    }

    @Test
    public void repliesFillTheTilesAndTheTaskList() {
        start();
        // A power reading of 130 falls in the power2 band and leaves the task hint visible; the
        // 0x93 reply with 1 below switches the tile to the DC icon and label and hides the hint.
        diffuser.reply(2, 0x86, 130);
        assertEquals(R.drawable.power2, powerIcon());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_task_tishi).getVisibility());
        diffuser.reply(2, 0x87, 40);
        assertEquals("40%", tileText(1, R.id.textView));
        diffuser.reply(5, 0x90, 'R', 'o', 's', 'e');
        assertEquals("Rose", tileText(2, R.id.textView));
        diffuser.reply(2, 0x93, 1);
        assertEquals(R.drawable.ic_dc, powerIcon());
        assertEquals("DC", tileText(0, R.id.tv_label));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_task_tishi).getVisibility());

        // Tasks arrive out of order and are listed by start time. Index 1 at 08:05 is row 0, and
        // index 0 at 20:00 is row 1, whose day mask 0x41 reads "Mon Sun ".
        diffuser.task(0, 20, 0, 21, 30, 0x41, true);
        diffuser.task(1, 8, 5, 9, 0, 0x7F, false);
        assertEquals(View.GONE, detail.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals("08:05~09:00", taskText(0, R.id.tvTimeRange));
        assertEquals("20:00~21:30", taskText(1, R.id.tvTimeRange));
        assertEquals("Work 5s, interval 3min", taskText(0, R.id.tvFrequency));
        assertEquals("Mon Sun ", taskText(1, R.id.tvCycle));
        // A task reply with index 0xFF brings back the empty text.
        diffuser.reply(2, 0x8B, 0xFF);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void powerReadingsPickTheBandAndFlagsSwitchDc() {
        start();
        // Band edges: 119 is power1, 120 and 135 are power2, 136 is power3, and a reading of 1
        // gives the DC icon.
        int[][] bands = {{119, R.drawable.power1}, {120, R.drawable.power2}, {135, R.drawable.power2}, {136, R.drawable.power3}, {1, R.drawable.ic_dc}};
        for (int[] band : bands) {
            diffuser.reply(2, 0x86, band[0]);
            assertEquals(band[0] + "", band[1], powerIcon());
        }
        // A reading of 0 keeps the previous icon and makes the app ask for power again with 1,6.
        diffuser.reply(2, 0x86, 0);
        assertArrayEquals(bytes(1, 6), lastWrite());
        assertEquals(R.drawable.ic_dc, powerIcon());
        // Clearing the DC flag restores the power label, and a reading of 100 then lands in the
        // power1 band.
        diffuser.reply(2, 0x93, 0);
        assertEquals(detail.getString(R.string.power), tileText(0, R.id.tv_label));
        diffuser.reply(2, 0x86, 100);
        assertEquals(R.drawable.power1, powerIcon());
    }

    @Test
    public void otherRepliesResetTheOilOrAreIgnored() {
        start();
        diffuser.reply(2, 0x87, 40);
        // A one-byte 0x91 reply and the unhandled 0x99 code both leave the 40% oil reading
        // unchanged.
        diffuser.reply(1, 0x91);
        diffuser.reply(2, 0x99, 0);
        assertEquals("40%", tileText(1, R.id.textView));
        // 0x91 with a payload byte resets oil to 100%, and 0x11 below does the same after oil is
        // set back to 40%.
        diffuser.reply(2, 0x91, 0);
        assertEquals("100%", tileText(1, R.id.textView));
        diffuser.reply(2, 0x87, 40);
        diffuser.reply(2, 0x11, 0);
        assertEquals("100%", tileText(1, R.id.textView));
        // 0x12 with 1 sets the static DetailViewModel.mode, which Diffuser resets for each test,
        // and relabels the power tile DC.
        diffuser.reply(2, 0x12, 1);
        assertEquals(1, DetailViewModel.mode);
        assertEquals("DC", tileText(0, R.id.tv_label));
    }

    @Test
    public void wrongPasswordShowsTheErrorThenCloses() {
        detail = diffuser.login();
        // Status 1 rejects the password: the error notice shows, nothing follows the first write,
        // and the screen finishes one second later.
        diffuser.reply(2, 0x8A, 1);
        assertEquals(detail.getString(R.string.password_err), notice(detail, "密码错误"));
        assertEquals(1, diffuser.writes.size());
        diffuser.pass(1000);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void renameSendsTheNameAndShowsItOnSuccess() {
        start();
        detail.findViewById(R.id.ivModify).performClick();
        diffuser.idle();
        input("modify", "Lab2");
        // The new name is sent at once, but tvName keeps the old name until 0x8E reports success
        // with 0.
        assertArrayEquals(bytes(5, 14, 'L', 'a', 'b', '2'), lastWrite());
        assertEquals(Diffuser.NAME, ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        diffuser.reply(2, 0x8E, 0);
        assertEquals("Lab2", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void renameRefusesAnEmptyNameAndReportsAFailure() {
        start();
        int sent = diffuser.writes.size();
        detail.findViewById(R.id.ivModify).performClick();
        diffuser.idle();
        // An empty name only shows a toast and writes nothing; "X" is then sent, and failure
        // status 1 shows a notice while the old name stays.
        input("modify", "");
        assertEquals(detail.getString(R.string.please_input_name), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, diffuser.writes.size());
        input("modify", "X");
        diffuser.reply(2, 0x8E, 1);
        assertEquals(detail.getString(R.string.modify_fail), notice(detail, "修改名字失败"));
        assertEquals(Diffuser.NAME, ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void scentTileSendsTheScentAndShowsIt() {
        start();
        tile(2).performClick();
        diffuser.idle();
        input("修改香型", "Rose");
        // Unlike rename, the scent tile shows the new text before any reply; the failure reply 1
        // only adds a notice.
        assertArrayEquals(bytes(5, 15, 'R', 'o', 's', 'e'), lastWrite());
        assertEquals("Rose", tileText(2, R.id.textView));
        diffuser.reply(2, 0x8F, 1);
        assertEquals("设置香型失败", notice(detail, "设置香型失败"));
    }

    @Test
    public void testRunDisablesTheTileForAMinuteOrFiveSecondsOnDc() {
        start();
        tile(3).performClick();
        // A test run writes 2,13,2 and disables the tile for 60 s: still off at 59 s and on again
        // at 60 s. After a DC reading, the tile is enabled again within 5 s.
        assertArrayEquals(bytes(2, 13, 2), lastWrite());
        assertFalse(tile(3).isEnabled());
        diffuser.pass(59_000);
        assertFalse(tile(3).isEnabled());
        diffuser.pass(1_000);
        assertTrue(tile(3).isEnabled());

        diffuser.reply(2, 0x86, 1);
        tile(3).performClick();
        diffuser.pass(5_000);
        assertTrue(tile(3).isEnabled());
    }

    @Test
    public void oilResetConfirmsAndTheTileShowsFull() {
        start();
        diffuser.reply(2, 0x87, 40);
        tile(1).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();
        TextView remaining = reset.findViewById(R.id.textView);
        // ResetActivity receives the current 40% reading through the intent from the detail
        // screen.
        assertEquals("Essential oil remaining: 40%", remaining.getText().toString());
        reset.findViewById(R.id.btnReset).performClick();
        diffuser.idle();
        dialog(reset, "Reset").getView().findViewById(R.id.btnOk).performClick();
        diffuser.idle();
        // Confirming sends 2,13,1. The 0x8D success reply sets 100%, the reset screen closes after
        // one second, and the detail tile reads 100% too.
        assertArrayEquals(bytes(2, 13, 1), lastWrite());
        diffuser.reply(2, 0x8D, 0);
        assertEquals("Essential oil remaining: 100%", remaining.getText().toString());
        diffuser.pass(1000);
        assertTrue(reset.isFinishing());
        assertEquals("100%", tileText(1, R.id.textView));
    }

    @Test
    public void longPressDeletesATaskAndReportsTheOutcome() {
        start();
        diffuser.task(3, 8, 0, 9, 0, 1, true);
        diffuser.task(5, 10, 0, 11, 0, 1, true);
        // Rows sort by start time, so row 1 is index 5 at 10:00 and delete writes 2,3,5. The row
        // stays until 0x83 echoes 5, then goes one second after the notice.
        taskRow(1).performLongClick();
        diffuser.idle();
        dialog(detail, "Delete").getView().findViewById(R.id.btnOk).performClick();
        diffuser.idle();
        assertArrayEquals(bytes(2, 3, 5), lastWrite());
        RecyclerView tasks = detail.findViewById(R.id.rvTask);
        assertEquals(2, tasks.getAdapter().getItemCount());
        diffuser.reply(2, 0x83, 5);
        assertEquals(detail.getString(R.string.delete_task), notice(detail, "删除任务"));
        diffuser.pass(1000);
        assertEquals(1, tasks.getAdapter().getItemCount());

        taskRow(0).performLongClick();
        diffuser.idle();
        dialog(detail, "Delete").getView().findViewById(R.id.btnOk).performClick();
        diffuser.idle();
        // Index 3 gets no reply: after 5 s the failure notice shows and the list keeps its one
        // row.
        assertArrayEquals(bytes(2, 3, 3), lastWrite());
        diffuser.pass(5000);
        assertEquals(detail.getString(R.string.delete_fail), notice(detail, "删除失败"));
        assertEquals(1, tasks.getAdapter().getItemCount());
    }

    @Test
    public void switchEnablesOrDisablesATask() {
        start();
        diffuser.task(0, 8, 0, 9, 0, 1, true);
        diffuser.task(1, 12, 0, 13, 0, 1, false);
        // Row 1 is the disabled index 1, so 2,4,1 enables it; row 0 is enabled, so 2,5,0 disables
        // it. Each switch shows its new state once the reply arrives and a second passes.
        touchSwitch(1);
        assertArrayEquals(bytes(2, 4, 1), lastWrite());
        diffuser.reply(2, 0x84, 1);
        diffuser.pass(1000);
        assertTrue(((SwitchButton) taskRow(1).findViewById(R.id.mSwitch)).isChecked());
        touchSwitch(0);
        assertArrayEquals(bytes(2, 5, 0), lastWrite());
        diffuser.reply(2, 0x85, 0);
        diffuser.pass(1000);
        assertFalse(((SwitchButton) taskRow(0).findViewById(R.id.mSwitch)).isChecked());
    }

    @Test
    public void switchRefusesAnOverlapWithAnEnabledTaskOnASharedDay() {
        start();
        // In start order the rows are 09:00, 09:30, 09:40, 10:00 (enabled) and 11:00. Rows 0, 1
        // and 4 share mask bit 0x01 with the enabled 10:00~12:00 task and are refused with no
        // write. Row 0 is refused even though it only meets it at 10:00. Row 2, on 0x02, shares no
        // day and sends 2,4,2.
        diffuser.task(0, 9, 0, 10, 0, 0x01, false);
        diffuser.task(1, 9, 30, 13, 0, 0x01, false);
        diffuser.task(2, 9, 40, 13, 0, 0x02, false);
        diffuser.task(3, 10, 0, 12, 0, 0x01, true);
        diffuser.task(4, 11, 0, 13, 0, 0x03, false);
        int sent = diffuser.writes.size();
        for (int row : new int[]{0, 1, 4}) {
            touchSwitch(row);
            assertEquals(sent, diffuser.writes.size());
            assertEquals("已有该时间段任务10:00~12:00,请修改后重试", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        touchSwitch(2);
        assertArrayEquals(bytes(2, 4, 2), lastWrite());
    }

    /** Opens the password change from the menu, as a person would. */
    private Intent openPasswordChange() {
        detail.findViewById(R.id.ivMenu).performClick();
        // The menu popup's linearLayout item opens ModifyPasswordActivity; the intent is returned
        // so the test can build that screen from it.
        shadowOf(diffuser.app).getLatestPopupWindow().getContentView().findViewById(R.id.linearLayout).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void passwordChangeChecksSendsAndDetailKeepsTheNewOne() {
        start();
        Intent request = openPasswordChange();
        ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class, request).setup().get();
        EditText old = screen.findViewById(R.id.etPassword1);
        EditText fresh = screen.findViewById(R.id.etPassword2);
        int sent = diffuser.writes.size();
        // An old password other than 1111 and a two-digit new one each only show a toast, and
        // neither writes anything.
        old.setText("1234");
        fresh.setText("2222");
        screen.findViewById(R.id.btnModify).performClick();
        assertEquals(screen.getString(R.string.original_password_err), ShadowToast.getTextOfLatestToast());
        old.setText("1111");
        fresh.setText("22");
        screen.findViewById(R.id.btnModify).performClick();
        assertEquals(screen.getString(R.string.hint_password), ShadowToast.getTextOfLatestToast());
        diffuser.idle();
        assertEquals(sent, diffuser.writes.size());

        fresh.setText("2222");
        screen.findViewById(R.id.btnModify).performClick();
        diffuser.idle();
        // A valid change sends 2,12 and the new digits. After the 0x8C success reply the screen
        // closes within a second. Feeding its result back to the detail screen makes the next
        // change open with 2222 as EXTRA_PASSWORD.
        assertArrayEquals(bytes(2, 12, '2', '2', '2', '2'), lastWrite());
        diffuser.reply(2, 0x8C, 0);
        assertEquals(screen.getString(R.string.modify_passwo_success), notice(screen, "修改密码"));
        diffuser.pass(1000);
        assertTrue(screen.isFinishing());
        shadowOf(detail).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("2222", openPasswordChange().getStringExtra("EXTRA_PASSWORD"));
    }

    @Test
    public void aDropClosesTheTaskResetAndPasswordScreens() {
        start();
        // Opens the task and reset screens from the detail screen; their intents are taken in the
        // order they were launched.
        detail.findViewById(R.id.llAddTask).performClick();
        tile(1).performClick();
        Intent task = shadowOf(detail).getNextStartedActivity();
        Intent reset = shadowOf(detail).getNextStartedActivity();
        FragmentActivity[] screens = {
                Robolectric.buildActivity(TaskActivity.class, task).setup().get(),
                Robolectric.buildActivity(ResetActivity.class, reset).setup().get(),
                Robolectric.buildActivity(ModifyPasswordActivity.class, openPasswordChange()).setup().get()};
        // One drop reaches every open screen. Each shows the disconnect dialog, and the detail
        // screen shows a Fail notice and finishes after 2 s. Each other screen then restarts
        // MainActivity as a new, cleared task.
        diffuser.drop();
        for (FragmentActivity screen : screens) {
            assertTrue(dialog(screen, "断开连接").isAdded());
        }
        assertEquals(detail.getString(R.string.disconnect), notice(detail, "Fail"));
        diffuser.pass(2000);
        assertTrue(detail.isFinishing());
        for (FragmentActivity screen : screens) {
            Intent main = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        }
    }

    @Test
    public void theRenameDialogOpenWhileRotatingDoesNotCrashTheScreen() {
        start();
        detail.findViewById(R.id.ivModify).performClick();
        diffuser.idle();
        // Recreating the screen while the rename dialog is open leaves no "modify" dialog on the
        // new instance.
        DetailActivity rotated = diffuser.screen.recreate().get();
        diffuser.idle();
        assertNull(dialog(rotated, "modify"));
    }

    @Test
    public void aClosedScreenTakesNoMoreReplies() {
        start();
        // After destroy, a rename failure reply must not add a dialog to the finished activity.
        diffuser.screen.pause().stop().destroy();
        diffuser.reply(2, 0x8E, 1);
        assertNull(dialog(detail, "修改名字失败"));
    }

    @Test
    public void backDisconnectsAndCloses() {
        start();
        // Back both closes the GATT link and finishes the screen.
        detail.findViewById(R.id.ivBack).performClick();
        assertFalse(shadowOf(diffuser.gatt).isConnected());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void locationFixShowsTheAddress() {
        start();
        // Calls the private AMap listener by reflection with an address-only fix, so no location
        // service is needed.
        AMapLocation location = new AMapLocation("");
        location.setAddress("1 Garden Road");
        ReflectionHelpers.<AMapLocationListener>getField(detail, "mLocationListener").onLocationChanged(location);
        assertEquals("Address: 1 Garden Road", ((TextView) detail.findViewById(R.id.tvAddress)).getText().toString());
    }
}
