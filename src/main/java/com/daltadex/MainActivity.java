/*
 * Installs two bundled audio tones as files in a hidden folder on external storage and registers
 * each as a MediaStore audio row. From there it lets the user preview them and set them as the
 * default ringtone, alarm or notification sound, or as one contact's ringtone. onCreate binds the
 * views and asks for contacts and storage permissions. Each onResume creates a fresh MediaPlayer,
 * runs a one-time cleanup keyed by a stored marker, then copies any missing file and inserts its
 * row. The setting actions find a row's id by title plus a flag column and hand the resulting
 * content URI to RingtoneManager or the contacts provider, so file names, MediaStore titles and
 * lookups all derive from the shared name fields.
 */
package com.daltadex;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One activity instance is the click, completion and prepared listener for every view and for the
 * player, so onClick tells the sources apart only by view id.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * touch_lay is the overlay for the two option panels; dialog_main holds the ringtone choices
     * and dialog_alert the notification choice, and hiding touch_lay is the only step that closes
     * either one.
     */
    LinearLayout alert_lay, alarm_lay,dialog_alert,call_ring_lay,coantact_ring_lay,dialog_main;
    Button alert_button, alarm_button,play_pause_button1,play_pause_button2, call_ring_button,coantact_ring_button ,
            settings_button1,settings_button2,cross_button1,cross_button2;
    RelativeLayout touch_lay, uptown_funk_ringtone_lay, uptown_funk_alert_lay;
    SharedPreferences sPrefs;
    Dialog dialog_contact_selection_option;
    MediaPlayer player;
    /**
     * ringtone_uri and alert_uri point at the raw resources packed in the app and are used only
     * for previews, while new_selection_uri keeps the MediaStore URI last handed to
     * RingtoneManager.
     */
    Uri ringtone_uri,alert_uri,new_selection_uri;
    TextView progress, uptown_funk_ringtone_txt,uptown_funk_alert_txt;
    File directory;
    /**
     * Built once when the activity is constructed and ends with a slash, so a name and music_type
     * are appended directly, giving for example path + "James Bond Spectre" + ".mp3".
     */
    String path = Environment.getExternalStorageDirectory() + "/.Ringtone/DaltaDex/";
    boolean ringtone_exist = false, alert_exist = false, is_async_task_running = false;
    /**
     * Each name is the copied file's base name, the MediaStore TITLE written on insert, and the
     * key that the delete and lookup queries match, so changing one string changes all three
     * together.
     */
    String ringtone_name ="James Bond Spectre" ,alert_name ="James Bond Spectre Alert" ,music_type = ".mp3";
    /**
     * Records which preview the player last started: 0 for none since resume, 1 for the ringtone,
     * 2 for the alert. It decides whether a tap on a play button stops or restarts playback.
     */
    int selected_ringtone = 0;
    /**
     * The two request codes keep the runtime-permission callback and the write-settings screen
     * result apart.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 2;

    /**
     * Must run after setContentView, since findViewById returns null before the layout is
     * inflated. Every view bound here sends its clicks to onClick.
     */
    public void InitSecondView() {
        progress = (TextView) findViewById(R.id.progress);

        touch_lay = (RelativeLayout) findViewById(R.id.touch_lay);
        dialog_main = (LinearLayout) findViewById(R.id.dialog_main);
        dialog_alert = (LinearLayout) findViewById(R.id.dialog_alert);

        call_ring_button = (Button) findViewById(R.id.call_ring_button);
        coantact_ring_button = (Button) findViewById(R.id.coantact_ring_button);
        alert_button = (Button) findViewById(R.id.alert_button);
        alarm_button = (Button) findViewById(R.id.alarm_button);

        call_ring_lay = (LinearLayout) findViewById(R.id.call_ring_lay);
        coantact_ring_lay = (LinearLayout) findViewById(R.id.coantact_ring_lay);
        alert_lay = (LinearLayout) findViewById(R.id.alert_lay);
        alarm_lay = (LinearLayout) findViewById(R.id.alarm_lay);

        settings_button1 = (Button) findViewById(R.id.settings_button1);
        settings_button2 = (Button) findViewById(R.id.settings_button2);
        cross_button1 = (Button) findViewById(R.id.cross_button1);
        cross_button2 = (Button) findViewById(R.id.cross_button2);

        touch_lay.setOnClickListener(this);
        call_ring_button.setOnClickListener(this);
        coantact_ring_button.setOnClickListener(this);
        alert_button.setOnClickListener(this);
        alarm_button.setOnClickListener(this);
        // Tapping a whole row does the same as tapping its button, because onClick forwards each
        // row to its button with performClick.
        call_ring_lay.setOnClickListener(this);
        coantact_ring_lay.setOnClickListener(this);
        alert_lay.setOnClickListener(this);
        alarm_lay.setOnClickListener(this);

        settings_button1.setOnClickListener(this);
        settings_button2.setOnClickListener(this);
        cross_button1.setOnClickListener(this);
        cross_button2.setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The permission request is asynchronous, so onResume can run before the user answers. For
        // that case onRequestPermissionsResult repeats the cleanup once storage access arrives.
        checkPermission();

        // The only key read or written in these preferences is the "today" cleanup marker.
        sPrefs = getSharedPreferences("StarTrekPrefs", MODE_PRIVATE);

        uptown_funk_ringtone_lay = (RelativeLayout) findViewById(R.id.uptown_funk_ringtone_lay);
        uptown_funk_alert_lay = (RelativeLayout) findViewById(R.id.uptown_funk_alert_lay);
        uptown_funk_ringtone_lay.setOnClickListener(this);
        uptown_funk_alert_lay.setOnClickListener(this);

        uptown_funk_ringtone_txt = (TextView) findViewById(R.id.uptown_funk_ringtone_txt);
        uptown_funk_alert_txt = (TextView) findViewById(R.id.uptown_funk_alert_txt);

        play_pause_button1 = (Button) findViewById(R.id.play_pause_button1);
        play_pause_button2 = (Button) findViewById(R.id.play_pause_button2);
        play_pause_button1.setOnClickListener(this);
        play_pause_button2.setOnClickListener(this);

        // Previews play straight from the raw resources rather than from the copied files, so they
        // still work when a copy to storage failed.
        ringtone_uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.james_bond_spectre_ringtone);
        alert_uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.james_bond_spectre_alert);

        InitSecondView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause released the previous player, so the selection state and both button highlights
        // start over together with the new player.
        selected_ringtone = 0;

        play_pause_button1.setSelected(false);
        play_pause_button2.setSelected(false);
        // A new player is needed on every resume because onPause calls release, after which the
        // old instance cannot be used again.
        player = new MediaPlayer();

        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);

        long today = 20150213;

        // The stored "today" value is a one-time marker. While it differs from this constant, the
        // old tone rows and the copied files are deleted and the marker is written, so the copy
        // below installs both tones again with fresh rows. It is
        // written only when the permission check passes, so a failed check retries the cleanup on
        // the next resume. The same constant is used in onRequestPermissionsResult, and both must
        // stay equal or the cleanup runs again.
        if (sPrefs.getLong("today", 0) != today) {
            int hasStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
                sPrefs.edit().putLong("today", today).apply();
                ContentResolver musicResolver = getContentResolver();
                Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                // The title is pasted between double quotes inside the selection string, so these
                // names must contain no double quote. Only rows whose title and flag both match
                // are deleted, and the returned count is just logged.
                int row = musicResolver.delete(musicUri, "is_notification = 1 and title = \"" + alert_name + "\"", null);
                Log.v("deleted notification", "row :" + row);

                row = musicResolver.delete(musicUri, "is_ringtone = 1 and title = \"" + ringtone_name + "\"", null);
                Log.v("deleted ringtone", "row :" + row);
                // Deletes the folder itself as well as its files; the block below creates it again
                // and the copy then finds both files missing.
                DeleteRecursive(new File(path));
            }
        }

        directory = new File(path);
        if (directory.exists() == false) {

            // mkdir creates only the last folder, while mkdirs also creates missing parents; their
            // results are not checked. If the folder still doesn't exist, the FileOutputStream in
            // copyFileToSdCard throws an IOException, which is caught there.
            directory.mkdir();
            directory.mkdirs();
            Log.v("directory", "not exists");
        } else {
            Log.v("directory", "exists");
        }

        // A file that already exists is skipped, so MediaStore rows are inserted only on the
        // resume that actually writes a file, not on every resume.
        copyFileToSdCard();

        // Hides the progress view after the copy, which runs synchronously on the main thread.
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Works depth first: children go before their parent because File.delete fails on a directory
     * that still has entries. For example, a folder holding two mp3 files loses both files and
     * then the folder itself. A plain file reaches delete directly.
     */
    void DeleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
                Log.v("directory", "deleted");
            }
        }

        fileOrDirectory.delete();
    }

    public void SetRingtoneAlarmTrue() {
        // This path must equal the file copyFileToSdCard writes, path + ringtone_name +
        // music_type, for example ".../.Ringtone/DaltaDex/James Bond Spectre.mp3".
        File ringtone_file = new File(path + ringtone_name+music_type);

        ContentValues values = new ContentValues();
        // DATA ties the new row to the copied file's absolute path. SIZE comes from File.length,
        // which is 0 when the file is missing. DURATION is a fixed 29000 ms and is not measured
        // from the audio.
        values.put(MediaStore.MediaColumns.DATA, ringtone_file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, ringtone_name);
        values.put(MediaStore.MediaColumns.SIZE, ringtone_file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, "Madonna");
        values.put(MediaStore.Audio.Media.DURATION, 29000);
        // Marking the row as both ringtone and alarm is what lets set_ringtone_theme and
        // set_alarm_theme each find this one row under ringtone_name.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The returned URI is only logged; the setting actions later find the row again by
        // querying for its title and flag.
        Uri newUri = musicResolver.insert(musicUri, values);
        Log.v("insert ringtone", "uri = " + newUri);
    }

    /**
     * Mirrors SetRingtoneAlarmTrue for the alert file, but flags the row only as a notification,
     * with a fixed 5000 ms duration, so only set_alert_theme matches it.
     */
    public void SetAlertTrue() {
        File alert_file = new File(path + alert_name+music_type);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, alert_file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, alert_name);
        values.put(MediaStore.MediaColumns.SIZE, alert_file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, "Madonna");
        values.put(MediaStore.Audio.Media.DURATION, 5000);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri newUri = musicResolver.insert(musicUri, values);
        Log.v("insert notification","uri = "+newUri);
    }

    public void copyFileToSdCard() {
        // new File(path) drops the trailing slash and getAbsoluteFile keeps that folder, so adding
        // "/" plus name and extension gives the same path that SetRingtoneAlarmTrue registers.
        File file = new File(directory.getAbsoluteFile() + "/" +ringtone_name+music_type);

        // The existence check makes the copy run once per file: a later resume copies again only
        // after the cleanup or a failed copy has removed the file.
        if(!file.exists()) {
            try (InputStream in = getResources().openRawResource(R.raw.james_bond_spectre_ringtone);
                 OutputStream out = new FileOutputStream(directory.getAbsoluteFile() + "/" +ringtone_name+music_type)) {
                Log.v("copy ",ringtone_name);
                // Transfer bytes from the input file to the output file
                byte[] buffer = new byte[1024];
                int bytesRead;

                // read returns -1 at the end of the stream, which stops the loop. For a 2500-byte
                // resource the writes are 1024, 1024 and then 452 bytes.
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                // The streams are closed before the MediaStore insert so that all bytes are
                // written when SetRingtoneAlarmTrue reads the file length for SIZE.
                in.close();
                out.flush();
                out.close();

                // Runs only after the copy loop and both closes succeed. An IOException jumps past
                // it, so no row is inserted for that file, and the partial file is deleted so the
                // next resume copies it again.
                SetRingtoneAlarmTrue();

            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }

        // The alert file goes through its own try block, so a failure while copying the ringtone
        // still lets the alert be copied and registered.
        file = new File(directory.getAbsoluteFile() + "/" +alert_name+music_type);
        if(!file.exists()) {
            try (InputStream in = getResources().openRawResource(R.raw.james_bond_spectre_alert);
                 OutputStream out = new FileOutputStream(directory.getAbsoluteFile() + "/" +alert_name+music_type)) {
                Log.v("copy ",alert_name);
                // Transfer bytes from the input file to the output file
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                in.close();
                out.flush();
                out.close();

                SetAlertTrue();

            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the new MediaPlayer made in onResume; any preview still playing stops here.
        player.release();
    }

    /**
     * Opens an untitled, centered dialog and fills its list with every contact sorted by display
     * name. A tap closes the dialog and sets the bundled ringtone for the contact at that
     * position.
     */
    public void ShowDialogContactList() {

        dialog_contact_selection_option = new Dialog(MainActivity.this);
        dialog_contact_selection_option.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_contact_selection_option.setContentView(R.layout.dialog_contact_selection_option);
        dialog_contact_selection_option.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_contact_selection_option.getWindow().setGravity(Gravity.CENTER);
        dialog_contact_selection_option.show();

        ArrayList<String> contact_names_array = new ArrayList<String>();

        // Filled in the same loop as the names, so index i of the ids belongs to the name shown at
        // list position i; the click handler relies on that to turn a position into a contact id.
        final ArrayList<Long> contact_id_array = new ArrayList<Long>();

        ListView list_contact = dialog_contact_selection_option.findViewById(R.id.list_contact);
        ContentResolver contactResolver = getContentResolver();
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        Cursor contactCursor = contactResolver.query(contactUri, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);

        while (contactCursor.moveToNext()) {
            contact_id_array.add(contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)));
            contact_names_array.add(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        }
        contactCursor.close();

        final ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_text_view, contact_names_array);
        list_contact.setAdapter(contact_adapter);

        list_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog_contact_selection_option.dismiss();
                // The id is turned into a string because the update in SetContactRingtone passes
                // it as a selection argument for "_id = ?".
                SetContactRingtone("" + contact_id_array.get(position));
            }
        });
    }

    /**
     * Queries the contact by id only to log its current custom_ringtone, then writes the ringtone
     * URI into that column. If no MediaStore row matched, the URI written ends in id 0.
     */
    public void SetContactRingtone(String _id) {

        ContentResolver contactResolver = getContentResolver();
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        Cursor ringtone_cursor = contactResolver.query(contactUri, null, "_id = ?", new String[]{_id}, null);

        while (ringtone_cursor.moveToNext()) {
            Log.v("contact ringtone", "id :" + ringtone_cursor.getString(ringtone_cursor.getColumnIndex(ContactsContract.Contacts._ID)) + " title :" + ringtone_cursor.getString(ringtone_cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) + " get ringtone " + ringtone_cursor.getString(ringtone_cursor.getColumnIndex("custom_ringtone")));
        }
        ringtone_cursor.close();

        String ring_uri = set_ringtone_theme().toString();
        Log.v("default ringtone", "get ringtone id :" + _id + " ring_uri :" + ring_uri);
        ContentValues values = new ContentValues();
        values.put("custom_ringtone", ring_uri);
        getContentResolver().update(contactUri, values, "_id = ?", new String[]{_id});
        Toast.makeText(MainActivity.this, "Contact Ringtone is Updated.", Toast.LENGTH_LONG).show();
    }

    /**
     * Reads every row of external audio and keeps the id of a row whose IS_RINGTONE value is "1"
     * and whose title equals ringtone_name. When several match, the last one read wins; when none
     * match, the id stays 0. For example, rows 12 (another title) and 40 (matching) give
     * .../media/40.
     */
    public Uri set_ringtone_theme() {

        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor ringtoneCursor = musicResolver.query(musicUri, null, null, null, null);
        long _id = 0;
        while (ringtoneCursor != null && ringtoneCursor.moveToNext()) {

            int thisTitleColumn = ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            String title = ringtoneCursor.getString(thisTitleColumn);

            Log.v("founded music", "id = " + _id + " title :" + title);

            int thisRingtoneColumn = ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
            // The flag column is read as a string, and a true flag compares equal to "1".
            String isRingtone = ringtoneCursor.getString(thisRingtoneColumn);
            if (isRingtone != null && isRingtone.equals("1")) {
                if(title.equals(ringtone_name)) {
                    _id = ringtoneCursor.getLong(ringtoneCursor.getColumnIndex(BaseColumns._ID));
                    Log.v("found music", "ringtone: id = " + _id);
                }
            }
        }
        if (ringtoneCursor != null) ringtoneCursor.close();

        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id);
    }

    /**
     * Same scan as set_ringtone_theme, but it matches IS_NOTIFICATION and alert_name, which is the
     * row SetAlertTrue inserts.
     */
    public Uri set_alert_theme() {

        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor ringtoneCursor = musicResolver.query(musicUri, null, null, null, null);
        long _id = 0;
        while (ringtoneCursor != null && ringtoneCursor.moveToNext()) {

            int thisTitleColumn = ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            String title = ringtoneCursor.getString(thisTitleColumn);

            Log.v("founded alert", "id = " + _id + " title :" + title);

            int thisNotificationColumn = ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
            String isNotification = ringtoneCursor.getString(thisNotificationColumn);
            if (isNotification != null && isNotification.equals("1")) {
                if(title.equals(alert_name)) {
                    _id = ringtoneCursor.getLong(ringtoneCursor.getColumnIndex(BaseColumns._ID));
                    Log.v("found alert", "alert: id = " + _id);
                }
            }
        }
        if (ringtoneCursor != null) ringtoneCursor.close();

        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id);
    }

    /**
     * Matches ringtone_name rather than alert_name because the alarm flag is set only on the
     * ringtone row by SetRingtoneAlarmTrue.
     */
    public Uri set_alarm_theme() {

        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor ringtoneCursor = musicResolver.query(musicUri, null, null, null, null);
        long _id = 0;
        while (ringtoneCursor != null && ringtoneCursor.moveToNext()) {
            int thisAlarmColumn = ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
            int thisTitleColumn = ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);

            String isAlarm = ringtoneCursor.getString(thisAlarmColumn);
            String title = ringtoneCursor.getString(thisTitleColumn);

            Log.v("founded alarm", "id = " + _id + " title :" + title);

            if (isAlarm != null && isAlarm.equals("1")) {
                if(title.equals(ringtone_name)) {
                    _id = ringtoneCursor.getLong(ringtoneCursor.getColumnIndex(BaseColumns._ID));
                    Log.v("found alarm", "ringtone: id = " + _id);
                }
            }
        }
        if (ringtoneCursor != null) ringtoneCursor.close();

        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id);
    }

    /**
     * Exactly one of the two panels and its matching close button is visible at a time;
     * ShowAlertToneOptionDialog below shows the other pair.
     */
    public void ShowRingToneOptionDialog(){
        touch_lay.setVisibility(View.VISIBLE);
        dialog_main.setVisibility(View.VISIBLE);
        dialog_alert.setVisibility(View.INVISIBLE);

        cross_button1.setVisibility(View.VISIBLE);
        cross_button2.setVisibility(View.INVISIBLE);
    }

    public void ShowAlertToneOptionDialog(){
        touch_lay.setVisibility(View.VISIBLE);
        dialog_main.setVisibility(View.INVISIBLE);
        dialog_alert.setVisibility(View.VISIBLE);

        cross_button1.setVisibility(View.INVISIBLE);
        cross_button2.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.touch_lay:
                touch_lay.setVisibility(View.GONE);
                break;

            case R.id.call_ring_lay:
                call_ring_button.performClick();
                break;

            case R.id.call_ring_button:
                // Below Android 6.0 this check is always true; otherwise a failed check opens the
                // prompt to grant the write-settings permission instead of changing anything.
                if(checkSystemWritePermission()) {
                    new_selection_uri = set_ringtone_theme();
                    Log.v("defaultRingtoneUri", new_selection_uri.toString());
                    // Writes the system default ringtone setting, which is why the write-settings
                    // check above comes first.
                    RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_RINGTONE, new_selection_uri);
                    Toast.makeText(MainActivity.this, "Default Ringtone is Updated.", Toast.LENGTH_LONG).show();
                }
                else
                    buildAlertMessageNoSystemWritePermission();
                break;

            case R.id.coantact_ring_lay:
                coantact_ring_button.performClick();
                break;

            case R.id.coantact_ring_button:
                // The toast is shown after the dialog; the contact query inside
                // ShowDialogContactList needs contacts read access.
                ShowDialogContactList();
                Toast.makeText(MainActivity.this, "Please select a contact.", Toast.LENGTH_LONG).show();
                break;

            case R.id.alarm_lay:
                alarm_button.performClick();
                break;

            case R.id.alarm_button:
                if(checkSystemWritePermission()) {
                    new_selection_uri = set_alarm_theme();
                    Log.v("defaultAlarmUri", new_selection_uri.toString());
                    RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_ALARM, new_selection_uri);
                    Toast.makeText(MainActivity.this, "Alarm library is Updated.", Toast.LENGTH_LONG).show();
                }
                else
                    buildAlertMessageNoSystemWritePermission();
                break;

            case R.id.alert_lay:
                alert_button.performClick();
                break;

            case R.id.alert_button:
                if(checkSystemWritePermission()) {
                    new_selection_uri = set_alert_theme();
                    Log.v("defaultNotificationUri", new_selection_uri.toString());
                    RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_NOTIFICATION, new_selection_uri);
                    Toast.makeText(MainActivity.this, "Notification tone is Updated.", Toast.LENGTH_LONG).show();
                }
                else
                    buildAlertMessageNoSystemWritePermission();
                break;

            case R.id.uptown_funk_ringtone_lay:
                Log.v("ringtone_lay","clicked");
                ShowRingToneOptionDialog();
                break;

            case R.id.uptown_funk_alert_lay:
                Log.v("alert_lay","clicked");
                ShowAlertToneOptionDialog();
                break;

            case R.id.settings_button1:
                // The settings buttons act as if the matching tone row was tapped, so they open
                // the same option panel.
                uptown_funk_ringtone_lay.performClick();
                break;

            case R.id.settings_button2:
                uptown_funk_alert_lay.performClick();
                break;

            case R.id.cross_button1:
                touch_lay.setVisibility(View.GONE);
                break;

            case R.id.cross_button2:
                touch_lay.setVisibility(View.GONE);
                break;

            case R.id.play_pause_button1:

                Log.v("play", "is_async_task_running :" + is_async_task_running);
                Log.v("play", "ringtone_exist :" + ringtone_exist);

                try {
                    // A tap stops playback only when this same tone is playing; otherwise the
                    // player is reset and the chosen tone starts. For example, with the ringtone
                    // playing (selected 1), tapping the alert button resets the player, plays the
                    // alert and sets selected to 2. reset is needed because a stopped player
                    // cannot start again without a new data source and prepare.
                    if (player.isPlaying() && selected_ringtone == 1) {
                        player.stop();
                        play_pause_button1.setSelected(false);
                    } else {
                        player.reset();
                        player.setDataSource(MainActivity.this, ringtone_uri);
                        // prepare is synchronous, so playback starts right away and onPrepared has
                        // nothing left to do.
                        player.prepare();
                        player.start();
                        selected_ringtone = 1;

                        play_pause_button2.setSelected(false);
                        play_pause_button1.setSelected(true);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.play_pause_button2:

                Log.v("play", "is_async_task_running :" + is_async_task_running);
                Log.v("play", "alert_exist :" + alert_exist);

                try {
                    if (player.isPlaying()&& selected_ringtone == 2) {
                        player.stop();
                        play_pause_button2.setSelected(false);
                    } else {
                        player.reset();
                        player.setDataSource(MainActivity.this, alert_uri);
                        player.prepare();
                        player.start();
                        selected_ringtone = 2;

                        play_pause_button1.setSelected(false);
                        play_pause_button2.setSelected(true);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clears both highlights when a preview ends. selected_ringtone keeps its value, but
        // isPlaying is then false, so the next tap on either button plays from the start.
        play_pause_button1.setSelected(false);
        play_pause_button2.setSelected(false);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }



    /**
     * Collects whichever of contacts and storage access is missing and asks for all of them in one
     * request. If the system advises a rationale for either one, an OK/Cancel dialog comes first
     * and the request is made only when OK is pressed.
     */
    public void checkPermission() {
        int hasContactsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
        int hasStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> listPermissionNeeded = new ArrayList<String>();

        if (hasContactsPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(android.Manifest.permission.READ_CONTACTS);
        }
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionNeeded.isEmpty()) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                showMessageOKCancel("You need to allow access to your Storage and Contacts",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, so which tells them apart: OK
                                // makes the request, and Cancel only shows where the permissions
                                // can be changed.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(MainActivity.this, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), REQUEST_CODE_ASK_PERMISSIONS);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Toast.makeText(getApplicationContext(), "You can enable permissions by going to Settings > Applications > Star Trek> Permissions", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(MainActivity.this, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both permissions start as granted and are then overwritten by the results, so one that
        // was already held and left out of the request still counts as granted. For example, if
        // only storage was asked for and granted, contacts defaults to granted and the cleanup
        // runs.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // An empty result array, which comes back when the request is interrupted, leaves
                // the marker and files alone.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        long today = 20150213;

                        // This branch only deletes the old rows and files; copying the tones back
                        // and inserting new rows is done by copyFileToSdCard from onResume.
                        if (sPrefs.getLong("today", 0) != today) {
                            sPrefs.edit().putLong("today", today).apply();
                            ContentResolver musicResolver = getContentResolver();
                            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                            int row = musicResolver.delete(musicUri, "is_notification = 1 and title = \"" + alert_name + "\"", null);
                            Log.v("deleted notification", "row :" + row);

                            row = musicResolver.delete(musicUri, "is_ringtone = 1 and title = \"" + ringtone_name + "\"", null);
                            Log.v("deleted ringtone", "row :" + row);
                            DeleteRecursive(new File(path));
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * OK and Cancel get the same listener, so the caller's listener must check which button was
     * pressed.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    // For 6.0 above system Settings Modifying need manual permission
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkSystemWritePermission() {
        // Starts as true because the runtime check applies only from Android 6.0 on; the result
        // also decides whether onClick shows buildAlertMessageNoSystemWritePermission.
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            Log.e("Permission", "Can Write Settings: " + retVal);
            if(!retVal){
                Toast.makeText(this, "System Settings Write not allowed", Toast.LENGTH_LONG).show();
            }
        }
        return retVal;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back. Yes opens the
     * write-settings screen for this package, and No shows a toast and cancels.
     */
    private void buildAlertMessageNoSystemWritePermission() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!!!");
        builder.setMessage("Your System Settings Write Permission is disable. You need to enable System Settings Write Permission to change tones. do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Open the system write settings screen for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // The request code lets onActivityResult recognise the return from that
                        // screen.
                        startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getApplicationContext(), "You need to enable System Settings Write Permission to change tones", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs whether access was granted; the user must tap the tone button again to apply
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && Settings.System.canWrite(this)) {
                Log.d("TAG", "CODE_WRITE_SETTINGS_PERMISSION success");
            }
        }

    }
}
