/*
 * Drives MainActivity inside Robolectric against SQLite-backed providers for the "media" and
 * contacts authorities and checks its behaviour from the outside. The checks cover the launch
 * screen, the permission requests, installing the two tones, the one-time cleanup of old media
 * rows, preview playback, the settings panels, and setting the default and contact tones. phone()
 * runs before every test and must register the providers before launch() builds the activity,
 * because the activity reads and writes the media table while it starts up. The helpers titles(),
 * row() and rowUri() read that table back, and marker() reads the preference the cleanup leaves
 * behind.
 */
package com.daltadex;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltadex.stubs.ContactsProvider;
import com.daltadex.stubs.MediaLibraryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both titles must match the row titles and the file names (title plus ".mp3") that the
     * activity writes; RINGTONE also names the ringtone row.
     */
    private static final String RINGTONE = "James Bond Spectre";
    private static final String ALERT = "James Bond Spectre Alert";
    /**
     * This is the external audio URI that MediaLibraryProvider answers, so every media read and
     * write in these tests goes to its "audio" table.
     */
    private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private Application app;
    private ContentResolver resolver;

    @Before
    public void phone() {
        // Each registration creates a new provider whose onCreate opens a new in-memory database,
        // so each test starts with empty media and contacts tables.
        Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Builds the activity from the launcher intent, as the home screen would. setup() runs the
     * lifecycle through resume, so anything onResume does, such as installing tones or running the
     * cleanup, has already happened when this returns.
     */
    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Grants only count for activities built afterwards, because the permission checks run during
     * setup(); tests call this before launch().
     */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Reads "today" from "StarTrekPrefs" and returns 0 while the cleanup has not stored its value.
     */
    private long marker() {
        return app.getSharedPreferences("StarTrekPrefs", 0).getLong("today", 0);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Sorting by _id gives insertion order: three old rows followed by the two installed tones
        // come back in exactly that order.
        Cursor cursor = resolver.query(MEDIA, null, null, null, "_id");
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        return titles;
    }

    /**
     * Fails with the title as the message when no row matches. Otherwise the cursor is left on the
     * first match, and with a null projection column 0 is _id, the first column of the audio
     * table.
     */
    private Cursor row(String title) {
        Cursor cursor = resolver.query(MEDIA, null, "title = ?", new String[]{title}, null);
        assertTrue(title, cursor.moveToFirst());
        return cursor;
    }

    private Uri rowUri(String title) {
        // Gives MEDIA with the row's _id appended, which is the form the tests expect in the
        // system settings and in a contact's custom_ringtone.
        return ContentUris.withAppendedId(MEDIA, row(title).getLong(0));
    }

    /**
     * These rows have only a title and one flag, and no _data or size, so they differ from the
     * rows the activity installs. SQLite stores the true flag as 1.
     */
    private void insertOldRow(String title, String flag) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put(flag, true);
        resolver.insert(MEDIA, values);
    }

    private AlertDialog latestAlertDialog() {
        // Casts to the support AlertDialog, because the activity's dialogs are expected to be of
        // that type; ShadowDialog returns the most recently shown dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // AlertDialog button clicks are delivered through a message on the main looper, so without
        // idling the dismissal, the toast and the started intent would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTheMainScreen() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = launch().get();

        assertEquals("DaltaDex", activity.getSupportActionBar().getTitle().toString());
        assertEquals(RINGTONE, activity.uptown_funk_ringtone_txt.getText().toString());
        assertEquals(ALERT, activity.uptown_funk_alert_txt.getText().toString());
        assertEquals(activity.uptown_funk_ringtone_lay, activity.play_pause_button1.getParent());
        assertEquals(activity.uptown_funk_ringtone_lay, activity.settings_button1.getParent());
        assertEquals(activity.uptown_funk_alert_lay, activity.play_pause_button2.getParent());
        assertEquals(activity.uptown_funk_alert_lay, activity.settings_button2.getParent());
        assertEquals(View.GONE, activity.touch_lay.getVisibility());
        assertEquals(View.INVISIBLE, activity.progress.getVisibility());
    }

    @Test
    public void startAsksOnlyForMissingPermissions() {
        MainActivity activity = launch().get();
        // On a fresh launch with nothing granted both permissions are requested, contacts first;
        // each relaunch then asks only for what is still missing.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.READ_CONTACTS);
        activity = launch().get();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void rationaleAsksFirstAndCancelOnlyShowsTheSettingsHint() {
        // A rationale for contacts makes the activity explain itself in a dialog instead of
        // requesting at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);

        MainActivity activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Cancelling the rationale sends no request and only shows a toast pointing to Settings.
        click(latestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can enable permissions by going to Settings"));

        activity = launch().get();
        click(latestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting the rationale requests both permissions.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void permissionResultRunsTheCleanupOrSaysDenied() {
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        insertOldRow("Other", "is_ringtone");
        MainActivity activity = launch().get();

        // Request code 1 with one result not equal to PERMISSION_GRANTED (0) gives a "Permission
        // Denied" toast, and the cleanup does not run.
        activity.onRequestPermissionsResult(1, asked, new int[]{0, -1});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(0, marker());

        // With every result granted, the cleanup stores its marker and deletes the rows bearing
        // the app's two titles, including the ones installed at launch. "Other" survives, and no
        // resume follows to reinstall the tones.
        activity.onRequestPermissionsResult(1, asked, new int[]{0, 0});
        assertEquals(20150213, marker());
        assertEquals(Arrays.asList("Other"), titles());
    }

    @Test
    public void resumeInstallsBothTonesOnce() throws Exception {
        ActivityController<MainActivity> controller = launch();
        String folder = controller.get().path;
        // The activity keeps its target folder in the public path field, under the hidden
        // ".Ringtone/DaltaDex" directory.
        assertTrue(folder.endsWith("/.Ringtone/DaltaDex/"));

        int[] raw = {R.raw.james_bond_spectre_ringtone, R.raw.james_bond_spectre_alert};
        String[] names = {RINGTONE, ALERT};
        for (int i = 0; i < 2; i++) {
            File file = new File(folder + names[i] + ".mp3");
            InputStream in = app.getResources().openRawResource(raw[i]);
            // The length comes from available() on the raw resource, and the next assertion checks
            // that a single read filled all of it before comparing bytes.
            byte[] expected = new byte[in.available()];
            assertEquals(expected.length, in.read(expected));
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

            Cursor row = row(names[i]);
            assertEquals(file.getAbsolutePath(), row.getString(row.getColumnIndex("_data")));
            assertEquals(file.length(), row.getLong(row.getColumnIndex("_size")));
            assertEquals("audio/mp3", row.getString(row.getColumnIndex("mime_type")));
            // The expected durations are 29000 ms for the ringtone and 5000 ms for the alert. The
            // flags come back as the strings "1" and "0" because SQLite stores them as integers:
            // the ringtone is flagged as ringtone and alarm, and the alert as notification only.
            assertEquals(i == 0 ? 29000 : 5000, row.getInt(row.getColumnIndex("duration")));
            assertEquals(i == 0 ? "1" : "0", row.getString(row.getColumnIndex("is_ringtone")));
            assertEquals(i == 0 ? "1" : "0", row.getString(row.getColumnIndex("is_alarm")));
            assertEquals(i == 0 ? "0" : "1", row.getString(row.getColumnIndex("is_notification")));
        }

        // A second resume must not insert the tones again, so the table still holds exactly the
        // two installed rows.
        controller.pause().resume();
        assertEquals(Arrays.asList(RINGTONE, ALERT), titles());
    }

    @Test
    public void cleanupDeletesOldRowsOnceWithStoragePermission() throws Exception {
        insertOldRow(ALERT, "is_notification");
        insertOldRow(RINGTONE, "is_ringtone");
        insertOldRow("Other", "is_ringtone");
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), ".Ringtone/DaltaDex");
        // The existing file at the ringtone path shows that a leftover file does not prevent the
        // install from writing a fresh row.
        assertTrue(folder.mkdirs() && new File(folder, RINGTONE + ".mp3").createNewFile());

        ActivityController<MainActivity> controller = launch();
        assertEquals(20150213, marker());
        // The old rows with the app's titles are gone and new ones follow "Other", which shows
        // that the cleanup ran before the install during launch.
        assertEquals(Arrays.asList("Other", RINGTONE, ALERT), titles());
        long ringtoneId = row(RINGTONE).getLong(0);

        insertOldRow(ALERT, "is_notification");
        // This duplicate alert row and a later grant result check that the cleanup, already marked
        // done, does not run again. The unchanged ringtone _id shows that resume did not reinstall
        // the tone either.
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        controller.pause().resume();
        assertEquals(Arrays.asList("Other", RINGTONE, ALERT, ALERT), titles());
        assertEquals(ringtoneId, row(RINGTONE).getLong(0));
    }

    @Test
    public void cleanupWaitsForStoragePermission() {
        insertOldRow(RINGTONE, "is_ringtone");
        grant(Manifest.permission.READ_CONTACTS);

        launch();
        // With only contacts granted the cleanup waits: the marker stays 0, and the old ringtone
        // row sits beside the installed one, so the title appears twice.
        assertEquals(0, marker());
        assertEquals(Arrays.asList(RINGTONE, RINGTONE, ALERT), titles());
    }

    @Test
    public void playButtonsPreviewSwitchStopAndClearOnCompletion() {
        MainActivity activity = launch().get();
        // MediaInfo durations of 2000 ms and 600 ms are registered under the exact URIs the
        // activity plays, with no preparation delay.
        DataSource ringtone = DataSource.toDataSource(activity, activity.ringtone_uri);
        DataSource alert = DataSource.toDataSource(activity, activity.alert_uri);
        ShadowMediaPlayer.addMediaInfo(ringtone, new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(alert, new ShadowMediaPlayer.MediaInfo(600, 0));

        activity.play_pause_button1.performClick();
        assertTrue(activity.player.isPlaying());
        assertEquals(ringtone, shadowOf(activity.player).getDataSource());
        assertTrue(activity.play_pause_button1.isSelected());

        // Starting the other tone reuses the one player, switches its source and moves the
        // selection to button 2.
        activity.play_pause_button2.performClick();
        assertEquals(alert, shadowOf(activity.player).getDataSource());
        assertFalse(activity.play_pause_button1.isSelected());
        assertTrue(activity.play_pause_button2.isSelected());

        // Pressing the playing tone's button again stops playback and clears its selection.
        activity.play_pause_button2.performClick();
        assertFalse(activity.player.isPlaying());
        assertFalse(activity.play_pause_button2.isSelected());

        activity.play_pause_button1.performClick();
        // 2100 ms is past the 2000 ms ringtone, so the completion callback fires and leaves both
        // buttons unselected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(activity.play_pause_button1.isSelected());
        assertFalse(activity.play_pause_button2.isSelected());
    }

    @Test
    public void rowsAndSettingsButtonsOpenTheirPanelsAndCrossesClose() {
        MainActivity activity = launch().get();

        // Tapping a row opens the shared overlay with that tone's panel visible and the other
        // panel hidden. cross_button1 lives inside dialog_main and hides the overlay.
        activity.uptown_funk_ringtone_lay.performClick();
        assertEquals(View.VISIBLE, activity.touch_lay.getVisibility());
        assertEquals(View.VISIBLE, activity.dialog_main.getVisibility());
        assertEquals(View.INVISIBLE, activity.dialog_alert.getVisibility());
        assertEquals(View.VISIBLE, activity.cross_button1.getVisibility());
        assertEquals(activity.dialog_main, activity.cross_button1.getParent());
        activity.cross_button1.performClick();
        assertEquals(View.GONE, activity.touch_lay.getVisibility());

        activity.settings_button2.performClick();
        assertEquals(View.VISIBLE, activity.dialog_alert.getVisibility());
        assertEquals(View.INVISIBLE, activity.dialog_main.getVisibility());
        assertEquals(View.INVISIBLE, activity.cross_button1.getVisibility());
        // Tapping the overlay itself also closes the panels.
        activity.touch_lay.performClick();
        assertEquals(View.GONE, activity.touch_lay.getVisibility());

        activity.settings_button1.performClick();
        assertEquals(View.VISIBLE, activity.dialog_main.getVisibility());
        // With the ringtone panel open, tapping the alert row switches to the alert panel, so its
        // cross closes everything.
        activity.uptown_funk_alert_lay.performClick();
        activity.cross_button2.performClick();
        assertEquals(View.GONE, activity.touch_lay.getVisibility());

        // The rows inside the panels behave like their buttons and show the same toasts; the
        // contact row asks the user to pick a contact.
        activity.call_ring_lay.performClick();
        assertEquals("Default Ringtone is Updated.", ShadowToast.getTextOfLatestToast());
        activity.alarm_lay.performClick();
        assertEquals("Alarm library is Updated.", ShadowToast.getTextOfLatestToast());
        activity.alert_lay.performClick();
        assertEquals("Notification tone is Updated.", ShadowToast.getTextOfLatestToast());
        activity.coantact_ring_lay.performClick();
        assertEquals("Please select a contact.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callRingButtonSetsTheDefaultRingtone() {
        MainActivity activity = launch().get();
        activity.call_ring_button.performClick();
        // The new default must be the installed ringtone row's URI, not a file path.
        assertEquals(rowUri(RINGTONE), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Default Ringtone is Updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmButtonSetsTheDefaultAlarm() {
        MainActivity activity = launch().get();
        activity.alarm_button.performClick();
        assertEquals(rowUri(RINGTONE), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Alarm library is Updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertButtonSetsTheDefaultNotificationSound() {
        MainActivity activity = launch().get();
        activity.alert_button.performClick();
        assertEquals(rowUri(ALERT), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Notification tone is Updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheWarningOffersTheSettingsScreen() {
        // Denying the write-settings app operation for this app makes every tone change go to the
        // warning path.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch().get();

        activity.call_ring_button.performClick();
        assertEquals("System Settings Write not allowed", ShadowToast.getTextOfLatestToast());
        // No setting is written while the write is refused.
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
        // The positive button opens the system screen for managing write settings for this
        // package.
        click(latestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.daltadex"), intent.getData());

        activity.alert_button.performClick();
        AlertDialog warning = latestAlertDialog();
        // Each refused attempt shows the warning again; its title is read through the appcompat
        // alertTitle view.
        assertEquals("Warning!!!", ((TextView) warning.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        click(warning, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(warning.isShowing());
        // Declining closes the dialog and explains why the tone could not be changed.
        assertEquals("You need to enable System Settings Write Permission to change tones", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void contactListSetsTheChosenContactsRingtone() {
        // The contacts are inserted out of order, so the assertions below show that the dialog
        // lists them sorted by name.
        for (String name : new String[]{"Zoe", "Adam", "Mia"}) {
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
            resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact);
        }
        MainActivity activity = launch().get();

        activity.coantact_ring_button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_contact);
        assertEquals(3, list.getCount());
        assertEquals("Adam", list.getItemAtPosition(0));
        assertEquals("Mia", list.getItemAtPosition(1));
        assertEquals("Zoe", list.getItemAtPosition(2));
        // Position 1 is "Mia"; clicking it should close the dialog and set only her ringtone.
        list.performItemClick(null, 1, 1);

        assertFalse(dialog.isShowing());
        assertEquals("Contact Ringtone is Updated.", ShadowToast.getTextOfLatestToast());
        // Sorted by display_name the rows read Adam, Mia, Zoe, so only the middle entry may carry
        // the ringtone URI.
        Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name");
        List<String> ringtones = new ArrayList<String>();
        while (contacts.moveToNext()) {
            ringtones.add(contacts.getString(contacts.getColumnIndex("custom_ringtone")));
        }
        assertEquals(Arrays.asList(null, rowUri(RINGTONE).toString(), null), ringtones);
    }
}
