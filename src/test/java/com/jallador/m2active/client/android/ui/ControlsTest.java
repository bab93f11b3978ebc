/*
 * Starts small Lua scripts through ScriptApp, then drives the Android widgets they create under
 * Robolectric and checks the script globals that their listeners set. Each test calls
 * ScriptApp.start with a script, finds the native view by its script variable name through view or
 * find, and acts on it with typing, clicks, key events, date updates or WebViewClient calls. It
 * then reads results back with ScriptApp.global or ScriptApp.eval. Where a handler is reached from
 * a dialog button or a web view client, ScriptApp.idle runs before the globals are read. Script
 * numbers come back as doubles, so counts and indexes are compared with values such as 1.0.
 */
package com.jallador.m2active.client.android.ui;

import static com.jallador.m2active.ScriptApp.find;
import static com.jallador.m2active.ScriptApp.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.VideoView;

import com.jallador.m2active.ScriptApp;
import com.jallador.m2active.client.android.M2ActiveClient;

import java.io.File;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The controls and dialogs as scripts use them: text field, switch, alert, date picker, web view
 * and video view.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {


    @Test
    public void typingReachesTheTextFieldHandlers() {
        ScriptApp.start("field = TextField.new()\n"
                + "field.textFieldListener = {\n"
                + "  textDidChange = function(self, f, text) typed = text end,\n"
                + "  textFieldShouldReturn = function(self, f) returned = (f == field) end,\n"
                + "  textFieldDidBeginEditing = function(self, f) began = true end,\n"
                + "  textFieldDidEndEditing = function(self, f) ended = true end }\n"
                + "field.text = 'set by script'\n");
        // The script's own assignment to text happens after the listener is installed, yet
        // textDidChange has not run, so only user edits reach it.
        assertNull(ScriptApp.global("typed"));
        EditText edit = (EditText) view("field");

        // Appending one character counts as a user edit, and the handler receives the whole text,
        // 'set by script!', not just the added '!'. IME_ACTION_DONE stands for the return key, and
        // textFieldShouldReturn receives the same field object that the script holds, so returned
        // is true.
        edit.getText().append("!");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("set by script!", ScriptApp.global("typed"));
        assertEquals(Boolean.TRUE, ScriptApp.global("returned"));

        // Focus without a keyboard waits for the soft keyboard to show before editing begins.
        edit.requestFocus();
        assertNull(ScriptApp.global("began"));
        M2ActiveClient.notifyKeyboardShowing();
        assertEquals(Boolean.TRUE, ScriptApp.global("began"));
        // Hiding the keyboard ends editing even though focus was never taken away from the field.
        M2ActiveClient.notifyKeyboardHiding();
        assertEquals(Boolean.TRUE, ScriptApp.global("ended"));
    }

    @Test
    public void togglingTheSwitchCallsItsHandlerWithTheNewState() {
        // The handler counts its calls, so the test can tell one toggle from several; calls stays
        // nil until the handler runs at least once.
        ScriptApp.start("switch = Switch.new()\n"
                + "switch.switchListener = { switchToggled = function(self, s, on) calls = (calls or 0) + 1; state = on end }\n"
                + "switch.on = true\n");
        // Set by the script: no event.
        assertNull(ScriptApp.global("calls"));

        // performClick on the CompoundButton inside the switch view flips it from the script-set
        // on to off. calls becomes 1, state is false, and switch.on reads back false, so the
        // script property follows the native widget.
        find(view("switch"), CompoundButton.class).performClick();
        assertEquals(1.0, ScriptApp.global("calls"));
        assertEquals(Boolean.FALSE, ScriptApp.global("state"));
        assertEquals(Boolean.FALSE, ScriptApp.eval("return switch.on"));
    }

    @Test
    public void alertButtonsReportTheirIndex() {
        // The plain button is added first and the cancel button second, and the index passed to
        // the handler follows that order: Yes is 1 and No is 2.
        ScriptApp.start("alert = Alert.new()\n"
                + "alert.title = 'Save?'\n"
                + "alert:addButton('Yes')\n"
                + "alert:addCancelButton('No')\n"
                + "alert.alertListener = { alertDismissed = function(self, a, text, index) pressed = text; pressedIndex = index end }\n"
                + "alert:show()\n");
        // getLatestAlertDialog returns the dialog shown most recently, here by alert:show().
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save?", shadowOf(dialog).getTitle().toString());

        // Yes is wired to the positive button, and idle lets the dismissal reach alertDismissed
        // before the globals are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScriptApp.idle();
        assertEquals("Yes", ScriptApp.global("pressed"));
        assertEquals(1.0, ScriptApp.global("pressedIndex"));

        // The back key presses the cancel button.
        ScriptApp.eval("alert:show()");
        // The back key goes to the dialog captured from the first show, and it reports the cancel
        // button's text with index 2 once the looper idles.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ScriptApp.idle();
        assertEquals("No", ScriptApp.global("pressed"));
        assertEquals(2.0, ScriptApp.global("pressedIndex"));
    }

    @Test
    public void datePickerDeliversTheChosenDate() {
        ScriptApp.start("DatePicker.pickDate(0, -1, -1, 'When?', {\n"
                + "  datePicked = function(self, seconds, hour, minute) picked = seconds; pickedHour = hour end })\n");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months are zero-based, so 2024, 1, 29 is 29 February 2024, a leap day.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 1, 29);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScriptApp.idle();
        // The handler gets seconds, not milliseconds: local midnight of the chosen day from
        // GregorianCalendar, divided by 1000. The hour argument comes back as 0, which matches
        // that midnight.
        long midnight = new GregorianCalendar(2024, 1, 29).getTimeInMillis() / 1000;
        assertEquals((double) midnight, ScriptApp.global("picked"));
        assertEquals(0.0, ScriptApp.global("pickedHour"));
    }

    @Test
    public void datePickerClampsToItsLimits() {
        // min is local midnight on 10 January 2024 in seconds, and the script passes it as both of
        // the first two arguments.
        long min = new GregorianCalendar(2024, 0, 10).getTimeInMillis() / 1000;
        ScriptApp.start("DatePicker.pickDate(" + min + ", " + min + ", -1, 'When?', {\n"
                + "  datePicked = function(self, seconds) picked = seconds end })\n");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        // 31 December 2023 lies before min, so the picker keeps a 2024 date, and pressing the
        // positive button delivers exactly min.
        picker.updateDate(2023, 11, 31);
        assertEquals(2024, picker.getYear());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScriptApp.idle();
        assertEquals((double) min, ScriptApp.global("picked"));
    }

    @Test
    public void webViewReceivesTheHtml() {
        ScriptApp.start("web = WebView.new()\n"
                + "web:loadHtml('<h1>Hello</h1>', 'file:///android_asset/')\n");
        WebView web = (WebView) view("web");
        // The shadow records the last loadDataWithBaseURL call, which shows that loadHtml passes
        // the HTML and the base URL through unchanged.
        assertEquals("<h1>Hello</h1>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("file:///android_asset/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void webViewBlocksUrlPrefixesAndTellsTheScript() {
        ScriptApp.start("web = WebView.new()\n"
                + "web:addBlockedUrlPrefix('http://ads.')\n"
                + "web.webViewListener = { blockedUrl = function(self, w, url) blocked = url end,\n"
                + "  willLoadUrl = function(self, w, url) allowed = url end }\n");
        WebView web = (WebView) view("web");

        // The WebViewClient installed on the view decides. A URL that starts with the blocked
        // prefix returns true, so the WebView does not load it, while any other URL returns false
        // and loads normally. Each case calls its handler, blockedUrl or willLoadUrl, once the
        // looper idles.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ads.example/x"));
        assertEquals(false, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/"));
        ScriptApp.idle();
        assertEquals("http://ads.example/x", ScriptApp.global("blocked"));
        assertEquals("http://example.org/", ScriptApp.global("allowed"));
    }

    @Test
    public void videoViewPlaysAFileAndReportsItsState() {
        // The file object comes from FileManager with an internal path; the test checks only that
        // the native player got an absolute path ending in clip.mp4.
        ScriptApp.start("video = VideoView.new(VideoView.VIDEO_VIEW_EMBEDDED,\n"
                + "  { VIDEO_FILE_OBJECT = FileManager.openFile('internal/clip.mp4') })\n"
                + "video.videoListener = { videoResult = function(self, v, result) results = (results or '') .. result .. ' ' end }\n"
                + "video:play()\n"
                + "video:stop()\n");
        VideoView player = find(view("video"), VideoView.class);
        String path = shadowOf(player).getVideoPath();
        assertTrue(path, path.startsWith("/") && path.endsWith("clip.mp4"));
        // play followed at once by stop gives exactly one videoResult; results appends each result
        // and a space, so extra calls would show up in the string.
        assertEquals("3 ", ScriptApp.global("results")); // VIDEO_PLAYBACK_ENDED
    }

    @Test
    public void videoViewOnWifiOnlyReportsMissingWifi() {
        // With VIDEO_WIFI_ONLY set, play in this test environment reports result 1 through the
        // listener instead of starting.
        ScriptApp.start("video = VideoView.new(VideoView.VIDEO_VIEW_EMBEDDED,\n"
                + "  { VIDEO_HOST = 'example.org', VIDEO_H264_HQ_HTTP = '/clip.mp4', VIDEO_WIFI_ONLY = true })\n"
                + "video.videoListener = { videoResult = function(self, v, result) result1 = result end }\n"
                + "video:play()\n");
        assertEquals(1.0, ScriptApp.global("result1")); // VIDEO_NO_WIFI_AVAILABLE
        // The VideoWidget's videoView field is read directly to show that the player was never
        // given a path.
        assertNull(shadowOf(((VideoWidget) ScriptApp.global("video")).videoView).getVideoPath());
    }
}
