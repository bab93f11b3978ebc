/*
 * Exposes a video player to scripts: they create it from a view type and a config table, drive it
 * with play, pause and stop, and receive numeric result codes through a listener table. The
 * constructor turns config keys into high- and low-quality source URLs. createView shows a
 * thumbnail with a play icon, and a tap or play runs startPlayback, which picks a source by Wi-Fi
 * state and either swaps the activity content for fullscreen or shows the VideoView in place of
 * the thumbnail. A timeout check is armed when playback starts and cancelled once the player is
 * prepared or stopped.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.widgets.ImageWidget;
import com.jallador.m2active.client.android.media.BitmapImage;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.http.GetOperation;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.OperationListener;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

public class VideoWidget extends BaseView implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		OperationListener {
	static final String TAG = VideoWidget.class.getSimpleName();

	/**
	 * Created in createView; the playback methods dereference it, so the view has to be built
	 * before they run.
	 */
	VideoView videoView;

	MediaController mediaController;

	/**
	 * Activity content that fullscreen playback replaced; non-null only while fullscreen playback
	 * is showing, which is how stopVideo knows to restore it.
	 */
	private View savedContent;

	/**
	 * Orientation requested before fullscreen forced landscape, restored by stopVideo.
	 */
	private int savedOrientation;

	/**
	 * Script table whose callback receives result codes; legacyListener selects the callback name
	 * (see sendResult).
	 */
	private LuaTable listener = null;
	private boolean legacyListener = false;

	/**
	 * When true, startPlayback refuses to start without a Wi-Fi connection.
	 */
	private boolean wifiOnly = false;

	/**
	 * Milliseconds startPlayback waits before the timeout task checks that playback began; set
	 * from VIDEO_PLAYBACK_TIMEOUT.
	 */
	private int playbackTimeout = 30000;

	/**
	 * Position in ms saved by pause; a positive value makes the next startPlayback seek and resume
	 * instead of reloading the source. Zeroed by stop and after resuming.
	 */
	private int resumePosition = 0;

	/**
	 * Set when a source came from a local media or file object (empty scheme); lets startPlayback
	 * use the high-quality slot even without Wi-Fi.
	 */
	private boolean useFallbackSource = false;

	private Uri mediaUri = null;

	/**
	 * Posts the timeout check; a no-argument Handler is tied to the looper of the thread that
	 * constructs the widget.
	 */
	private final Handler handler = new Handler();

	private final Runnable timeoutTask = new PlaybackTimeoutTask(this);

	/**
	 * Root view returned by createView: the thumbnail first, then the VideoView added on first
	 * embedded playback.
	 */
	private LinearLayout container;

	private ImageView thumbnail;

	/**
	 * Raw VIDEO_THUMBNAIL value: a URL or path string, a FileEntry or an ImageSource;
	 * loadThumbnail ignores other types.
	 */
	private Object thumbnailSource;

	/**
	 * 0 embedded, 1 fullscreen; fixed at construction.
	 */
	private final int viewType;

	/**
	 * Both URLs are built as scheme + host + path and stay null when the host or the path is
	 * missing.
	 */
	private String lowQualityUrl;

	private String highQualityUrl;

	/**
	 * Parses config keys one by one; each recognised key fills the host, a path and its scheme, or
	 * an option, and unknown keys are skipped. A media or file object sets the host and scheme to
	 * empty strings, so the URL is just its path. Throws for any view type other than 0 or 1.
	 */
	public VideoWidget(final int viewType, LuaTable config,
			LuaTable listenerTable) {
		// Listeners passed to the constructor use the old callback name; assigning videoListener
		// later switches to the new one.
		listener = listenerTable;
		legacyListener = true;
		this.viewType = viewType;
		switch (viewType) {
		case 0: // VIDEO_VIEW_EMBEDDED
		case 1: // VIDEO_VIEW_FULLSCREEN
			String videoHost = null, lowResPath = null, highResPath = null, lqScheme = null, hqScheme = null;
			for (Object key : config.keys()) {
				if (key.equals("VIDEO_HOST")) {
					videoHost = (String) config.rawget(key);
					continue;
				}
				if (key.equals("VIDEO_MEDIA_OBJECT")) {
					if (config.rawget("VIDEO_MEDIA_OBJECT") != null) {
						ImageSource media = ((ImageSource) config
								.rawget("VIDEO_MEDIA_OBJECT"));
						highResPath = media.getPath();
						mediaUri = media.getUri();
						// An empty scheme and host leave the URL equal to the path and set the
						// fallback flag below.
						hqScheme = "";
						videoHost = "";
					}
					continue;
				}
				if (key.equals("VIDEO_FILE_OBJECT")) {
					if (config.rawget("VIDEO_FILE_OBJECT") != null) {
						highResPath = ((FileEntry) config
								.rawget("VIDEO_FILE_OBJECT")).getDevicePath();
						hqScheme = "";
						videoHost = "";
					}
					continue;
				}
				if (key.equals("VIDEO_THUMBNAIL")) {
					thumbnailSource = config.rawget(key);
					continue;
				}
				if (key.equals("VIDEO_WIFI_ONLY")) {
					// Lua booleans arrive as Boolean and numbers as Double, hence the casts.
					wifiOnly = (Boolean) config.rawget(key);
					continue;
				}
				if (key.equals("VIDEO_PLAYBACK_TIMEOUT")) {
					// Lua numbers are Doubles; fractional milliseconds are truncated, e.g. 1500.9
					// becomes 1500.
					playbackTimeout = ((Double) config.rawget(key)).intValue();
					continue;
				}
				if (key.equals("VIDEO_H264_LQ_HTTP")) {
					lowResPath = (String) config.rawget(key);
					lqScheme = "http://";
					continue;
				}
				if (key.equals("VIDEO_H264_HQ_HTTP")) {
					highResPath = (String) config.rawget(key);
					hqScheme = "http://";
					continue;
				}
				if (key.equals("VIDEO_H264_LQ_RTSP")) {
					lowResPath = (String) config.rawget(key);
					lqScheme = "rtsp://";
					continue;
				}
				if (key.equals("VIDEO_H264_HQ_RTSP")) {
					highResPath = (String) config.rawget(key);
					hqScheme = "rtsp://";
					continue;
				}
				// Live-streaming URLs go into the low-quality slot with an http scheme.
				if (key.equals("VIDEO_H264_HTTP_LIVE_STREAMING")) {
					lowResPath = (String) config.rawget(key);
					lqScheme = "http://";
					continue;
				}
			}
			LogDispatcher.logDebug(TAG, "hqPath: " + highResPath);
			LogDispatcher.logDebug(TAG, "lqPath: " + lowResPath);
			LogDispatcher.logDebug(TAG, "uri: " + mediaUri);

			if (videoHost != null && lowResPath != null) {
				lowQualityUrl = lqScheme + videoHost + lowResPath;
				if (lqScheme.length() == 0) {
					useFallbackSource = true;
				}
			}

			if (videoHost != null && highResPath != null) {
				highQualityUrl = hqScheme + videoHost + highResPath;
				// True for media and file objects, whose empty scheme marks a local source.
				if (hqScheme.length() == 0) {
					useFallbackSource = true;
				}
			}

			break;
		default:
			throw new RuntimeException(
					"Incorrect viewType value, should one of the following: VIDEO_VIEW_EMBEDDED, VIDEO_VIEW_FULLSCREEN");
		}
	}

	public static final void register() {
		registerClass("VideoView", VideoWidget.class);
		inheritClass("View");

		defineValue("VIDEO_VIEW_EMBEDDED", 0);
		defineValue("VIDEO_VIEW_FULLSCREEN", 1);

		defineValue("VIDEO_HOST", "VIDEO_HOST");
		defineValue("VIDEO_THUMBNAIL", "VIDEO_THUMBNAIL");
		defineValue("VIDEO_WIFI_ONLY", "VIDEO_WIFI_ONLY");
		defineValue("VIDEO_PLAYBACK_TIMEOUT", "VIDEO_PLAYBACK_TIMEOUT");
		defineValue("VIDEO_H264_LQ_HTTP", "VIDEO_H264_LQ_HTTP");
		defineValue("VIDEO_H264_HQ_HTTP", "VIDEO_H264_HQ_HTTP");
		defineValue("VIDEO_H264_LQ_RTSP", "VIDEO_H264_LQ_RTSP");
		defineValue("VIDEO_H264_HQ_RTSP", "VIDEO_H264_HQ_RTSP");
		defineValue("VIDEO_H264_HTTP_LIVE_STREAMING",
				"VIDEO_H264_HTTP_LIVE_STREAMING");
		defineValue("VIDEO_H264_HD", "VIDEO_H264_HD");
		defineValue("VIDEO_MEDIA_OBJECT", "VIDEO_MEDIA_OBJECT");
		defineValue("VIDEO_FILE_OBJECT", "VIDEO_FILE_OBJECT");
		defineValue("VIDEO_IOS_AIRPLAY", "VIDEO_IOS_AIRPLAY");

		// Result codes delivered through sendResult; the class passes these numbers as literals,
		// so both must stay in step.
		defineValue("VIDEO_NOT_REACHABLE", 0);
		defineValue("VIDEO_NO_WIFI_AVAILABLE", 1);
		defineValue("VIDEO_NO_VIDEO_FOR_WWAN", 2);
		defineValue("VIDEO_PLAYBACK_ENDED", 3);
		defineValue("VIDEO_START_TIMEOUT", 4);
		defineValue("VIDEO_PLAYBACK_ERROR", 5);

		defineValue("VIDEO_VIEW_EMBEDDED", 0);
		defineValue("VIDEO_VIEW_FULLSCREEN", 1);

		defineFunction("play", new PlayAction());
		defineFunction("pause", new PauseAction());
		defineFunction("stop", new StopAction());
		defineFunction("new", new NewAction());

		// Makes videoListener a script member, served by handleObjectSet and lookupSpecial.
		registerName("videoListener");

		commitClass();
	}

	@Override
	protected View createView(Context context) {
		// Builds the VideoView and its controller up front but returns only the thumbnail
		// container; the VideoView is inserted on first embedded playback.
		videoView = new VideoView(context);
		mediaController = new MediaController(M2ActiveClient.getInstance());
		videoView.setMediaController(mediaController);

		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
		// Back and D-pad centre on the playing video are routed through KeyHandler.
		videoView.setOnKeyListener(new KeyHandler(this));

		container = new LinearLayout(M2ActiveClient.getInstance());

		// Focusable so stopVideo can hand focus back to it; a click starts playback.
		thumbnail = new ImageWidget(context, this);
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		thumbnail.setFocusable(true);
		thumbnail.setOnClickListener(new ClickHandler(this));

		container.addView(thumbnail);
		container.setGravity(Gravity.CENTER);

		return container;
	}

	@Override
	protected String getModuleName() {
		return "VideoView";
	}

	/**
	 * Intercepts assignments to videoListener, switching to the videoResult callback; other
	 * members go to the base class.
	 */
	@Override
	protected boolean handleObjectSet(String memberName, Object value) {
		boolean handled = false;
		if ("videoListener" == memberName) {
			listener = (LuaTable) value;
			legacyListener = false;
			handled = true;
		} else {
			handled = super.handleObjectSet(memberName, value);
		}
		return handled;
	}

	@Override
	protected Object lookupSpecial(String key) {
		// Lets scripts read back the listener table.
		return "videoListener" == key ? listener : super.lookupSpecial(key);
	}

	/**
	 * Calls the listener's videoListener function (legacy form) or its videoResult function with
	 * (self, code), the code as a Double because Lua numbers are doubles. Example: stopVideo calls
	 * sendResult(3), so a new-style listener runs videoResult(self, 3.0).
	 */
	void sendResult(int resultCode) {
		Object[] args = new Object[] { this, Double.valueOf(resultCode) };
		if (legacyListener) {
			invokeScriptFunction(listener, "videoListener", args);
		} else {
			invokeScriptFunction(listener, "videoResult", args);
		}
	}

	/**
	 * Reaching the end goes through the same teardown as a user stop, reporting
	 * VIDEO_PLAYBACK_ENDED.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		stopVideo();
	}

	/**
	 * Maps player errors to script result codes. Info codes return true as handled without
	 * notifying scripts; real errors and unknown codes return false, leaving VideoView to apply
	 * its default error handling.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			sendResult(0); // VIDEO_NOT_REACHABLE
			LogDispatcher.logWarning(TAG, "Media error server died " + what
					+ ", " + extra);
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			sendResult(5); // VIDEO_PLAYBACK_ERROR
			LogDispatcher.logWarning(TAG,
					"Media error not valid for progessive playback " + what
							+ ", " + extra);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			sendResult(5); // VIDEO_PLAYBACK_ERROR
			LogDispatcher.logWarning(TAG, "Media error unknown " + what + ", "
					+ extra);
			break;
		/* Not an error: info only */
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			LogDispatcher.logError(TAG, "Media info bad interleaving " + what
					+ ", " + extra);
			return true;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			LogDispatcher.logError(TAG, "Media info not seekable " + what
					+ ", " + extra);
			return true;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			LogDispatcher.logError(TAG, "Media info video track lagging "
					+ what + ", " + extra);
			return true;
		default:
			LogDispatcher.logError(TAG, "Unknown error: " + what + ", " + extra);
		}
		return false;
	}

	/**
	 * Preparation counts as a successful start: the pending timeout check is cancelled and the
	 * controls are shown for 30 s.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		handler.removeCallbacks(timeoutTask);
		mediaController.show(30000);
	}

	/**
	 * Checks Wi-Fi, arms the timeout, then either resumes a paused position or loads a source and
	 * lays out the player. Source order: high quality when Wi-Fi is connected, else low quality,
	 * else high quality only for a local fallback source, else VIDEO_PLAYBACK_ERROR. Example: on
	 * mobile data with only an HQ http URL and no fallback flag, it reports code 5 and returns.
	 */
	final void startPlayback() {
		ConnectivityManager manager = (ConnectivityManager) M2ActiveClient.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiOnly && !wifiInfo.isConnected()) {
			sendResult(1); // VIDEO_NO_WIFI_AVAILABLE
			LogDispatcher.logWarning(TAG, "Can't play, Wifi is switched off");
		} else {
			// Armed before any branch below, so a start that never prepares reports
			// VIDEO_START_TIMEOUT after playbackTimeout ms.
			handler.postDelayed(timeoutTask, playbackTimeout);
			// Resume after pause: the source is already loaded, so it seeks and starts without
			// redoing the layout. If seeking isn't possible, the source is reloaded from the start
			// below.
			if (resumePosition > 0 && videoView.canSeekForward()) {
				videoView.seekTo(resumePosition);
				resumePosition = 0;
				videoView.start();
			} else {
				if (wifiInfo.isConnected() && (highQualityUrl != null)) {
					if (highQualityUrl.startsWith("content://")
							&& mediaUri != null) {
						videoView.setVideoURI(mediaUri);
					} else {
						videoView.setVideoPath(highQualityUrl);
					}
				} else {
					if (lowQualityUrl != null) {
						if (lowQualityUrl.startsWith("content://")
								&& mediaUri != null) {
							videoView.setVideoURI(mediaUri);
						} else {
							videoView.setVideoPath(lowQualityUrl);
						}
					} else if (useFallbackSource && highQualityUrl != null) {
						if (highQualityUrl.startsWith("content://")
								&& mediaUri != null) {
							videoView.setVideoURI(mediaUri);
						} else {
							videoView.setVideoPath(highQualityUrl);
						}
					} else {
						sendResult(5); // VIDEO_PLAYBACK_ERROR
						LogDispatcher.logWarning(TAG,
								"Can't play, source not set");
						return;
					}
				}

				// Fullscreen: hide the status bar, remember and then force landscape, and replace
				// the whole activity content with the VideoView, keeping the old root for
				// stopVideo.
				if (viewType == 1) {
					M2ActiveClient.getInstance().getWindow()
							.setFlags(LayoutParams.FLAG_FULLSCREEN,
									LayoutParams.FLAG_FULLSCREEN);

					savedOrientation = M2ActiveClient.getInstance()
							.getRequestedOrientation();

					M2ActiveClient.getInstance()
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);

					params.gravity = Gravity.CENTER;

					// Has to be captured before setContentView replaces it.
					savedContent = M2ActiveClient.getInstance().getRootView().getView();
					M2ActiveClient.getInstance().setContentView(videoView,
							params);
				} else {
					// A single child means only the thumbnail is there; adding the VideoView again
					// would throw because it would already have a parent.
					if (container.getChildCount() == 1) {
						// The VideoView takes the widget view's layout params so it fills the same
						// slot as the thumbnail.
						videoView.setLayoutParams(view.getLayoutParams());
						container.addView(videoView);
					}

					thumbnail.setVisibility(View.GONE);
					videoView.setVisibility(View.VISIBLE);
				}

				// Focus goes to the VideoView so its KeyHandler receives Back and D-pad keys.
				videoView.requestFocus();
				videoView.start();
			}
		}
	}

	/**
	 * Draws a right-pointing equilateral triangle centred on the bitmap, with a circumradius of a
	 * quarter of the shorter side; h is sin 60°. Example: 200×100 gives centre (100,50), q=25,
	 * apex (125,50), and a back edge at x=87.5 from y≈28.3 to 71.7.
	 */
	private Drawable createPlayIcon(int width, int height) {
		// Integer division, so odd sizes round the centre down, e.g. a width of 201 gives x=100.
		float x = width / 2;
		float y = height / 2;
		final float h = 0.866025403784F;
		float q = Math.min(width, height) / 4.0F;

		float apexX = x + q;
		float leftX = x - 0.5F * q;

		float topY = y - h * q;
		float bottomY = y + h * q;

		Path path = new Path();
		path.moveTo(apexX, y);
		path.lineTo(leftX, topY);
		path.lineTo(leftX, bottomY);
		path.close();

		// PathShape scales the path from this width×height space to the drawable's bounds, so the
		// icon keeps its proportions when stretched.
		ShapeDrawable normal = new ShapeDrawable(new PathShape(path,
				width, height));
		normal.getPaint().setColor(0x80FFFFFF);
		normal.getPaint().setStyle(Paint.Style.FILL);
		normal.getPaint().setAntiAlias(true);

		// A thin dark outline layered above the state fill.
		ShapeDrawable shadow = new ShapeDrawable(new PathShape(path, width,
				height));
		shadow.getPaint().setColor(0x90111111);
		shadow.getPaint().setStyle(Paint.Style.STROKE);
		shadow.getPaint().setStrokeWidth(1.0F);
		shadow.getPaint().setAntiAlias(true);

		ShapeDrawable highlighted = new ShapeDrawable(new PathShape(path,
				width, height));
		highlighted.getPaint().setColor(0xffffffff);
		highlighted.getPaint().setStyle(Paint.Style.FILL);
		highlighted.getPaint().setAntiAlias(true);

		ShapeDrawable pressed = new ShapeDrawable(new PathShape(path, width,
				height));
		pressed.getPaint().setColor(0xBBFFFFFF);
		pressed.getPaint().setStyle(Paint.Style.FILL);
		pressed.getPaint().setAntiAlias(true);

		StateListDrawable states = new StateListDrawable();

		// StateListDrawable uses the first matching entry, so pressed must precede focused and the
		// empty default must come last.
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] { android.R.attr.state_focused }, highlighted);
		states.addState(new int[] {}, normal);

		Drawable[] parts = new Drawable[] { states, shadow };

		return new LayerDrawable(parts);
	}

	/**
	 * Records the position even when the player can't pause, so the next play seeks there; the
	 * timeout is cancelled only when it actually pauses.
	 */
	private void pausePlayback() {
		resumePosition = videoView.getCurrentPosition();
		if (videoView.canPause()) {
			handler.removeCallbacks(timeoutTask);
			videoView.pause();
		}
	}

	/**
	 * Tears down in a fixed order: forget the resume point, cancel the timeout, stop the player,
	 * report VIDEO_PLAYBACK_ENDED, then undo the layout. It is reached from completion, the Back
	 * key, the stop function and releaseResources, so it also runs when nothing is playing.
	 */
	final void stopVideo() {
		resumePosition = 0;
		handler.removeCallbacks(timeoutTask);
		videoView.stopPlayback();
		sendResult(3); // VIDEO_PLAYBACK_ENDED
		// savedContent is non-null only after fullscreen playback started, so a stop before any
		// play takes the embedded branch.
		if (viewType == 1 && savedContent != null) {
			M2ActiveClient.getInstance().getWindow()
					.clearFlags(LayoutParams.FLAG_FULLSCREEN);
			M2ActiveClient.getInstance().setRequestedOrientation(
					savedOrientation);
			M2ActiveClient.getInstance().setContentView(savedContent);

			// Cleared so a repeated stop doesn't restore the content again.
			savedContent = null;
			thumbnail.requestFocus();
		} else {
			thumbnail.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
			thumbnail.requestFocus();
		}
	}

	/**
	 * http(s) URLs are fetched asynchronously with this widget as the result listener (see
	 * onComplete); other strings, FileEntry and ImageSource values are read at once from the image
	 * cache under ImageManager's key. NewAction calls this right after construction.
	 */
	private void loadThumbnail() {
		if (thumbnailSource != null) {
			if (thumbnailSource instanceof String || thumbnailSource instanceof FileEntry || thumbnailSource instanceof ImageSource) {
				// If image is located on the web, load it in the background
				if (thumbnailSource instanceof String
						&& (((String) thumbnailSource).startsWith("http://")
								|| ((String) thumbnailSource)
										.startsWith("https://"))) {
					GetOperation op = new GetOperation(
							(String) thumbnailSource);
					op.setResultListener(this);
					ImageManager.getInstance().loadHttp(op, "m2a-images");
				} else {
					String key = ImageManager.getInstance().getKey(
							thumbnailSource);

					BitmapImage bitmapImage = ImageManager.getInstance()
							.getCachedImage(key);
					if (bitmapImage == null) {
						LogDispatcher.logError(TAG, "Image failed to load.");
					} else {
						showThumbnail(bitmapImage.getBitmap());
					}
				}
			}
		}
	}

	/**
	 * Overlays the play icon, sized to the bitmap, on the thumbnail image. The drawable is built
	 * here but set through runOnUiThread, so the view is touched only on the UI thread, whichever
	 * thread delivered the bitmap.
	 */
	private void showThumbnail(Bitmap bitmap) {
		BitmapDrawable normalImage = new BitmapDrawable(
				thumbnail.getResources(), bitmap);
		normalImage.setGravity(Gravity.CENTER);

		Drawable[] layers = new Drawable[] {
				normalImage,
				createPlayIcon(bitmap.getWidth(),
						bitmap.getHeight()) };
		LayerDrawable layersDrawable = new LayerDrawable(layers);

		M2ActiveClient.getInstance().runOnUiThread(
				new ThumbnailRunnable(layersDrawable));
	}

	/**
	 * Stops playback and restores any fullscreen state before the base class releases the view.
	 */
	@Override
	public void releaseResources() {
		stopVideo();
		super.releaseResources();
	}

	/**
	 * Completion of the thumbnail GET. A status of 0 is treated as success, and the image is read
	 * from the cache under the URL with its scheme stripped; any other status logs a warning and
	 * leaves the thumbnail without an image.
	 */
	@Override
	public void onComplete(HttpOperation operation, int httpStatusCode) {
		if (httpStatusCode == 0) {
			BitmapImage bitmapImage = ImageManager.getInstance()
					.getCachedImage(
							ImageComponent
									.stripScheme((String) thumbnailSource));
			showThumbnail(bitmapImage.getBitmap());
		} else {
			LogDispatcher.logWarning(TAG, "Cannot load web image: "
					+ operation.getUrl() + " return status: "
					+ operation.getHttpStatusCode());
			return;
		}
	}

	/**
	 * Carries a prepared drawable onto the UI thread and drops its reference after use.
	 */
	class ThumbnailRunnable implements Runnable {
		private Drawable drawable;

		public ThumbnailRunnable(Drawable d) {
			this.drawable = d;
		}

		@Override
		public void run() {
			thumbnail.setImageDrawable(drawable);
			drawable = null;
		}
	}

	/**
	 * Lua play(self): takes exactly one argument, the widget, and returns no values.
	 */
	private static final class PlayAction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argCount) {
			if (1 != argCount) {
				throw new ArgumentCountException(1, argCount,
						"self");
			}
			VideoWidget videoWidget = (VideoWidget) args.get(0);
			videoWidget.startPlayback();
			return 0;
		}
	}

	/**
	 * Lua pause(self): saves the position for a later play.
	 */
	private static final class PauseAction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argCount) {
			if (1 != argCount) {
				throw new ArgumentCountException(1, argCount,
						"self");
			}
			VideoWidget videoWidget = (VideoWidget) args.get(0);
			videoWidget.pausePlayback();
			return 0;
		}
	}

	/**
	 * Lua stop(self): same teardown as the Back key.
	 */
	private static final class StopAction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argCount) {
			if (1 != argCount) {
				throw new ArgumentCountException(1, argCount,
						"self");
			}
			VideoWidget videoWidget = (VideoWidget) args.get(0);
			videoWidget.stopVideo();
			return 0;
		}
	}

	/**
	 * VideoView.new(viewType, config), with numbers passed as Doubles. A third argument selects
	 * the deprecated listener form, anything beyond it is ignored, and fewer than two arguments
	 * throw. Pushes the new widget as the single return value.
	 */
	private static final class NewAction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argCount) {
			if (2 == argCount) {
				int viewType = ((Double) args.get(0)).intValue();
				LuaTable config = (LuaTable) args.get(1);

				VideoWidget videoWidget = new VideoWidget(viewType, config,
						null);
				args.push(videoWidget);

				// Runs after the push; a web thumbnail arrives later through onComplete.
				videoWidget.loadThumbnail();
			} else if (argCount >= 3) {
				LogDispatcher
						.logDeprecated(
								"VideoView.new(viewType, config, videoListener)",
								LogDispatcher.Kinds.kindMethod,
								"VideoView.new(viewType, config)");

				int viewType = ((Double) args.get(0)).intValue();
				LuaTable config = (LuaTable) args.get(1);
				LuaTable listener = (LuaTable) args.get(2);

				VideoWidget videoWidget = new VideoWidget(viewType, config,
						listener);
				args.push(videoWidget);

				videoWidget.loadThumbnail();
			} else {
				throw new ArgumentCountException(2, argCount,
						"viewType, config");
			}
			return 1;
		}
	}
}
