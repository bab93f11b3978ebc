/*
 * Caches decoded Android bitmaps under string keys and lets Kahlua Lua scripts load, resize,
 * download, query and drop them. toKey turns each image reference (resource string, URL,
 * ImageSource or FileEntry) into a key. load and fetchImage read the bytes, decodeImage decodes a
 * plain or nine-patch bitmap scaled by a density parsed from the file name, and putImage stores
 * it. HTTP images go through loadHttp, which records the key in the loading and operations tables
 * and routes completion through onComplete, which decodes the downloaded file. All of this state
 * lives in shared hashtables keyed by image key, and referenceCounts lets dropImage and load's
 * out-of-memory path skip recycling retained bitmaps. initialize must run before getInstance
 * returns a non-null manager.
 */
package com.jallador.m2active.client.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.media.BitmapImage;
import com.jallador.m2active.client.android.media.DeferredImage;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.b.errors.ArgumentTypeException;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.util.ResourceUtil;
import com.jallador.m2active.client.http.GetOperation;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.OperationExecutor;
import com.jallador.m2active.client.http.OperationListener;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

public class ImageManager extends ScriptModule implements OperationListener {
	private static final String TAG = ImageManager.class.getSimpleName();

	/**
	 * Singleton set by initialize; stays null until then.
	 */
	private static ImageManager instance = null;

	public static final void initialize() {
		registerClass("ImageManager", ImageManager.class);

		// These values are the scaleMode cases of createThumbnail: 0 centers without scaling, 1
		// fits inside the box, 2 fills and crops, and 3 stretches each axis separately.
		defineValue("SCALE_CENTER", new Double(0.0));
		defineValue("SCALE_ASPECT_FIT", new Double(1.0));
		defineValue("SCALE_ASPECT_FILL", new Double(2.0));
		defineValue("SCALE_STRETCH", new Double(3.0));

		defineFunction("loadImage", new LoadImageFunction());
		defineFunction("dropImage", new DropImageFunction());
		defineFunction("dropImageGroup", new DropImageGroupFunction());
		defineFunction("imageLoaded", new ImageLoadedFunction());
		defineFunction("imageLoading", new ImageLoadingFunction());
		defineFunction("loadHttpImage", new LoadHttpImageFunction());
		defineFunction("loadResizedImage", new LoadResizedImageFunction());

		// The script functions dereference ImageManager.instance when called, so it must be
		// assigned before any script can call them.
		instance = new ImageManager();
		finishClassValue((Object)instance);
	}

	@Override
	protected String getModuleName() {
		return "ImageManager";
	}

	public static final ImageManager getInstance() {
		return instance;
	}

	/**
	 * Storing a key ends its loading state and fires, once, any StringCallback registered by
	 * getCachedImageOrWait. An existing image under the same key is replaced without being
	 * recycled.
	 */
	public void putImage(String key, BitmapImage image) {
		images.put(key, image);
		loading.remove(key);
		operations.remove(key);

		// Removing rather than reading the callback makes it one-shot.
		StringCallback callback = (StringCallback)callbacks.remove(key);

		if (callback != null) {
			callback.onValue(key);
		}
	}

	private static ImageRequest buildRequest(Object imageReference, ScaleParams scale) {
		ImageManager manager = ImageManager.getInstance();
		ImageRequest request = newRequest(manager.toKey(imageReference));

		if (imageReference instanceof String && ((String)imageReference).startsWith("res://")) {
			request.resource = true;
		}

		if (scale != null) {
			request.scale = scale;
			request.key = new StringBuilder().append(request.path).append(".").append(scale.width).append("x").append(
					scale.height).append(".").append(scale.scalingMode).toString();
		}

		return request;
	}

	/**
	 * Key and path start out equal, and cache defaults to true, so a request built here stores its
	 * image.
	 */
	private static ImageRequest newRequest(String key) {
		ImageRequest request = new ImageRequest();
		request.key = key;
		request.path = request.key;

		return request;
	}

	/**
	 * Returns the key when an image is cached or was just decoded, and null otherwise.
	 */
	public String getKey(Object imageReference, ScaleParams scale) {
		ImageRequest request = buildRequest(imageReference, scale);
		return load(imageReference, request);
	}

	public String getKey(Object imageReference) {
		return getKey(imageReference, null);
	}

	/**
	 * With shouldCache false the image is decoded and returned but not put in the images table.
	 */
	public BitmapImage getImage(Object imageReference, boolean shouldCache) {
		ImageRequest request = buildRequest(imageReference, null);
		request.cache = shouldCache;
		return fetchImage(imageReference, request);
	}

	/**
	 * Returns request.key only when an image was obtained. An empty key, a key whose HTTP download
	 * is still running, or a failed decode gives null.
	 */
	public String load(Object imageReference, ImageRequest request) {
		String key = null;

		if (request.key != null && request.key.length() != 0) {
			BitmapImage image = null;
			// A new load of a key lifts any earlier drop of it recorded in cancelled.
			this.cancelled.remove(request.key);

			try {
				image = fetchImage(imageReference, request);
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
				Set<String> keys = this.images.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext()) {
					String cachedKey = (String)it.next();
					BitmapImage cachedImage = (BitmapImage)this.images.get(cachedKey);
					if (referenceCounts.get(cachedImage) == null) {
						LogDispatcher.logDebug(TAG, "Recycling " + cachedImage.getName());
						Bitmap b = cachedImage.getBitmap();
						b.recycle();
					}
				}
				this.images.clear();
				image = null;
				try {
					image = fetchImage(imageReference, request);
				} catch (OutOfMemoryError oome) {
					// still out of memory
				}
			}
			if (image != null) {
				key = request.key;
			}
		}

		return key;
	}

	/**
	 * A cache hit is returned directly. A key present in loading yields null, so an in-flight
	 * download is never decoded twice. Strings are read from request.path, which has no scheme
	 * prefix and no size suffix.
	 */
	private BitmapImage fetchImage(Object imageReference, ImageRequest request) {
		BitmapImage image = (BitmapImage)this.images.get(request.key);

		if (image == null && !this.loading.containsKey(request.key)) {
			if (imageReference instanceof String) {
				image = decodeImage(ResourceUtil.loadBytes(request.path), request);
			} else {
				if (imageReference instanceof ImageSource) {
					ImageSource source = (ImageSource)imageReference;

					// Only source type 1 is read here; any other ImageSource gives null.
					if (source.getSourceType() == 1) {
						image = decodeImage(ResourceUtil.loadBytes(source.getPath()), request);
					}
				} else {
					try {
						// Only jpeg and png entries are decoded. Read failures are logged and give
						// null.
						if (imageReference instanceof FileEntry) {
							FileEntry file = (FileEntry)imageReference;

							if (file.getMimeType() == "image/jpeg" || file.getMimeType() == "image/png") {
								image = decodeImage(file.getBytes(), request);
							}
						}
					} catch (FileNotFoundException e) {
						LogDispatcher.logWarning(TAG, "File not found: " + request.key);
					} catch (IOException e) {
						LogDispatcher.logError(TAG, "Read error", e);
					}
				}
			}
		}
		return image;
	}

	/**
	 * Null bytes give null. A decode Exception is logged and gives null, but OutOfMemoryError is
	 * not an Exception and reaches the handler in load. Caching happens after thumbnailing, so the
	 * suffixed key holds the resized bitmap.
	 */
	public BitmapImage decodeImage(byte[] imageData, ImageRequest request) {
		BitmapImage image = null;

		if (imageData != null) {
			try {
				image = decodeBitmap(imageData, request);

				if (image != null) {
					if (request.scale != null) {
						image = createThumbnail(image, request.scale.width, request.scale.height, request.scale.scalingMode);
					}

					if (request.cache) {
						putImage(request.key, image);
					}
				}
			} catch (Exception ex) {
				LogDispatcher.logError(TAG, "Error loading image " + request.key, ex);
			}
		}

		return image;
	}

	/**
	 * Decodes at natural size and caches under the given key, because newRequest leaves cache
	 * true. getScale reads the density from that key.
	 */
	public BitmapImage decodeNamedImage(String key, byte[] imageData) {
		ImageRequest request = newRequest(key);

		return decodeImage(imageData, request);
	}

	public String toKey(Object imageReference) {
		String key = null;

		if (imageReference instanceof String) {
			key = String.valueOf(imageReference);

			if (key.startsWith("res://")) {
				key = key.substring(6);
			} else if (key.startsWith("http://")) {
				key = key.substring(7);
			} else if (key.startsWith("https://")) {
				key = key.substring(8);
			}
		} else if (imageReference instanceof ImageSource) {
			Uri uri = ((ImageSource)imageReference).getUri();
			FileEntry file = ((ImageSource)imageReference).getMediaFile();

			if (file != null) {
				key = getLocalPath(file);
			} else if (uri != null) {
				key = uri.toString();
				if (key.startsWith("file:///")) {
					key = key.substring(8);
				}
			}
		} else if (imageReference instanceof FileEntry) {
			key = getLocalPath((FileEntry)imageReference);
		}
		return key;
	}

	/**
	 * Strips a known root prefix, so "internal/img/a.png" gives "img/a.png". A path with none of
	 * these prefixes gives null, and load then returns null.
	 */
	private String getLocalPath(FileEntry file) {
		String key = null;
		String localPath = file.getPath();

		if (localPath.startsWith("res://")) {
			key = localPath.substring(6);
		}
		if (localPath.startsWith("external/")) {
			key = localPath.substring(9);
		}
		if (localPath.startsWith("internal/")) {
			key = localPath.substring(9);
		}
		if (localPath.startsWith("tmp/")) {
			key = localPath.substring(4);
		}
		return key;
	}

	/**
	 * Target size is first clamped to the source size. The bitmap is then scaled by mode and
	 * center-cropped, or the target shrinks to the scaled size. For a 400x200 source and 100x100
	 * target: mode 2 scales by 0.5 to 200x100 and crops x from 50. Mode 1 scales by 0.25 to 100x50
	 * and shrinks the height to 50. Mode 0 crops the central 100x100. Mode 3 scales by 0.25 and
	 * 0.5 to exactly 100x100.
	 */
	private BitmapImage createThumbnail(BitmapImage src, int width, int height, int scaleMode) {
		Bitmap bitmap = src instanceof DeferredImage ? ((DeferredImage)src).getBitmap() : src.getBitmap();
		BitmapImage thumbnail;

		if(bitmap == null) {
			LogDispatcher.logError(TAG, "Invalid source bitmap");
			thumbnail = null;
			return thumbnail;
		}
		// A zero dimension is rejected before it can produce a zero scale factor.
		if ((width == 0) || (height == 0)) {
			LogDispatcher.logError(TAG, "Invalid size <" + width + ", " + height + ">");
			thumbnail = null;
			return thumbnail;
		}

		float sWidth = bitmap.getWidth();
		float sHeight = bitmap.getHeight();

		if (width > sWidth) {
			width = (int)sWidth;
		}
		if (height > sHeight) {
			height = (int)sHeight;
		}

		float widthScale = width / sWidth;
		float heightScale = height / sHeight;
		float widthFitScale;
		float heightFitScale;

		switch (scaleMode) {
			case 0:
				widthFitScale = heightFitScale = 1;
				break;
			case 1:
				if (heightScale < widthScale) {
					heightFitScale = heightScale;
					widthFitScale = heightScale;
				} else {
					heightFitScale = widthScale;
					widthFitScale = widthScale;
				}
				break;
			case 2:
				if (heightScale > widthScale) {
					widthFitScale = heightScale;
					heightFitScale = heightScale;
				} else {
					widthFitScale = widthScale;
					heightFitScale = widthScale;
				}
				break;
			case 3:
				widthFitScale = width / sWidth;
				heightFitScale = height / sHeight;
				break;
			default:
				LogDispatcher.logError(TAG, "Invalid scale mode " + scaleMode);
				thumbnail = null;
				return thumbnail;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(widthFitScale, heightFitScale);
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap can return the source itself when nothing changes, so the source is
		// recycled only when a new bitmap came back.
		if (!bitmap.equals(scaledBitmap)) {
			bitmap.recycle();
		}
		bitmap = scaledBitmap;

		boolean cropped = false;

		int cropX = 0;
		int cropY = 0;

		// Offsets split the excess evenly, so the crop keeps the center.
		if (bitmap.getWidth() > width) {
			cropped = true;
			cropX = (bitmap.getWidth() - width) / 2;
		}
		if (bitmap.getHeight() > height) {
			cropped = true;
			cropY = (bitmap.getHeight() - height) / 2;
		}
		// Mode 1, or any clamped case, can leave the bitmap smaller than the target. Shrinking the
		// target keeps the crop rectangle inside the bitmap.
		if (bitmap.getWidth() < width) {
			cropped = true;
			width = bitmap.getWidth();
		}
		if (bitmap.getHeight() < height) {
			cropped = true;
			height = bitmap.getHeight();
		}

		if (cropped) {
			Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, width, height);
			if (!croppedBitmap.equals(bitmap)) {
				bitmap.recycle();
			}

			bitmap = croppedBitmap;
		}

		// Any exception while compressing the bitmap to JPEG into a byte stream yields null
		// instead of a thumbnail.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

			thumbnail = new BitmapImage();
			thumbnail.setBitmap(bitmap);
			return thumbnail;
		} catch (Exception e) {
			LogDispatcher.logError(TAG, "Exception creating image thumbnail", e);
		}

		return null;
	}

	/**
	 * Picks the smaller of the rounded height and width ratios, or 1 when the image already fits.
	 * For 1000x800 into 200x300, the ratios round to 3 and 5, giving 3. A ratio under 0.5 rounds
	 * to 0, which BitmapFactory treats like 1.
	 */
	private int calcSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;

		if ((width > reqWidth) || (height > reqHeight)) {
			inSampleSize = Math.round((float)height / reqHeight);
			int widthInSampleSize = Math.round((float)width / reqWidth);

			if (inSampleSize >= widthInSampleSize) {
				inSampleSize = widthInSampleSize;
			}
		}

		return inSampleSize;
	}

	private BitmapFactory.Options decodeOptions(byte[] imageData, ScaleParams scale, double quality) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		if (scale != null) {
			// A bounds-only decode reads the dimensions without allocating pixels. The flag is
			// then cleared so the same options can drive the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			options.inJustDecodeBounds = false;
			int width = options.outWidth;
			int height = options.outHeight;

			// The bounds are adjusted by the same density factor decodePlain applies, so the
			// sample size matches the post-density size. -1 means the name carried no density.
			if (-1.0 != quality) {
				float factor = (float)(M2ActiveClient.displayDensity / quality);

				width = (int)(width * factor);
				height = (int)(height * factor);
			}

			options.inSampleSize = calcSampleSize(width, height, scale.width, scale.height);
		}

		return options;
	}

	private BitmapImage decodeBitmap(byte[] imageData, ImageRequest request) {
		// Only keys ending in ".9.png" go the nine-patch route. Resized keys carry a size suffix,
		// so they never match.
		if (request.key.endsWith(".9.png")) {
			return decodeNinePatch(imageData, request);
		}

		return decodePlain(imageData, request);
	}

	/**
	 * Options are built only for a nonzero scaling mode; without them the decode is full size. The
	 * result is then scaled by displayDensity divided by the density from getScale, so a name
	 * carrying 320 on a displayDensity of 160 gives a factor near 0.5.
	 */
	private BitmapImage decodePlain(byte[] imageData, ImageRequest request) {
		Bitmap bitmap = null;
		double quality = getScale(request);
		BitmapFactory.Options options = null;

		if ((request.scale != null) && (request.scale.scalingMode != 0)) {
			// The density is truncated to int here, which leaves -1 unchanged.
			options = decodeOptions(imageData, request.scale, (int)quality);
		}

		Bitmap decoded = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		if (decoded != null) {
			float factor;
			if (quality != -1.0) {
				factor = computeScale(decoded, (float)(M2ActiveClient.displayDensity / quality), false);
			} else {
				factor = 1.0F;
			}

			// scaleMatrix is static and shared by both decode paths, so it is reset before each
			// use.
			scaleMatrix.reset();
			scaleMatrix.setScale(factor, factor);

			int sWidth = decoded.getWidth();
			int sHeight = decoded.getHeight();

			int width = sWidth < 1 ? 1 : sWidth;
			int height = sHeight < 1 ? 1 : sHeight;

			try {
				bitmap = Bitmap.createBitmap(decoded, 0, 0, width, height, scaleMatrix, true);
			} catch (IllegalArgumentException iae) {
				LogDispatcher.logWarning(TAG, "Something scaled to 0 ?\nsWidth: " + sWidth + " sHeight: " + sHeight + " factor: " + Float.toString(factor));
			}
			// The decoded bitmap is recycled only when createBitmap returned a different object.
			if (bitmap != decoded) {
				decoded.recycle();
			}
		} else {
			LogDispatcher.logWarning(TAG, "Image bytes could not be decoded");
			return null;
		}

		BitmapImage image = new BitmapImage();

		image.setBitmap(bitmap);
		image.setName(request.path);
		return image;
	}

	/**
	 * Decodes the whole file including its one-pixel marker border. It strips the border while
	 * scaling, then reads the markers from the unscaled source and rescales their positions to the
	 * drawing size to build the serialized chunk.
	 */
	private BitmapImage decodeNinePatch(byte[] imageData, ImageRequest request) {
		Bitmap sourceBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		Bitmap drawingBitmap = null;
		double quality = getScale(request);
		float factor;
		if (quality != -1.0) {
			factor = computeScale(sourceBitmap, (float)(M2ActiveClient.displayDensity / quality), true);
		} else {
			factor = 1.0F;
		}

		scaleMatrix.reset();
		scaleMatrix.setScale(factor, factor);

		try {
			// Offset 1,1 and size minus 2 drop the marker border from the drawn bitmap.
			drawingBitmap = Bitmap.createBitmap(sourceBitmap, 1, 1, sourceBitmap.getWidth() - 2, sourceBitmap.getHeight() - 2, scaleMatrix, true);
		} catch (IllegalArgumentException iae) {
			LogDispatcher.logWarning(TAG, "Something scaled to 0 ?\nsWidth: " + (sourceBitmap.getWidth() - 2) + " sHeight: " + (sourceBitmap.getHeight() - 2) + " factor: " + Float.toString(factor));
		}
		// Stretch divs come from the top row (x) and the left column (y). Padding comes from the
		// bottom row and the right column.
		int[] chunkX = findPatchMarkers(sourceBitmap, false, false, drawingBitmap.getWidth());
		int colW = countPatches(chunkX, drawingBitmap.getWidth());

		int[] chunkY = findPatchMarkers(sourceBitmap, true, false, drawingBitmap.getHeight());
		int rowH = countPatches(chunkY, drawingBitmap.getHeight());

		int[] paddingX = findPatchMarkers(sourceBitmap, false, true, drawingBitmap.getWidth());
		int[] paddingY = findPatchMarkers(sourceBitmap, true, true, drawingBitmap.getHeight());

		// The source is recycled only after every findPatchMarkers call, since each reads its
		// pixels.
		if (drawingBitmap != sourceBitmap) sourceBitmap.recycle();

		// One color entry per patch region, all set to fillColor.
		final int[] colors = new int[(colW * rowH)];
		Arrays.fill(colors, fillColor);

		// Without padding markers the padding spans the whole drawing. A single marker sets only
		// the left or top edge.
		int padTop = 0;
		int padLeft = 0;
		int padRight = drawingBitmap.getWidth() - 1;
		int padBottom = drawingBitmap.getHeight() - 1;

		if(paddingX.length > 0) {
			padLeft = paddingX[0];
			if(paddingX.length > 1) {
				padRight = paddingX[paddingX.length -1];
			}
		}
		if(paddingY.length > 0) {
			padTop = paddingY[0];
			if(paddingY.length > 1) {
				padBottom = paddingY[paddingY.length -1];
			}
		}

		// Serialized nine-patch chunk: header bytes, padding, then x divs, y divs and colors
		ByteBuffer buffer = ByteBuffer.allocate(32 + (chunkX.length * 4) + (chunkY.length * 4) + (colors.length * 4));
		buffer.order(ByteOrder.nativeOrder());

		// A leading byte of 1, the counts of x divs, y divs and colors as single bytes, then seven
		// ints (zero, zero, four padding values, zero) make 4 + 28 = 32 header bytes, matching the
		// allocation.
		buffer.put((byte)1);
		buffer.put((byte)chunkX.length);
		buffer.put((byte)chunkY.length);
		buffer.put((byte)colors.length);

		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(padLeft);
		buffer.putInt(padRight);
		buffer.putInt(padTop);
		buffer.putInt(padBottom);
		buffer.putInt(0);

		for(int iX : chunkX) {
			buffer.putInt(iX);
		}

		for(int iY : chunkY) {
			buffer.putInt(iY);
		}

		for(int color : colors) {
			buffer.putInt(color);
		}


		byte[] chunk = buffer.array();

		// A failed chunk check is only logged; the chunk is still used.
		if (!NinePatch.isNinePatchChunk(chunk)) {
			LogDispatcher.logWarning(TAG, "Invalid scaled NinePatch chunk for :" + request.key);
		}

		// toDrawable builds a nine-patch drawable from this image's bitmap, chunk and padding.
		return new DeferredImage(drawingBitmap, chunk, new Rect(padLeft, padTop, padRight, padBottom), request.key);
	}

	/**
	 * Counts regions from alternating start and end markers: one per pair, plus a leading region
	 * if the first marker is past 0, a trailing one if the last is short of maxSegment, and one
	 * per gap wider than 1. Markers [10,20] over 50 give 1+1+1 = 3. An empty array throws on
	 * chunk[0].
	 */
	private int countPatches(int[] chunk, int maxSegment) {

		int patchCount = chunk.length >> 1;

		if (chunk[0] > 0) {
			patchCount++;
		}

		if (chunk[chunk.length - 1] < maxSegment) {
			patchCount++;
		}

		if (chunk.length > 2)
		{
			int lastValue = chunk[1];

			for (int i = 2; i < chunk.length; i++)
			{
				if (chunk[i] - lastValue > 1)
				{
					patchCount++;
				}

				lastValue = chunk[i];
			}
		}
		return patchCount;
	}

	/**
	 * Walks one border line from pixel 1 to size minus 2 and records each switch between
	 * transparent and non-transparent. isHorizontal true walks a column (left, or right for
	 * padding); false walks a row (top, or bottom for padding). Positions are rescaled as
	 * i*chunkSize/farSide, so with farSide 100 and chunkSize 50, an opaque run from i=20 to 39
	 * gives 10 and 20.
	 */
	private int[] findPatchMarkers(Bitmap sourceBitmap, boolean isHorizontal, boolean isPadding, int chunkSize) {
		int[] patchList = new int[chunkSize];
		boolean isPatch = false;
		int x = 0;
		int y = 0;
		int segmentCount = 0;
		int farSide;
		if(isHorizontal) {
			farSide = sourceBitmap.getHeight() - 2;
			y = 1;
			if(isPadding) {
				x = sourceBitmap.getWidth() - 1;
			}
		} else {
			farSide = sourceBitmap.getWidth() - 2;
			x = 1;
			if(isPadding) {
				y = sourceBitmap.getHeight() - 1;
			}
		}

		double delta = (double) farSide / (double) chunkSize;
		int i = 0;
		int lastOutPos = -1;

		// At most chunkSize markers fit in patchList.
		while(i <= farSide && segmentCount < chunkSize) {

			// a marker starts or ends wherever the border pixel's alpha changes
			if(((sourceBitmap.getPixel(x,y) & 0xff000000) != 0) != isPatch) {
				int outPos = (int) (((double)i) / delta);

				if (isPatch) {
					isPatch = false;
				} else {
					isPatch = true;
				}

				// Rounding can map two switches to the same scaled position. The later one is
				// bumped by one to keep divs distinct, except at the far end, where it is only
				// logged.
				if(outPos == lastOutPos && outPos < farSide - 1) {
					outPos++;
				} else if(outPos == lastOutPos) {
					LogDispatcher.logWarning(TAG, "potential rounding issue on 9 patch markers.");
				}
				patchList[segmentCount++] = outPos;
				lastOutPos = outPos;
			}
			if(isHorizontal) {
				y++;
			} else {
				x++;
			}
			i++;
		}

		// Trims the array to the markers actually found.
		int[] finalArray = new int[segmentCount];
		System.arraycopy(patchList, 0, finalArray, 0, finalArray.length);
		return finalArray;
	}

	// The source density is taken from the file name, e.g. "name.160.png"
	public double getScale(ImageRequest request) {
		double scale = -1.0D;

		String fileName = request.path.substring(0, request.path.length() - 4);

		if (fileName.endsWith(".9")) {
			fileName = fileName.substring(0, fileName.length() - 2);
		}

		int lastIndex = fileName.lastIndexOf(".");

		if (-1 != lastIndex) {
			String scaleDesc = fileName.substring(lastIndex + 1);
			try {
				scale = Integer.parseInt(scaleDesc);
			} catch (NumberFormatException e) {
				scale = -1.0D;
			}
		}

		if ((-1.0D == scale)
				&& (request.resource)) {
			scale = 72.0D;
		}

		return scale;
	}

	/**
	 * Floors the scaled height to whole pixels and returns the resulting height ratio, used for
	 * both axes. A 50-pixel height at 0.75 gives 37.5, floored to 37, so the factor is 0.74.
	 * Nine-patch sizes leave out the two border pixels, and values of 1 or less are not floored.
	 */
	private float computeScale(Bitmap bitmap, float scale, boolean isNinePatch) {
		float factor;

		float nWidth;
		float nHeight = factor = 1.0F;
		float sWidth = bitmap.getWidth();
		float sHeight = bitmap.getHeight();

		if (isNinePatch) {
			sWidth -= 2.0F;
			sHeight -= 2.0F;
		}

		nWidth = sWidth * scale;
		nHeight = sHeight * scale;

		if (nWidth > 1.0D) {
			nWidth = (float)Math.floor(nWidth);
		}
		if (nHeight > 1.0D) {
			nHeight = (float)Math.floor(nHeight);
		}

		factor = nHeight / sHeight;

		return factor;
	}

	/**
	 * Drops every key recorded for the group, then forgets the group. A null or unknown group does
	 * nothing.
	 */
	public void releaseGroup(String groupName) {
		if (groupName != null) {
			ArrayList<String> keys = (ArrayList)this.groups.get(groupName);

			if (keys != null) {
				for (int i = 0; i < keys.size(); ++i) {
					dropImage(keys.get(i));
				}
				this.groups.remove(groupName);
			}
		}
	}

	/**
	 * A null group is ignored, and the same key can be added more than once.
	 */
	private void addToGroup(String groupName, String imageKey) {
		if (groupName != null) {
			ArrayList<String> keys = (ArrayList)this.groups.get(groupName);

			if (keys == null) {
				keys = new ArrayList();
				this.groups.put(groupName, keys);
			}

			keys.add(imageKey);
		}
	}


	@Override
	public void onComplete(HttpOperation operation, int result)
	{
		// The key is the URL minus its scheme, matching loadHttp.
		String imageKey = operation.getUrl();
		imageKey = imageKey.substring(7);

		if (operation.getUrl().startsWith("https://")) {
			imageKey = operation.getUrl().substring(8);
		}

		// Result 0 counts as success. cacheFile decodes and caches the file, and putImage clears
		// the loading and operation entries.
		if ((operation.getTargetFile() != null) && (result == 0)) {
			cacheFile(imageKey, operation.getTargetFile());
		}

		// On failure the key leaves loading and operations, so a later call can start the download
		// again.
		if (result != 0) {
			if (this.loading.containsKey(imageKey)) {
				this.loading.remove(imageKey);
			}

			if (this.operations.containsKey(imageKey)) {
				this.operations.remove(imageKey);
			}
		}

		// The caller's listener, set aside by loadHttp, is removed so it is called at most once.
		if (this.listeners.containsKey(imageKey)) {
			OperationListener listener = (OperationListener)this.listeners.remove(imageKey);

			if (listener != null)
				listener.onComplete(operation, result);
		}
	}

	/**
	 * True only for a jpeg or png file that decodes. Decoding through decodeNamedImage also caches
	 * it under key.
	 */
	private boolean cacheFile(String key, FileEntry file)
	{
		boolean success = false;
		try {
			if ((file.getMimeType() == "image/jpeg" || file.getMimeType() == "image/png") &&
					(decodeNamedImage(key, file.getBytes()) != null)) {
				success = true;
			}
		} catch (FileNotFoundException e) {
			LogDispatcher.logWarning(TAG, "File not found: " + key);
		} catch (IOException e) {
			LogDispatcher.logError(TAG, "Read error", e);
		}

		return success;
	}

	public String loadUrl(String url, String group) {
		if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {
			throw new IllegalArgumentException("HTTP url required");
		}

		String key = url.substring(7);

		if (url.startsWith("https://")) {
			key = url.substring(8);
		}

		if ((!this.loading.containsKey(key)) && (!this.images.containsKey(key))) {
			key = loadHttp(new GetOperation(url), group);
		}

		return key;
	}

	public String loadHttp(HttpOperation operation, String group) {
		String url = operation.getUrl();

		if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {
			throw new IllegalArgumentException("HTTP url required");
		}

		String key = url.substring(7);

		if (url.startsWith("https://")) {
			key = url.substring(8);
		}

		// The check and the inserts into the tables happen inside one synchronized block.
		synchronized(this) {

			if ((this.loading.containsKey(key)) || (this.images.containsKey(key))) {
				// This passes only when the image is already cached: the listener then gets the
				// key as received data and result 0 at once. A key that is still loading gets no
				// callback here.
				if ((!this.loading.containsKey(key)) || (this.images.containsKey(key))) {
					operation.setReceivedData((Object)key);
					operation.setContentLength(key.length());

					OperationListener listener = operation.getResultListener();
					if (listener != null) {
						listener.onComplete(operation, 0);
					}
				}
			} else {

				// A group records a key only when this call starts a new load.
				addToGroup(group, key);

				// If the target file already holds a decodable image, no request is made.
				// Otherwise the caller's listener is set aside and replaced by this manager, so
				// onComplete decodes the file before passing the result on.
				if ((operation.getTargetFile() == null) || (!cacheFile(key, operation.getTargetFile()))) {
					this.loading.put(key, Boolean.valueOf(false));
					this.operations.put(key, operation);

					OperationListener listener = operation.getResultListener();
					if (listener != null)
					{
						this.listeners.put(key, listener);
					}
					operation.setResultListener(this);
					OperationExecutor.start(operation);
				}
			}
		}

		return key;
	}

	/**
	 * An in-flight key has its operation cancelled and its listener discarded, and is marked
	 * cancelled. A cached key is removed, and its bitmap is recycled unless retained. Any other
	 * key is only marked cancelled. A reference with no key does nothing.
	 */
	public void dropImage(String imageReference) {
		String key = toKey(imageReference);

		if (key != null) {
			if (this.loading.containsKey(key)) {
				this.loading.remove(key);
				if (this.operations.containsKey(key)) {
					((HttpOperation)this.operations.remove(key)).cancel();
				}

				if (this.listeners.containsKey(key)) {
					this.listeners.remove(key);
				}

				this.cancelled.put(key, Boolean.TRUE);
			} else if (this.images.containsKey(key)) {
				BitmapImage image = (BitmapImage)this.images.remove(key);
				if (referenceCounts.get(image) == null) {
					LogDispatcher.logDebug(TAG, "Recycling " + image.getName());
					Bitmap b = image.getBitmap();
					b.recycle();
				}
			} else {
				this.cancelled.put(key, Boolean.TRUE);
			}
		}
	}

	/**
	 * The argument goes through toKey, so a URL or a plain key both work.
	 */
	public BitmapImage getCachedImage(String key) {
		String imageKey = toKey(key);

		if ((this.images != null) && (imageKey != null)) {
			return (BitmapImage)this.images.get(imageKey);
		}

		return null;
	}

	/**
	 * The callback is registered only while the key is still loading, and putImage fires it. A
	 * later registration for the same key replaces the earlier one.
	 */
	public BitmapImage getCachedImageOrWait(String keyReference, StringCallback callback) {
		BitmapImage image = getCachedImage(keyReference);

		if ((image == null) && (keyReference != null) && (callback != null) && 
				(this.loading.containsKey(keyReference))) {
			this.callbacks.put(keyReference, callback);
		}
		return image;
	}

	public Drawable getDrawable(String key) {
		return toDrawable(getCachedImage(key));
	}

	public Drawable toDrawable(BitmapImage image) {
		return toDrawable(image, false);
	}

	/**
	 * DeferredImage yields a nine-patch drawable. A plain bitmap is centered and tiled on request.
	 * A null image gives null.
	 */
	public Drawable toDrawable(BitmapImage image, boolean tile) {
		Drawable drawable = null;

		if(image == null) {
			drawable = null;
		} else if(image instanceof DeferredImage) {
			drawable = ((DeferredImage) image).getNinePatchDrawable(M2ActiveClient.getInstance().getResources(), false);
		} else if (image instanceof BitmapImage) {
			Bitmap b = image.getBitmap();

			drawable = new BitmapDrawable(M2ActiveClient.getInstance().getResources(), b);
			((BitmapDrawable)drawable).setGravity(Gravity.CENTER);

			if (tile) {
				((BitmapDrawable)drawable).setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
			}
		} else {
			throw new RuntimeException("Unexpected image format");
		}

		return drawable;
	}

	/**
	 * Empties the table without recycling any bitmap.
	 */
	public void clearCache() {
		this.images.clear();
	}


	/**
	 * Takes an image reference and an optional delegate. When the key is non-null, the delegate is
	 * queued and at once receives "imageLoaded" with the key. A null key is pushed as is, and the
	 * delegate is not kept.
	 */
	private static final class LoadImageFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame callFrame, int nArgs) {
			if ((nArgs != 1) && (nArgs != 2)) {
				throw new ArgumentCountException(2, nArgs, "image, [delegate]");
			}

			Object imageReference = callFrame.get(0);
			LuaTable delegate;

			String key = ImageManager.instance.getKey(imageReference);

			if (nArgs == 2) {
				delegate = (LuaTable)callFrame.get(1);

				if (key != null) {
					ImageManager.addDelegate(key, delegate);
					ImageManager.notifyDelegates(key);
				}
			}

			callFrame.push(key);

			return 1;
		}
	}

	/**
	 * Nine-patch images ignore the size arguments and load unscaled. Width and height go through
	 * toScaledInt, and the mode is truncated to int.
	 */
	private static class LoadResizedImageFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame callFrame, int nArgs) {
			if ((nArgs != 4) && (nArgs != 5)) {
				throw new ArgumentCountException(5, nArgs, "image, newWidth, newHeight, scalingMode, [delegate]");
			}

			Object imageReference = callFrame.get(0);
			ImageManager.ScaleParams params = null;

			if (!ImageManager.getInstance().toKey(imageReference).endsWith(".9.png")) {
				params = new ImageManager.ScaleParams();
				params.width = ScriptModule.toScaledInt((Double)callFrame.get(1));
				params.height = ScriptModule.toScaledInt((Double)callFrame.get(2));
				params.scalingMode = ((Double)callFrame.get(3)).intValue();
			}

			LuaTable delegate;

			String key = ImageManager.instance.getKey(imageReference, params);

			if (nArgs == 5) {
				delegate = (LuaTable)callFrame.get(4);

				if (key != null) {
					ImageManager.addDelegate(key, delegate);
					ImageManager.notifyDelegates(key);
				}
			}

			callFrame.push(key);

			return 1;
		}
	}

	/**
	 * A URL string goes to loadUrl and an HttpOperation to loadHttp. The key is pushed even while
	 * the download is still running.
	 */
	private static final class LoadHttpImageFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame callFrame, int nArgs) {
			if ((nArgs != 1) && (nArgs != 2)) {
				throw new ArgumentCountException(2, nArgs, "url or operation, [group]");
			}

			Object target = callFrame.get(0);
			String group = null;
			String key;

			if (nArgs == 2) {
				group = (String)callFrame.get(1);
			}

			if ((target instanceof String))
				key = ImageManager.instance.loadUrl((String)target, group);
			else if ((target instanceof HttpOperation))
				key = ImageManager.instance.loadHttp((HttpOperation)target, group);
			else {
				throw new ArgumentTypeException(1, "Should be url string or HttpOperation");
			}

			callFrame.push(key);

			return 1;
		}
	}

	private static final class DropImageFunction implements JavaFunction
	{
		@Override
		public int call(LuaCallFrame callFrame, int nArgs) {
			if (nArgs != 1) {
				throw new ArgumentCountException(1, nArgs, "imageKey");
			}

			// dropImage passes the value through toKey, so a URL or a key are both accepted.
			String key = (String)callFrame.get(0);

			ImageManager.instance.dropImage(key);

			return 0;
		}
	}

	private static final class DropImageGroupFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame callFrame, int nArgs) {
			if (nArgs != 1) {
				throw new ArgumentCountException(1, nArgs, "groupName");
			}

			String groupName = (String)callFrame.get(0);

			ImageManager.instance.releaseGroup(groupName);

			return 0;
		}
	}

	private static final class ImageLoadedFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame callFrame, int nArgs) {
			if (nArgs != 1) {
				throw new ArgumentCountException(1, nArgs, "imageKey");
			}

			String imageKey = (String)callFrame.get(0);

			// The lookup uses the argument exactly as given, without toKey.
			if (ImageManager.instance.images.containsKey(imageKey)) {
				callFrame.push(Boolean.TRUE);
			} else {
				callFrame.push(Boolean.FALSE);
			}

			return 1;
		}
	}

	private static final class ImageLoadingFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame callFrame, int nArgs) {
			if (nArgs != 1) {
				throw new ArgumentCountException(1, nArgs, "imageKey");
			}

			String imageKey = (String)callFrame.get(0);

			if (ImageManager.instance.loading.containsKey(imageKey)) {
				callFrame.push(Boolean.TRUE);
			} else {
				callFrame.push(Boolean.FALSE);
			}

			return 1;
		}
	}

	/**
	 * path names the file the bytes come from and the bitmap's name; key is where the result is
	 * cached.
	 */
	private static class ImageRequest {
		String path = null;
		String key = null;

		ImageManager.ScaleParams scale = null;
		boolean resource = false;
		boolean cache = true;
	}

	/**
	 * scalingMode takes the SCALE_ values defined in initialize.
	 */
	private static class ScaleParams {
		int width = 0;
		int height = 0;
		int scalingMode = 0;
	}
	/**
	 * Written as every color entry of a nine-patch chunk.
	 */
	private static int fillColor = 1;
	/**
	 * Group name to a list of image keys.
	 */
	private Hashtable groups = new Hashtable();
	/**
	 * Image key to decoded BitmapImage.
	 */
	private Hashtable images = new Hashtable();
	/**
	 * Keys whose HTTP load is in flight; only key presence is checked.
	 */
	private Hashtable loading = new Hashtable();
	/**
	 * Keys dropped while loading or unknown, cleared by the next load.
	 */
	private Hashtable cancelled = new Hashtable();
	/**
	 * In-flight HttpOperation per key, kept so dropImage can cancel it.
	 */
	private Hashtable operations = new Hashtable();
	/**
	 * The caller's original listener per key, called by onComplete.
	 */
	private Hashtable listeners = new Hashtable();
	/**
	 * One-shot StringCallback per key, fired by putImage.
	 */
	private Hashtable callbacks = new Hashtable();
	/**
	 * Static key to list of Lua delegate tables, drained by notifyDelegates.
	 */
	private static final Hashtable pendingDelegates = new Hashtable();
	private static Matrix scaleMatrix = new Matrix();
	/**
	 * Weak keys let an image's count entry disappear once the image itself is unreachable.
	 */
	private WeakHashMap referenceCounts = new WeakHashMap();

	private ImageManager()
	{
	}

	private static void addDelegate(String key, LuaTable delegate) {
		ArrayList delegates = (ArrayList)pendingDelegates.get(key);
		if (delegates == null) {
			delegates = new ArrayList();
			pendingDelegates.put(key, delegates);
		}

		delegates.add(delegate);
	}

	/**
	 * Each delegate is removed before it is invoked, so every queued delegate is called once.
	 */
	private static void notifyDelegates(String key) {
		ArrayList delegates = (ArrayList)pendingDelegates.get(key);

		if (delegates != null)
			while (delegates.size() > 0) {
				LuaTable delegate = (LuaTable)delegates.get(0);
				delegates.remove(0);

				ImageManager.invokeScriptFunction(delegate, "imageLoaded", key);
			}
	}

	/**
	 * Decrements the retain count. At zero, the entry is removed and the bitmap recycled only if
	 * the cache no longer holds the image. An image with no count is only logged.
	 */
	public void releaseImage(BitmapImage image) {
		Integer count = (Integer)referenceCounts.get(image);

		if (count == null) {
			if ((image instanceof DeferredImage)) {
				if (image != null) {
					LogDispatcher.logDebug(TAG, "There are no count references for: " + ((DeferredImage)image).getName());
				}
			}
			else if (image != null) {
				LogDispatcher.logDebug(TAG, "There are no count references for: " + image.getName());
			}
		}
		else if (count.intValue() - 1 == 0) {
			referenceCounts.remove(image);
			LogDispatcher.logDebug(TAG, "Removed imageReference for " + image.getName());
			if (!this.images.values().contains(image)) {
				LogDispatcher.logDebug(TAG, "Recycling " + image.getName());
				image.getBitmap().recycle();
			}
		} else {
			LogDispatcher.logDebug(TAG, "Substracting reference for " + image.getName() + ", current count = " + (count.intValue() - 1));
			referenceCounts.put(image, Integer.valueOf(count.intValue() - 1));
		}
	}

	/**
	 * A null image is ignored; the first retain starts the count at 1.
	 */
	public void retainImage(BitmapImage image) {
		if (image != null) {
			Integer count = (Integer)referenceCounts.get(image);

			if (count == null)
				referenceCounts.put(image, Integer.valueOf(1));
			else {
				referenceCounts.put(image, Integer.valueOf(count.intValue() + 1));
			}

			if ((image instanceof DeferredImage))
				LogDispatcher.logDebug(TAG, "Added reference to " + ((DeferredImage)image).getName() + ", current count = " + (count == null ? 1 : Integer.valueOf(count.intValue() + 1)));
			else
				LogDispatcher.logDebug(TAG, "Added reference to " + image.getName() + ", current count = " + (count == null ? 1 : Integer.valueOf(count.intValue() + 1)));
		}
	}
}
