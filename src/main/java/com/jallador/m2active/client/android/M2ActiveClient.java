/*
 * Hosts the application as a single Android activity. onCreate runs one-time setup: display
 * density, bootstrap, theme, root layout, orientation, user agent and cookie store. The lifecycle
 * callbacks relay pause, resume and destroy to registered LifecycleListener fragments and to
 * RuntimeModule. onActivityResult routes the results of started activities by request code to
 * billing, MediaPicker, ContactManager or EmailClient. Much state is static (instance, main
 * handler, resumed/paused and keyboard flags, density values), so other classes read it without a
 * reference; onDestroy clears it and then ends the process.
 */
package com.jallador.m2active.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.contacts.ContactData;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.android.media.MediaPicker;
import com.jallador.m2active.client.android.ui.ContactManager;
import com.jallador.m2active.client.android.ui.ControllerView;
import com.jallador.m2active.client.android.ui.LayoutView;
import com.jallador.m2active.client.android.ui.ScreenManager;
import com.jallador.m2active.client.android.ui.ThemeManager;
import com.jallador.m2active.client.bridge.AlarmModule;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.Bootstrap;
import com.jallador.m2active.client.bridge.EmailClient;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.bridge.Lifecycle;
import com.jallador.m2active.client.bridge.RuntimeModule;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.strings.Translations;
import com.jallador.m2active.client.payment.Store;
import com.jallador.m2active.client.payment.StoreService;
import com.jallador.m2active.client.push.PushRegistrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class M2ActiveClient extends Activity {

    // GLOBAL SHARED HANDLER (UI thread)
    public static Handler mainHandler;
    /**
     * Set by the first onCreate that reaches setup and used as the guard so that setup runs once
     * per process; cleared in onDestroy.
     */
    public static M2ActiveClient initializedClient;

    private static final String logTag = M2ActiveClient.class.getSimpleName();

    /**
     * Tolerances in dpi around the low (120), medium (160) and high (240) density buckets.
     * setupDisplayDensity keeps a reported xdpi only if it lies within this distance of
     * densityDpi.
     */
    private static double dpi120Offset = 20;
    private static double dpi160Offset = 40;
    private static double dpi240Offset = 40;

    /**
     * Horizontal pixels per inch as settled by setupDisplayDensity; holds 96 only until that has
     * run.
     */
    public static double displayDensity = 96;
    /**
     * Pixels per millimetre, kept in step with displayDensity by setupDisplayDensity.
     */
    public static double millimetreScale = 1;

    /**
     * Static lifecycle flags set by onResume and onPause and both reset to false in onDestroy, so
     * code without a reference to the activity can check its state.
     */
    public static boolean resumed = false;
    public static boolean paused = false;

    /**
     * Raw list of LifecycleListener created lazily by addLifecycleListener. It is null until the
     * first add and again after onDestroy, which is why every loop over it checks for null first.
     */
    public List lifecycleListeners;

    // SOFT KEYBOARD DISPLAY
    public static boolean keyboardShowing = false;

    /**
     * Weak references to Lifecycle views, so registering does not keep a view alive. Cleared
     * references stay in the list and are skipped when notifying, and all access synchronizes on
     * the list itself.
     */
    private static ArrayList softKeyboardObservers = new ArrayList();

    // STATIC INSTANCE REFERENCE
    private static M2ActiveClient instance = null;

    /**
     * Returns the most recently created activity, or null before any onCreate and after onDestroy.
     */
    public static M2ActiveClient getInstance() {
        return instance;
    }

    /**
     * Serves as both the Dismiss button handler and the cancel handler, so any way of leaving a
     * contact-choice dialog without a pick reports a cancelled pick to ContactManager.
     */
    private class DismissListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

        @Override
        public void onClick (DialogInterface dialog, int which) {
            ContactManager.getInstance().cancelContactPick();
        }

        @Override
        public void onCancel (DialogInterface dialog) {
            ContactManager.getInstance().cancelContactPick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // instance and mainHandler below are refreshed on every creation, while the guarded block
        // runs only once per process.
        super.onCreate(savedInstanceState);

        // STORE INSTANCE REFERENCE
        instance = this;

        // Initialize Main Handler
        mainHandler = new Handler();

        // A recreated activity in a process that already has an initialized client skips
        // everything in this block. Its rootView, user agent and cookie store therefore stay null.
        if (M2ActiveClient.initializedClient == null) {

        try {

            LogDispatcher.logVerbose(logTag, "INIT M2ACTIVE CLIENT on " + Build.MANUFACTURER + " " + Build.PRODUCT + ", " + Build.MODEL + ", " + Build.DEVICE);

            // Marked as initialized before any step below. If a step throws, the exception is only
            // logged, the remaining steps are skipped and setup is not retried on a later
            // onCreate.
            M2ActiveClient.initializedClient = this;

            // Fix display density
            setupDisplayDensity();

            // Initialize Bootstrap Layer
            Bootstrap.start();

            // Init ThemeManager
            ThemeManager.getInstance().loadCurrentTheme();

            // Setup Layout & WebView
            rootView = new LayoutView();
            // deviceOrientation must be set before resolveAllowedScreenOrientation runs below.
            rootView.setPressed(true);

            // Set Device (TABLET/PHONE) orientation
            deviceOrientation = isRunningOnTabletDevice() ? AppConfig.getInstance()
                    .getTabletOrientation() : AppConfig.getInstance()
                    .getPhoneOrientation();

            // Show it
            setContentView(rootView.getView());

            // Set orientation
            setRequestedOrientation(resolveAllowedScreenOrientation());

            // Store User-Agent Info
            WebView tmpWebView = new WebView(this);
            // A throwaway WebView is created only to read the platform's default user-agent
            // string, then destroyed right away.
            webViewUserAgent = tmpWebView.getSettings().getUserAgentString();
            tmpWebView.destroy();

            // Init. Cookie store
            cookieStore = new BasicCookieStore();

            // Non-touch navigation?
            hasNonTouchNavigation = getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;

            // APPLY LOG SETTINGS
            LogDispatcher.getInstance().updateLevels();

            // Remove old files and boot cookies
            Bootstrap.removeBootFiles();

        }
        catch (Exception ex) {
            LogDispatcher.logError(logTag, "Exception", ex);
        }

        }
    }

    // Display orientation
    /**
     * 0 = unspecified
     * 1 = portrait
     * 2 = landscape
     * 3 = square
     */
    private int orientation = 0;

    // ORIENTATION SET FOR THE DEVICE TYPE (TABLET/PHONE)
    /**
     * 0 = unspecified
     * 1 = portrait
     * 2 = landscape
     */
    private int deviceOrientation = 0;

    @Override
    public void onAttachedToWindow() {
        // Classifies the window size into a Configuration orientation constant before reporting it
        // to ScreenManager. For example, 480x800 gives portrait, 800x480 landscape and equal sides
        // square.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // store screen orientation
        if (width == height)
            orientation = Configuration.ORIENTATION_SQUARE;
        else if (width < height)
            orientation = Configuration.ORIENTATION_PORTRAIT;
        else
            orientation = Configuration.ORIENTATION_LANDSCAPE;

        // notify screen size change on new screen manager
        ScreenManager.notifySizeChanged(width, height);

        super.onAttachedToWindow();
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to ScreenManager first; the default activity handling, such as Back finishing
        // the activity, runs only when ScreenManager does not consume the event.
        if (ScreenManager.dispatchKeyEvent(keyCode, event))
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    // Application view
    private LayoutView rootView;

    public LayoutView getRootView() {
        return rootView;
    }

    /**
     * Options Menu Controller
     */
    private ControllerView optionsMenuProvider;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from whichever ControllerView was last registered through
        // invalidateOptionsMenu. Returning true shows the menu even when no provider is set.
        if (optionsMenuProvider != null) optionsMenuProvider.populateOptionsMenu(
                menu);
        return true;
    }

    /**
     * Whether the user may rotate the screen; changed only through enableScreenRotation.
     */
    private boolean rotationEnabled = true;

    @Override
    protected void onResume() {

        // Order: flags first, then fragments, then RuntimeModule, then the URI and extras of the
        // current intent. That intent is the one stored by onNewIntent when the activity was
        // already running.
        super.onResume();
        M2ActiveClient.resumed = true;
        M2ActiveClient.paused = false;

        // FRAGMENTS MUST RESUME
        if (lifecycleListeners != null) {
            for (LifecycleListener listener: (List<LifecycleListener>)lifecycleListeners) {
                listener.resume();
            }
        }

        // RESUME RUNTIME MODULE
        RuntimeModule.notifyApplicationResumed();

        // HANDLE URI INTENT
        handleURIFromIntent(getIntent());

        // Handle Intent Data
        handleMessageFromIntent(getIntent().getExtras());

        // Remove Payload and alarm, so that they reach the script once
        getIntent().removeExtra("pushMessagePayload");
        getIntent().removeExtra("alarmAlertID");

    }

    @Override
    protected void onDestroy() {

        // Set Resumed flag
        M2ActiveClient.resumed = false;
        M2ActiveClient.paused = false;

        // Log
        LogDispatcher.logVerbose(logTag, "DESTROY M2ACTIVE CLIENT");

        // FRAGMENTS MUST BE DESTROYED
        if (lifecycleListeners != null) {
            // Fragments are destroyed while Bootstrap is still running; Bootstrap.stop follows
            // them.
            for (LifecycleListener listener: (List<LifecycleListener>)lifecycleListeners) {
                listener.destroy();
            }
        }

        // SHUTDOWN BOOTSTRAP
        Bootstrap.stop();

        // Remove Listeners
        lifecycleListeners = null;

        // CLEANUP
        mainHandler = null;
        // Clearing the statics makes getInstance and the initialization guard read as empty for
        // any code that runs before System.exit ends the process. On the next launch every static
        // starts fresh.
        initializedClient = null;
        rootView = null;
        instance = null;

        // EXECUTE
        super.onDestroy();

        // TERMINATE APPLICATION
        System.exit(0);
        return;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flags flip before the keyboard is hidden and before fragments and RuntimeModule are
        // told about the pause.
        M2ActiveClient.resumed = false;
        M2ActiveClient.paused = true;

        // Hides the keyboard through the root view's window token, so this relies on rootView
        // having been created in onCreate.
        if (M2ActiveClient.keyboardShowing) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(
                    M2ActiveClient.this.getRootView().getView().getWindowToken(),
                    0);
        }

        // FRAGMENTS MUST PAUSE
        if (lifecycleListeners != null) {
            for (LifecycleListener listener: (List<LifecycleListener>)lifecycleListeners) {
                listener.pause();
            }
        }

        // PAUSE RUNTIME MODULE
        RuntimeModule.notifyApplicationPaused();
    }

    @Override
    public void onLowMemory() {
        // WARN USER ABOUT LOW MEMORY
        LogDispatcher.logWarning(logTag,
                "We are almost out of memory ? Let's clean up some stuff that is not critical");
        // Dropping the ImageManager cache is the only step taken to free memory.
        ImageManager.getInstance().clearCache();
        super.onLowMemory();
    }

    /**
     * This method is invoked to set the new intent (from over onNewIntent)
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // onResume follows onNewIntent, so storing the intent here lets onResume read the new
        // intent's URI and extras through getIntent.
        this.setIntent(newIntent);
    }

    /**
     * React to the extras of an intent:
     *
     * (1) a push message payload  (2) an alarm alert to dismiss
     */
    private void handleMessageFromIntent(Bundle extras) {

        // Do we have extras?
        if ( extras != null && !extras.isEmpty()) {

            // (1) PUSH NOTIFICATION
            if (extras.containsKey("pushMessagePayload")) {

                // DELIVER MESSAGE
                PushRegistrar.deliverJsonNotification(
                        extras.getString("pushMessagePayload"));
            }

            // (2) Dismiss Alarm?
            else if (extras.containsKey("alarmAlertID")) {
                // Reached only when no push payload is present, so an intent carrying both keys
                // delivers the push message and leaves the alarm alone.
                AlarmModule.getInstance()
                        .dismissAlarm(extras.getString("alarmAlertID"));
            }

        }
    }


    private void handleURIFromIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) &&
                intent.getData() != null) {
            try {
                // The data string is URL-decoded before dispatch, so for example "%20" arrives as
                // a space.
                String url = Uri.decode(intent.getDataString());
                boolean handled = RuntimeModule.dispatchUri(url);
                // Data is cleared only when RuntimeModule handled the URI, so a handled URI is not
                // dispatched again on the next onResume. An unhandled URI stays and is dispatched
                // on every resume.
                if (handled) intent.setData(null);
            } catch (Exception ex) {
                LogDispatcher.logError(logTag,
                        "Could not obtain URI from Intent!");
            }
        }
    }
    /**
     * Returns orientation of display as follows:
     *
     * 0 = unspecified
     * 1 = portrait
     * 2 = landscape
     * 3 = square
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * True when navigationHidden is NAVIGATIONHIDDEN_NO, that is, when a non-touch navigation
     * control is available; kept current by onConfigurationChanged.
     */
    private static boolean hasNonTouchNavigation;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The stored flag and screen visibility are updated only when navigation availability
        // actually flips. The orientation below is refreshed on every configuration change.
        if ((newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) !=
                hasNonTouchNavigation) {
            hasNonTouchNavigation =
                    newConfig.navigationHidden ==
                            Configuration.NAVIGATIONHIDDEN_NO;
            ScreenManager.updateScreenVisibility();
        }
        orientation = newConfig.orientation;
    }

    /**
     * Returns the natural orientation of the display.
     */

    public int getNaturalScreenOrientation() {
        int result;
        Display display = getWindowManager().getDefaultDisplay();

        if (display.getWidth() == display.getHeight()) {
            LogDispatcher.logDebug(logTag, "Native orientation is SQUARE");
            result = Configuration.ORIENTATION_SQUARE;
        }
        else
        {
            if (display.getWidth() < display.getHeight()) {
                LogDispatcher.logDebug(logTag, "Current display orientation = portrait");
                result = Configuration.ORIENTATION_PORTRAIT;
            }
            else
            {
                LogDispatcher.logDebug(logTag, "Current display orientation = landscape");
                result = Configuration.ORIENTATION_LANDSCAPE;
            }

            // A display turned a quarter either way swaps the answer. For example, 1280x800
            // (landscape) while rotated 90 degrees means the device's natural orientation is
            // portrait. Square displays skip this step.
            if ((display.getRotation() == Surface.ROTATION_90) ||
                    ((display.getOrientation() ==
                            Surface.ROTATION_270))) {
                if (result == Configuration.ORIENTATION_LANDSCAPE) {
                    LogDispatcher.logDebug(logTag,
                            "Native orientation = portrait");
                    result = Configuration.ORIENTATION_PORTRAIT;
                }
                else if (result == Configuration.ORIENTATION_PORTRAIT) {
                    LogDispatcher.logDebug(logTag,
                            "Native orientation = landscape");
                    result = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
        }
        return result;
    }

    public boolean isRunningOnTabletDevice() {
        // A large screen counts as a tablet; onCreate uses this to choose between the tablet and
        // phone orientation from AppConfig.
        return ScreenManager.isLargeScreen();
    }

    public void enableScreenRotation(boolean state) {
        this.rotationEnabled = state;

        // Locking chooses the natural orientation, but only when it matches the configured device
        // orientation or none is configured; otherwise the orientation requested earlier stays. A
        // square natural display gets SCREEN_ORIENTATION_USER, which still lets the user rotate.
        if (!this.rotationEnabled) {
            int nativeOrientation = getNaturalScreenOrientation();
            // If nativeOrientation, lock screen
            if (nativeOrientation == deviceOrientation || deviceOrientation == 0) {
                if (nativeOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.
                            SCREEN_ORIENTATION_LANDSCAPE);
                else if (nativeOrientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.
                            SCREEN_ORIENTATION_PORTRAIT);
                else if (nativeOrientation == Configuration.ORIENTATION_SQUARE)
                    setRequestedOrientation(ActivityInfo.
                            SCREEN_ORIENTATION_USER);
            }
        }
        else {
            // Re-enabling restores the orientation that the configuration allows, which may itself
            // be fixed to portrait or landscape.
            setRequestedOrientation(resolveAllowedScreenOrientation());
        }
    }

    private int resolveAllowedScreenOrientation() {
        // Maps deviceOrientation, which holds Configuration orientation values, to an ActivityInfo
        // request; any other value allows free user rotation.
        return (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    public boolean getRotationEnabled() {
        return rotationEnabled;
    }

    private String webViewUserAgent;

    /**
     * Null until onCreate's setup has reached the WebView step.
     */
    public String getWebViewUserAgent() {
        return webViewUserAgent;
    }

    // COOKIE STORE
    private CookieStore cookieStore;

    /**
     * Shared Apache HTTP cookie store created once in onCreate; null if setup never got that far.
     */
    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public boolean hasNonTouchNavigation() {
        return hasNonTouchNavigation;
    }

    /**
     * Package-private so that ScreenFlagRunnable can read it when it runs on the UI thread.
     */
    boolean allowScreenTimeout = true;

    /**
     * Enable/disable screen timeout for this activity.
     */
    public void enableAllowScreenTimeout(boolean allowScreenTimeout) {
        // Only a real change posts ScreenFlagRunnable. The runnable reads this field when it runs,
        // so if several calls queue up, the latest value is applied.
        if (allowScreenTimeout != this.allowScreenTimeout) {
            this.allowScreenTimeout = allowScreenTimeout;
            // turn on/off screen timeout:
            // this MUST be run on the UI Thread
            this.runOnUiThread(new ScreenFlagRunnable(this));
        }
    }
    public boolean getAllowScreenTimeout() {
        return allowScreenTimeout;
    }

    private void setupDisplayDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = this.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        double xPixelsPerInch = metrics.xdpi;
        double yxDpiRatio = metrics.xdpi / metrics.ydpi;
        // Buckets other than low, medium and high keep an offset of 0, so for them any xdpi not
        // exactly equal to densityDpi is replaced by densityDpi.
        double constantOffset = 0;

        // Get Constant Offset
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            constantOffset = M2ActiveClient.dpi120Offset;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            constantOffset = M2ActiveClient.dpi160Offset;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            constantOffset = M2ActiveClient.dpi240Offset;
        }

        // Unreliable DPI reported: use the density bucket
        if (xPixelsPerInch == 96 || yxDpiRatio > 1.05 || yxDpiRatio < 0.95) {
            // The reported xdpi is distrusted when it is exactly 96 or when x and y differ by more
            // than 5 percent. For example, xdpi 200 with ydpi 160 gives a ratio of 1.25, so
            // densityDpi is used.
            xPixelsPerInch = metrics.densityDpi;
            LogDispatcher.logInfo(logTag,
                    "Device bug workaround, DPI set to " + xPixelsPerInch);
        }
        else // Fix LOW/MEDIUM/HIGH Bug -- Fix X DPI only
        if (xPixelsPerInch < (metrics.densityDpi - constantOffset) ||
                xPixelsPerInch > (metrics.densityDpi + constantOffset)) {
            LogDispatcher.logInfo(logTag,
                    "LOW/MEDIUM/HIGH Device bug workaround, DPI set from " +
                            xPixelsPerInch + " to " + metrics.densityDpi);
            // Example: a medium-density screen (160) reporting xdpi 240 falls outside 120 to 200,
            // so 160 is used, while xdpi 170 would be kept.
            xPixelsPerInch = metrics.densityDpi;
        }

        LogDispatcher.logInfo(logTag, "X/Y:  " + yxDpiRatio);
        LogDispatcher.logInfo(logTag, "Display density:  " + xPixelsPerInch);

        // Store
        displayDensity = xPixelsPerInch;
        // Divides by 25.4 millimetres per inch: 160 dpi gives about 6.30 pixels per millimetre.
        millimetreScale = xPixelsPerInch / 25.4;

    }

    /**
     * Add a fragment to the list of those that receive App.Lifecycle events
     */
    public void addLifecycleListener(LifecycleListener listener) {
        // Duplicates are not checked, so a listener added twice receives each event twice;
        // removeLifecycleListener removes one occurrence per call.
        if (lifecycleListeners == null)
            lifecycleListeners = new LinkedList();
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        if (lifecycleListeners != null)
            lifecycleListeners.remove(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // IS THIS A PAYMENT ACTIVITY RESULT?
        StoreService billingService = Store.getBillingManager();
        // The billing manager sees each result first; when it reports the result as handled,
        // nothing else is routed.
        if (billingService != null && billingService.handleActivityResult(requestCode, resultCode, intent)) {
            // Supported
            return;
        }

        // Request codes route as follows: 7 video capture, 6 photo capture, 1 picked photo, 2
        // picked video, 3 to 5 contact picks, 8 e-mail. Any other code goes to the platform.
        if (requestCode == 7) {
            // FINISH ? CAPTURE A VIDEO
            MediaPicker mediaPicker = MediaPicker.getInstance();
            switch (resultCode) {
                case RESULT_OK:
                    try {
                        FileEntry fe;
                        String filePath = null;
                        // From Ice Cream Sandwich on, the capture location is taken from
                        // MediaPicker.lastVideoPath; earlier versions resolve the returned content
                        // URI to a file path. Any exception, including a missing intent, reports
                        // the video as cancelled.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            filePath =
                                    MediaPicker.lastVideoPath;
                            fe = new FileEntry(new java.io.File(filePath));
                        }
                        else {
                            if (intent == null)
                                throw new NullPointerException(
                                        "Activity result is null");
                            fe = new FileEntry(new java.io.File(getRealPathFromURI(intent.getData())));
                            filePath = intent.getData().toString();
                        }
                        ImageSource is = new ImageSource(ImageSource.MEDIATYPE_VIDEO, fe, filePath);
                        mediaPicker.deliverVideoPicked(is);
                    } catch (Exception ex) {
                        // WARN
                        LogDispatcher.logWarning(logTag, "Can't load video captured from camera", ex);
                        // CANCELLED
                        mediaPicker.notifyVideoCancelled();
                    }
                    break;
                case RESULT_CANCELED:
                    mediaPicker.notifyVideoCancelled();
                    break;
                default:
                    break;
            }
        } else if (requestCode == 6) {
            // FINISH ? TAKE A PHOTO
            MediaPicker mediaPicker = MediaPicker.getInstance();
            switch (resultCode) {
                // The photo is read from MediaPicker.lastPhotoPath rather than from the result
                // intent, and recent gallery entries are cleaned before decoding.
                case RESULT_OK: {

                    // Setup a file URI
                    Uri imageUri = Uri.fromFile(
                            new java.io.File(
                                    MediaPicker.lastPhotoPath));

                    // Clean Gallery
                    checkAndCleanGallery();

                    // Decode / resize
                    try {
                        // Decode / Adapt / Scale
                        pickPhotoAdaptAndScale(imageUri);
                    } catch (OutOfMemoryError oomErr) {
                        // On out of memory, retries once at maxPhotoSize 1 (640 px wide); if
                        // already at 1, only logs and delivers nothing.
                        if (MediaPicker.maxPhotoSize > 1) {
                        // WARN ABOUT NOT ENOUGH MEMORY
                        LogDispatcher.logWarning(logTag,
                                "Not enough memory to take the picture, trying with VGA resolution");
                            // The lowered size stays in MediaPicker.maxPhotoSize, so later photos
                            // are also scaled to 640 px.
                            MediaPicker.maxPhotoSize = 1;
                            // Decode / Adapt / Scale (again)
                            pickPhotoAdaptAndScale(imageUri);
                        } else {
                            // WARN ABOUT NOT ENOUGH MEMORY
                            LogDispatcher.logError(logTag,
                                    "Not enough memory to take an VGA picture from the camera:",
                                    oomErr);
                        }
                    }

                    break;
                }
                case RESULT_CANCELED:
                    mediaPicker.notifyPhotoCancelled();
                    break;
                default:
                    break;
            }

        } else if (requestCode == 1) {
            // A null intent counts as a cancelled pick. Otherwise decoding runs on a new thread
            // through PhotoPickRunnable, so delivery to MediaPicker happens off the UI thread.
            if (intent != null) {
                Uri selectedImage;
                selectedImage = intent.getData();
                // Fall back to the temporary file if the result holds no usable URI
                if (selectedImage == null || selectedImage.toString() == null || "".equals(selectedImage.toString())) {
                    // The temporary path is consumed once: it is cleared after the URI is built,
                    // so a later result without data cannot reuse it.
                    if (MediaPicker.tempFilePath != null) {
                        selectedImage = Uri.parse(
                                "file:/" + MediaPicker.tempFilePath);
                        MediaPicker.tempFilePath = null;
                    }
                }
                // Decode / Adapt / Scale
                new Thread(new PhotoPickRunnable(this, selectedImage)).start();
            }
            else {
                MediaPicker.getInstance().notifyPhotoCancelled();
            }
        }
        else if (requestCode == 2) {
            if (intent != null) {
                Uri selectedVideo;
                selectedVideo = intent.getData();
                // The MediaStore file path is preferred; when it resolves to null, the ImageSource
                // is built from the URI itself.
                String sourcePath = this.getRealPathFromURI(selectedVideo);

                if (sourcePath != null) {
                    java.io.File video = new java.io.File(sourcePath);

                    // Store video
                    ImageSource is = null;
                    try {
                        is = new ImageSource(ImageSource.MEDIATYPE_VIDEO, new FileEntry(video), intent.getData().toString());
                    } catch (Exception e) {
                        LogDispatcher.logError(logTag, "File not found", e);
                    }
                    // deliverVideoPicked may receive null when building the ImageSource failed.
                    MediaPicker.getInstance().deliverVideoPicked(is);
                } else {
                    // Store video
                    ImageSource is = null;
                    try {
                        is = new ImageSource(ImageSource.MEDIATYPE_VIDEO, selectedVideo);
                    } catch (Exception e) {
                        LogDispatcher.logError(logTag, "File not found", e);
                    }
                    MediaPicker.getInstance().deliverVideoPicked(is);
                }
            }
            else {
                MediaPicker.getInstance().notifyVideoCancelled();
            }
        } else if (requestCode == 3 ||
                requestCode == 4 ||
                requestCode == 5) {
            // Codes 3, 4 and 5 pick a whole contact, a phone number and an e-mail address. An OK
            // result ends in a notify or cancel call on ContactManager, or in a dialog whose
            // choice or cancellation makes that call.
            ContactManager ctl = ContactManager.getInstance();
            switch (resultCode) {
                
                case RESULT_OK:
                    if (intent == null) {
                        ctl.cancelContactPick();
                        return;
                    }
                    Uri result = intent.getData();
                    // managedQuery ties the cursor to the activity's lifecycle, which is why it is
                    // not closed in this method.
                    Cursor cursor = managedQuery(result, null, null, null, null);
                    switch (requestCode) {
                    case 3:
                        if (cursor.moveToFirst()) {
                            // readContact belongs to the contacts package's ContactManager, a
                            // different class from the ui ContactManager that receives the result.
                            ContactData c = com.jallador.m2active.client.android.contacts.ContactManager.getInstance().readContact(cursor);
                            ctl.notifyContactPicked(c, null);
                        } else {
                            ctl.cancelContactPick();
                        }
                        break;
                    case 4:
                        // Take the only phone number, or let the user choose one in a dialog
                        if (cursor.moveToFirst()) {
                            ContactData c = com.jallador.m2active.client.android.contacts.ContactManager.getInstance().readContact(cursor);
                            // LET USER CHOOSE THE PHONE NUMBER
                            if (c != null && c.hasPhoneNumbers()) {
                                // With exactly one entry the loop runs once and delivers that
                                // number; the numbers are the keys of phoneNumbers.
                                if (c.phoneNumbers.size() == 1) {
                                    Iterator<String> itPhones = c.phoneNumbers.keySet().iterator();
                                    while (itPhones.hasNext()) {
                                        String phone = itPhones.next();
                                        ctl.notifyPhonePicked(phone, null);
                                    }
                                } else {
                                    // Dialog items follow the key iteration order of the map.
                                    // Tapping one goes through PhoneNumberClickListener, while
                                    // cancelling the dialog ends the pick through DismissListener.
                                    CharSequence[] pickItems =
                                        new CharSequence[c.phoneNumbers.size()];
                                    Iterator<String> itPhones = c.phoneNumbers.keySet().iterator();
                                    for (int i = 0; itPhones.hasNext(); i++) {
                                        pickItems[i] = itPhones.next();
                                    }
                                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                                    DismissListener dismiss = new DismissListener();
                                    b.setTitle(Translations.translate("Please select a phone number:"));
                                    b.setItems(pickItems, new PhoneNumberClickListener(this, pickItems));
                                    b.setOnCancelListener(dismiss);
                                    b.create().show();
                                }
                            } else {
                                // A contact without numbers, or a null contact, gets an
                                // informational dialog; both its Dismiss button and cancelling it
                                // end the pick as cancelled.
                                AlertDialog.Builder b = new AlertDialog.Builder(this);
                                DismissListener dismiss = new DismissListener();
                                b.setMessage(Translations.translate("No phone numbers are listed for this contact."));
                                b.setPositiveButton(Translations.translate("Dismiss"), dismiss);
                                b.setOnCancelListener(dismiss);
                                b.create().show();
                            }
                        } else {
                            ctl.cancelContactPick();
                        }
                        break;
                    case 5:
                        // Take the only e-mail address, or let the user choose one in a dialog
                        if (cursor.moveToFirst()) {
                            ContactData c = 
                                    com.jallador.m2active.client.android.contacts.ContactManager.getInstance().readContact(cursor);
                            if (c != null && c.hasEmailAddresses()) {
                                if (c.emailAddresses.size() == 1) {
                                    String email = (String) c.emailAddresses.keySet().iterator().next();
                                    ctl.notifyEmailPicked(email, null);
                                } else {
                                    // Same flow as the phone-number case, with EmailClickListener
                                    // delivering the chosen address.
                                    CharSequence[] pickItems =
                                        new CharSequence[c.emailAddresses.size()];
                                    Iterator<String> itEmails = c.emailAddresses.keySet().iterator();
                                    for (int i = 0; itEmails.hasNext(); i++) {
                                        pickItems[i] = itEmails.next();
                                    }
                                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                                    DismissListener dismiss = new DismissListener();
                                    b.setTitle(Translations.translate("Please select an email address:"));
                                    b.setItems(pickItems, new EmailClickListener(this, pickItems));
                                    b.setOnCancelListener(dismiss);
                                    b.create().show();
                                }
                            } else {
                                AlertDialog.Builder b = new AlertDialog.Builder(this);
                                DismissListener dismiss = new DismissListener();
                                b.setMessage(Translations.translate("No e-mail addresses are listed for this contact."));
                                b.setPositiveButton(Translations.translate("Dismiss"), dismiss);
                                b.setOnCancelListener(dismiss);
                                b.create().show();
                            }
                        } else {
                            ctl.cancelContactPick();
                        }
                        break;
                    default:
                    }
                    break;
                case RESULT_CANCELED:
                    ctl.cancelContactPick();
                    break;
                default:
                    break;
            }
        } else if (requestCode == 8) {
            // Only RESULT_OK maps to 0; every other result code, including a cancel, maps to 4.
            if (resultCode == RESULT_OK) {
                EmailClient.onDismissed(0);
            }
            else {
                EmailClient.onDismissed(4);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Scale and transform an image selected from the gallery
     * image URI.
     */
    final void pickPhotoAdaptAndScale(Uri imageUri) {
        // Read Orientation
        int orientation = ImageSource.getExifRotation(imageUri);

        // Determine target width
        int targetWidth = 640;

        // maxPhotoSize picks the target width: 2 gives 1280, 3 gives 1600, and any other value,
        // such as 1, keeps 640. The EXIF rotation read above is passed along with it.
        if (MediaPicker.maxPhotoSize == 2)
        {
            targetWidth = 1280;
        }
        else if (MediaPicker.maxPhotoSize == 3)
        {
            targetWidth = 1600;
        }

        // GRAB SCALED IMAGE
        ImageSource image =
                ImageSource.loadScaledMedia(imageUri, targetWidth, orientation);

        // DELIVER IMAGE TO MEDIA PICKER
        if (image != null) {
            // Runs on the UI thread for camera photos and on a worker thread for picked photos. A
            // null result from loadScaledMedia is reported as a cancelled photo.
            MediaPicker.getInstance().deliverPhotoPicked(image);
        } else {
            MediaPicker.getInstance().notifyPhotoCancelled();
        }

    }

    /**
     * Get the real path from an URI.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        // Queries the MediaStore DATA column for the URI and returns the value in the first row.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery( contentUri, proj, null, null,null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Allow registering of dynamic options menu
     */
    public void invalidateOptionsMenu(ControllerView optionsMenuProvider) {
        // Only stores the provider; the menu is rebuilt from it the next time onPrepareOptionsMenu
        // runs.
        this.optionsMenuProvider = optionsMenuProvider;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops items from an earlier preparation or an earlier provider from
        // piling up, since this runs each time the menu is prepared.
        menu.clear();
        // Let the registered provider populate the menu
        if (optionsMenuProvider != null) optionsMenuProvider.populateOptionsMenu(
                menu);
        return true;
    }

    public static void registerSoftKeyboardObserver(Lifecycle view) {
        // Register for notifications
        synchronized (softKeyboardObservers) {
            // Stored weakly so that a registered view can be garbage-collected without being
            // unregistered.
            softKeyboardObservers.add(new WeakReference(view));
        }
    }

    public static void unregisterSoftKeyboardObserver(Lifecycle view) {
        // Unregister the first reference to this view
        synchronized (softKeyboardObservers) {
            // Compares by identity and removes only the first matching entry; cleared references
            // are left in place.
            for (int i = 0; i < softKeyboardObservers.size(); i++) {
                if (((WeakReference) softKeyboardObservers.get(i)).get() ==
                            view) {
                    softKeyboardObservers.remove(i);
                    break;
                }
            }
        }
    }

    public void checkAndCleanGallery() {
        // Runs only while MediaPicker.enabled is set. It finds the newest external image by
        // DATE_TAKEN and deletes that row if it was taken less than 25 seconds ago; it is called
        // right after a camera photo result.
        if (MediaPicker.enabled) {
            // CHECK IF ANDROID GALLERY MANAGER MESSED UP AND REMOVE?
            String[] projection =
            {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN};
            String selection = null;
            String[] selectionArgs = null;
            // The LIMIT clause is appended to the sort order so that the query returns at most one
            // row.
            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 0,1";
            Cursor recentPhotoResult = getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, selectionArgs, sortOrder);
            if (recentPhotoResult.moveToFirst()) {
                long takenTime =
                        Long.valueOf(recentPhotoResult.getString(1));
                // DATE_TAKEN is in milliseconds, like currentTimeMillis. For example, an image
                // taken 10000 ms ago is deleted and one taken 30000 ms ago is kept.
                if (System.currentTimeMillis() - takenTime < 25000) {
                    // REMOVE !!!
                    getContentResolver().
                            delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Images.Media._ID + "=?",
                                    new String[]{recentPhotoResult.getString(0)});
                }
            }
            recentPhotoResult.close();
        }
    }

    /**
     * Showing the keyboard sets keyboardShowing, which onPause uses to hide it, and calls onPause
     * on every observer that is still reachable.
     */
    public static void notifyKeyboardShowing() {
        // Switch Flag
        keyboardShowing = true;

        // Must inform all listeners about this
        synchronized (softKeyboardObservers) {

            for (int i = 0; i < softKeyboardObservers.size(); i++) {
                WeakReference ref = (WeakReference) softKeyboardObservers.get(i);
                Lifecycle lcl = (Lifecycle) ref.get();
                if (lcl != null) {
                    lcl.onPause();
                }
            }
        }

    }

    /**
     * Hiding clears the flag and calls onResume on the same still-reachable observers.
     */
    public static void notifyKeyboardHiding() {
        // Switch Flag
        keyboardShowing = false;

        // Must inform all listeners about this
        synchronized (softKeyboardObservers) {

            for (int i = 0; i < softKeyboardObservers.size(); i++) {
                WeakReference ref = (WeakReference) softKeyboardObservers.get(i);
                Lifecycle lcl = (Lifecycle) ref.get();
                if (lcl != null) {
                    lcl.onResume();
                }
            }
        }
    }

}
