/*
 * Drives the device features a script can use (contacts, e-mail, documents, photo picking, alarms,
 * network type, audio playback and location), with Robolectric shadows playing the system services
 * and other apps. Each test starts a Lua script through ScriptApp.start and then plays the other
 * side. It reads the intent the script launched and feeds back a result, a broadcast or a
 * simulated event. Finally it reads script globals or evaluates Lua to see which callbacks fired.
 * Callbacks are posted or run on background threads, so tests idle the looper or poll with await
 * before reading. Contacts is a minimal content provider, registered under the contacts authority
 * for the contact test.
 */
package com.jallador.m2active.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.jallador.m2active.ScriptApp;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The device services as scripts use them, with Robolectric playing the device and the other apps:
 * contacts, e-mail, documents, photo pick, alarms, network type, audio and location.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Robolectric's application, whose files folder, system services and broadcasts the tests use.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs main-looper work until the condition holds; background threads get up to 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms real sleep give background threads their 10 s, and each round idles
        // the script's queued work so posted callbacks run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ScriptApp.idle();
        }
        // The condition is checked again after the loop, so one met in the last round passes;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A file in the app's files folder (the scripts' "internal/"). */
    private static File internal(String name, byte[] content) throws IOException {
        // getFilesDir is the folder that scripts reach as "internal/", so internal/report.txt in a
        // script names this file.
        File file = new File(app().getFilesDir(), name);
        // Files.write replaces any earlier content of the file.
        Files.write(file.toPath(), content);
        return file;
    }

    /** The contacts provider of the device: one contact, and a record of what was inserted. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so shared by every provider instance and every test; the contact test clears it
         * first, and entries stay in insert order.
         */
        static final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            // There is nothing to set up; true reports a successful start.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries are answered by URI path alone; projection, selection, arguments and order
            // are ignored.
            String path = uri.getPath();
            MatrixCursor cursor;
            // Any path under /contacts, /contacts/7 included, gives the same single contact with
            // id 7 and a set phone number flag.
            if (path.startsWith("/contacts")) {
                cursor = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
                cursor.addRow(new Object[] { "7", "Ann Lee", "1" });
            } else if (path.equals("/data/phones")) {
                cursor = new MatrixCursor(new String[] { "data1", "data2", "data3" });
                cursor.addRow(new Object[] { "555-0100", 2, null });
            } else if (path.equals("/data/emails")) {
                cursor = new MatrixCursor(new String[] { "data1", "data2", "data3" });
                cursor.addRow(new Object[] { "ann@work.example", 2, null });
            } else {
                // Any other path gets a single row with "Ann" in data2 and "Lee" in data3, which
                // the test reads back as the picked contact's first and last name.
                cursor = new MatrixCursor(new String[] { "data2", "data5", "data3" });
                cursor.addRow(new Object[] { "Ann", null, "Lee" });
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The returned URI ends with the running insert count, so the first insert gets /1 and
            // the third /3.
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContactReachesTheScriptAndContactsAreSavedAndListed() throws Exception {
        // Registers Contacts under the com.android.contacts authority, so the script's contact
        // queries and inserts reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // The list is static, so it is cleared to make the insert count start at zero.
        Contacts.inserted.clear();
        Activity activity = ScriptApp.start("ContactManager.delegate = {\n"
                + "  contactPicked = function(self, c) picked = c end,\n"
                + "  contactEntriesRetrieved = function(self, list) listed = list[1].displayName .. ' of ' .. #list end,\n"
                + "  contactAdded = function(self) added = true end }\n"
                + "ContactManager.pickContact()\n");
        // pickContact starts a pick activity for result, which the test answers the way the
        // contacts app would.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result URI names contact 7, the id the provider's /contacts rows carry.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        // Delivery of the picked contact is posted, and idle runs it before picked is read.
        ScriptApp.idle();
        // The names come from the contact and name rows; the phone and e-mail come from the single
        // /data/phones and /data/emails rows, looked up by type.
        assertEquals("Ann Lee Ann Lee 555-0100 ann@work.example", ScriptApp.eval("return picked.displayName"
                + " .. ' ' .. picked.firstName .. ' ' .. picked.lastName"
                + " .. ' ' .. picked:getPhoneNumbers(Contact.TYPE_MOBILE)[1]"
                + " .. ' ' .. picked:getEmailAddresses(Contact.TYPE_WORK)[1]"));

        ScriptApp.eval("local draft = Contact.new()\n"
                + "draft.displayName = 'Bo Ek'\n"
                + "draft:setPhoneNumbers(Contact.TYPE_HOME, { '555-0199' })\n"
                + "ContactManager.addContact(draft)");
        // addContact reports back asynchronously, so the test waits for contactAdded.
        await(() -> ScriptApp.global("added") != null);
        // A contact with a name and one phone number makes three inserts: entry 1 holds the name,
        // and entry 2 the phone, with TYPE_HOME arriving as 1 in data2.
        assertEquals(3, Contacts.inserted.size());
        assertEquals("Bo Ek", Contacts.inserted.get(1).getAsString("data1"));
        assertEquals("555-0199", Contacts.inserted.get(2).getAsString("data1"));
        assertEquals(Integer.valueOf(1), Contacts.inserted.get(2).getAsInteger("data2"));

        ScriptApp.eval("ContactManager.getContactEntries()");
        await(() -> ScriptApp.global("listed") != null);
        // The /contacts query returns one row, so the list holds just Ann Lee.
        assertEquals("Ann Lee of 1", ScriptApp.global("listed"));
    }

    @Test
    public void emailWithAttachmentStartsASendIntent() throws Exception {
        // The file is written before the script opens internal/report.txt.
        File report = internal("report.txt", "figures".getBytes());
        Activity activity = ScriptApp.start("local mail = Email.new()\n"
                + "mail.to = 'ann@example.com, bo@example.com'\n"
                + "mail.subject = 'Report'\n"
                + "mail.body = 'See attached.'\n"
                + "mail.htmlBody = ''\n"
                + "mail:addAttachment(FileManager.openFile('internal/report.txt'))\n"
                + "opened = EmailClient.open(mail, { emailClientDismissed = function(self, r) result = r end })\n");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is what is started for result; it carries the real send intent as its
        // EXTRA_INTENT.
        assertEquals(8, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // With an attachment list, the send uses the multiple form, whose EXTRA_STREAM is a list
        // of URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachment goes out as a file URI of the file in the files folder.
        assertEquals(Uri.fromFile(report), files.get(0));

        // Returning from the chooser passes its result code to emailClientDismissed; no data
        // intent is needed.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // Lua numbers reach Java as Double, hence 0.0; the callback has run within receiveResult,
        // with no idling.
        assertEquals(0.0, ScriptApp.global("result"));
    }

    @Test
    public void documentOpensAViewIntentForTheFile() throws Exception {
        // Five bytes are enough, since only the length of the copy is checked later.
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
        internal("photo.jpg", jpeg);
        internal("manual.pdf", "%PDF".getBytes());
        // A Media wrapper and a plain file go through the same call, and the script counts the
        // successes.
        ScriptApp.start("DocumentHandler.listener = { openDocumentSuccess = function(self, d) opened = (opened or 0) + 1 end }\n"
                + "DocumentHandler.openDocument(Media.newWithFile(FileManager.openFile('internal/photo.jpg')))\n"
                + "DocumentHandler.openDocument(FileManager.openFile('internal/manual.pdf'))\n");
        // The last activity started comes first.
        Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(app().getFilesDir(), "manual.pdf")), pdf.getData());
        assertEquals("application/pdf", pdf.getType());
        Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The Media is opened through a copy at this fixed name, while the PDF is opened at its
        // own path.
        File copy = new File(app().getFilesDir(), "m2active-tmp.jpg");
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals(Uri.fromFile(copy), image.getData());
        assertEquals("image/jpeg", image.getType());
        // The copy has the same five bytes as its source.
        assertEquals(jpeg.length, Files.readAllBytes(copy.toPath()).length);
        // Both opens reported success.
        assertEquals(2.0, ScriptApp.global("opened"));
    }

    @Test
    public void pickedPhotoReachesTheScriptAsMedia() throws Exception {
        File photo = new File(app().getFilesDir(), "gallery.jpg");
        // ImageIO writes a real 40 by 30 pixel JPEG, so the photo can be read as an image when it
        // is picked.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Activity activity = ScriptApp.start("MediaPicker.pickPhoto(MediaPicker.PHOTOSIZE_VGA, 0.8, {\n"
                + "  photoPicked = function(self, media) picked = media end })\n");
        // pickPhoto starts a picker for any image type; the test returns the photo's file URI as a
        // gallery app would.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked photo reaches the script asynchronously, so the test waits for photoPicked.
        await(() -> ScriptApp.global("picked") != null);
        // The media type and a positive size show that a Media object was built from the file.
        assertEquals(Boolean.TRUE, ScriptApp.eval("return picked.type == Media.MEDIATYPE_PHOTO and picked.size > 0"));
    }

    @Test
    public void alarmCallsTheScriptAndPostsANotification() throws Exception {
        // os.time(os.date('*t', 2000000000)) turns the seconds into a local date table and back,
        // giving 2000000000 again, so both alarms are set in Unix seconds.
        M2ActiveClient activity = ScriptApp.start("AlarmManager.alarm = function(id) fired = id end\n"
                + "AlarmManager.setAlarm('wake', os.time(os.date('*t', 2000000000)), 'Time to go')\n"
                + "AlarmManager.setAlarm('later', 2000000100, 'Later')\n");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // getNextScheduledAlarm returns the earliest alarm and takes it off the shadow's list,
        // leaving only 'later' scheduled.
        ShadowAlarmManager.ScheduledAlarm wake = alarms.getNextScheduledAlarm();
        // AlarmManager times are in milliseconds: 2000000000 s times 1000 is 2000000000000.
        assertEquals(2000000000000L, wake.triggerAtTime);
        assertEquals("2033-05-18 03:33:20", ScriptApp.eval("return os.date('!%Y-%m-%d %H:%M:%S', 2000000000)"));

        // Fired while the app is in front: the script's alarm callback gets the identifier.
        Intent fired = shadowOf(wake.operation).getSavedIntent();
        // Calling the receiver with the alarm's saved intent plays the alarm firing while the
        // activity is in front.
        new AlarmBroadcastReceiver().onReceive(app(), fired);
        ScriptApp.idle();
        assertEquals("wake", ScriptApp.global("fired"));

        // Fired in the background: a notification, whose intent brings the alarm to the script.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        // fired is reset, so the next check sees only the background delivery.
        ScriptApp.eval("fired = nil");
        // The same intent, now with the activity paused, makes the receiver post a notification
        // with the alarm's text.
        new AlarmBroadcastReceiver().onReceive(app(), fired);
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Time to go", shadowOf(notification).getContentText());
        // Handing the notification's intent to onNewIntent plays the user's tap; the alarm reaches
        // the script after the resume.
        activity.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        instrumentation.callActivityOnResume(activity);
        ScriptApp.idle();
        assertEquals("wake", ScriptApp.global("fired"));

        // A later pause and resume does not bring the alarm again.
        ScriptApp.eval("fired = nil; AlarmManager.cancelAlarm('later')");
        // A pause and resume with no new intent must not deliver the alarm a second time.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        ScriptApp.idle();
        assertEquals(null, ScriptApp.global("fired"));
        // None are left: 'wake' was taken off the list by getNextScheduledAlarm, and the script
        // cancelled 'later'.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void connectivityChangeReachesTheScript() throws Exception {
        // Port 0 takes any free port; the server answers every request with 200 and no body, and
        // its URL is the one the script registers.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ScriptApp.start("types = {}\n"
                    + "NetworkInfo.registerConnectionTypeChanges('http://127.0.0.1:" + server.getAddress().getPort() + "/', {\n"
                    + "  connectionTypeChanged = function(self, url, t) types[#types + 1] = t end })\n");
            // The first broadcast reports no connectivity.
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            ScriptApp.idle();
            // Then Wi-Fi is made the active, connected network and announced with a second
            // broadcast.
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                            true, NetworkInfo.State.CONNECTED));
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The entries arrive asynchronously, so the test waits for a third entry equal to 3
            // before reading the whole table.
            await(() -> Double.valueOf(3).equals(ScriptApp.eval("return types[3]")));
            assertEquals("0 1 3", ScriptApp.eval("return table.concat(types, ' ')"));
        } finally {
            // Stopped in finally, so a failed assert does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void audioPlaybackReportsPlayingThenStopped() throws InterruptedException {
        // Registers this source with the shadow media player so it can be played: it lasts 1000 ms
        // and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/clip.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ScriptApp.start("states = {}\n"
                + "AudioPlayer.listener = { audioPlayerStateChanged = function(self, s, reason)\n"
                + "  states[#states + 1] = s; stopReason = reason end }\n"
                + "AudioPlayer.content = 'http://127.0.0.1/clip.wav'\n"
                + "AudioPlayer.play()\n");
        // play has changed the state before start returns.
        assertEquals(3.0, ScriptApp.eval("return AudioPlayer.state"));
        // Two seconds of looper time runs past the clip's 1000 ms, so its completion has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2 3 1", ScriptApp.eval("return table.concat(states, ' ')"));
        // stopReason holds the reason from the last state change.
        assertEquals(2.0, ScriptApp.eval("return stopReason"));

        // A playlist that cannot be downloaded stops with reason NOTFOUND (1), and so does a play of it.
        ScriptApp.eval("AudioPlayer.content = 'http://127.0.0.1:1/list.m3u'");
        // Nothing listens on port 1 of the local host, so the playlist download fails
        // asynchronously, and the test waits for its reason.
        await(() -> Double.valueOf(1).equals(ScriptApp.eval("return stopReason")));
        // Playing the content that failed gives two state entries and the same reason 1.
        ScriptApp.eval("states = {} AudioPlayer.play()");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2 1", ScriptApp.eval("return table.concat(states, ' ')"));
        assertEquals(1.0, ScriptApp.eval("return stopReason"));
    }

    @Test
    public void locationUpdateReachesTheScript() {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the script starts, so startLocationUpdates finds a provider and
        // returns true.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScriptApp.start("LocationProvider.listener = { locationUpdated = function(self, l) where = l end }\n"
                + "started = LocationProvider.startLocationUpdates()\n");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        // The location's time is in milliseconds, and the script sees seconds: 1500000000000 /
        // 1000 = 1500000000.
        fix.setTime(1500000000000L);
        // simulateLocation hands the location to the listeners registered with the shadow manager.
        shadowOf(manager).simulateLocation(fix);
        ScriptApp.idle();
        // started was set when the script started, and the location reached where only after idle
        // ran the posted update.
        assertEquals(Boolean.TRUE, ScriptApp.global("started"));
        assertEquals("52.37 4.89 1500000000 true true", ScriptApp.eval("return where.latitude .. ' ' .. where.longitude"
                + " .. ' ' .. where.timestamp .. ' ' .. tostring(LocationProvider.active) .. ' ' .. tostring(where.valid)"));
    }
}
