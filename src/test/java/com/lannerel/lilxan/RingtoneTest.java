/*
 * Tests the row context menu's ringtone, notification and alarm items, which make the screen start
 * a service that copies the track into MediaStore and sets it as the default sound. Results come
 * back as RINGTONE_SET or ERROR local broadcasts, which are collected in order. Each test starts
 * with storage permission granted and the write-settings app operation allowed. Tests switch these
 * off to reach the permission dialogs, or change telephony and storage state to reach the
 * refusals. An action is picked by menu group, which selects what to do, and position, which
 * selects the row.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound, as Audio498454 starts
 * SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private ActivityController<Audio498454> controller;
    private List<Intent> answers;

    @Before
    public void setUp() {
        host = new Host();
        // Both replies go into one list, so an index counts service replies in the order they
        // came.
        answers = Screen.listen(host.app, "com.lannerel.lilxan.SetRingtoneService.RINGTONE_SET",
                "com.lannerel.lilxan.SetRingtoneService.ERROR");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(true);
    }

    private void writeSettings(boolean allowed) {
        // Sets the write-settings app operation for this app's uid to allowed or errored, the two
        // states the screen checks before it starts the service.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void open(int rows) {
        controller = Screen.open(host, rows);
    }

    private void action(int group, int position) {
        Screen.action(host, controller, group, position);
    }

    /**
     * The answer told RINGTONE_SET, the sound is the default of its type, and MediaStore holds
     * the whole track in the public folder of that type.
     */
    private void assertSet(int answer, int type, String folder, String name) {
        // answer is the index of the awaited reply, so it waits until more than that many replies
        // have come.
        host.until(() -> answers.size() > answer);
        assertEquals("com.lannerel.lilxan.SetRingtoneService.RINGTONE_SET", answers.get(answer).getAction());
        Uri sound = answers.get(answer).getParcelableExtra("com.lannerel.lilxan.SetRingtoneService.URI");
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        try (Cursor row = host.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(4044, new File(row.getString(0)).length());
            assertEquals(folder, row.getString(1));
            assertEquals(name, row.getString(2));
        }
    }

    @Test
    public void eachItemOnAnAssetRowSetsThatSound() {
        open(4);
        action(1, 0);
        assertSet(0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning.wav");
        action(2, 1);
        assertSet(1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening.wav");
        action(3, 0);
        assertSet(2, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning.wav");
    }

    @Test
    public void theRemoteFileIsDownloadedElseTakenFromTheCache() throws Exception {
        // The sample server uses port 8765, which the remote rows name. With it running the
        // playlist shows six rows, against four without it.
        try (MediaServer server = MediaServer.sample()) {
            open(6);
            // Row 2's file is first fetched from the server for the alarm. Group 12 then makes the
            // cache service store it, and the wait ends once that service reports it downloaded.
            action(3, 2);
            assertSet(0, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song.wav");
            action(12, 2);
            host.until(() -> host.service(AudioCacheService.class).isDownloaded("http://localhost:8765/song.wav"));
        }
        // The server is closed by now, so this notification can succeed only by taking the file
        // from the cache.
        action(2, 2);
        assertSet(1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "song.wav");
    }

    @Test
    public void streamsPhonesWithoutTelephonyAndMissingStorageAreRefused() {
        open(4);
        // Row 3 is a live stream, which is refused with a toast before any service starts.
        action(1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

        // With no phone, the menu built for row 0 leaves out the ringtone group 1 but keeps
        // notification group 2. Picking group 1 anyway gives a toast instead of a service call.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        controller.get().onCreateItemContextMenu(menu, 0);
        assertEquals(-1, menu.findGroupIndex(1));
        assertTrue(menu.findGroupIndex(2) >= 0);
        action(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // Without mounted external storage, the notification request stops at a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        action(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // After a second of simulated time, none of the three refusals has produced a broadcast.
        host.advance(1000);
        assertEquals(0, answers.size());
    }

    @Test
    public void writeSettingsAndStoragePermissionsAreAskedFor() {
        writeSettings(false);
        open(4);
        action(1, 0);
        // With write settings not allowed, a dialog asks first. Its positive button opens the
        // system write-settings screen for a result.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(true);
        // Request code 50 resumes the waiting ringtone request now that the operation is allowed,
        // so the first reply is RINGTONE_SET.
        controller.get().onActivityResult(50, 0, null);
        assertSet(0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning.wav");

        writeSettings(false);
        action(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.deliver();
        writeSettings(true);
        controller.get().onActivityResult(50, 0, null);

        // With storage denied, the alarm request asks for the permission with request code 3. A
        // denied answer ends it without a service call.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        action(3, 0);
        assertEquals(3, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        controller.get().onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.advance(1000);
        // Only the first ringtone produced a reply, since the declined notification and the denied
        // alarm produced none.
        assertEquals(1, answers.size());
    }

    @Test
    public void aCopyThatFailsBroadcastsAnError() {
        open(4);
        // No server runs here, so fetching row 2's remote file fails and the service replies with
        // ERROR, whose message tells why.
        action(2, 2);
        host.until(() -> answers.size() == 1);
        assertEquals("com.lannerel.lilxan.SetRingtoneService.ERROR", answers.get(0).getAction());
        assertTrue(answers.get(0).getStringExtra("com.lannerel.lilxan.SetRingtoneService.ERROR_MESSAGE").contains("refused"));
    }
}
