/*
 * Represents a photo, video or audio item to scripts as a "Media" object whose bytes come from one
 * of three sources chosen by the constructor: an in-memory array, a FileEntry or a Uri.
 * openInputStream dispatches on that source to produce a stream, which saveToFile copies into
 * app-private storage. Static helpers resolve uris from content providers, files or the web and
 * read EXIF rotation. loadScaledMedia decodes, rotates, scales and re-encodes a picked image as
 * inline JPEG within the VM memory budget. CreateMediaFn lets scripts wrap a file, choosing the
 * media type from its mime type.
 */
package com.jallador.m2active.client.android.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.util.ResourceUtil;
import com.jallador.m2active.logging.LogDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Script-visible media item backed by inline data, a file or a uri
 */
public class ImageSource extends ScriptModule {
	private final static String TAG = ImageSource.class.getSimpleName();

	public static final int MEDIATYPE_PHOTO = 1;
	public static final int MEDIATYPE_VIDEO = 2;
	public static final int MEDIATYPE_AUDIO = 3;

	/**
	 * Source kinds, set by the constructor and dispatched on in openInputStream.
	 */
	private final static int SOURCE_INLINED = 0;
	private final static int SOURCE_FILE = 1;
	private final static int SOURCE_URI = 2;

	private FileEntry mediaFile;
	private int type;
	private String path;
	private byte[] data;
	private int sourceType;
	/**
	 * Byte length for inline and file sources; -1 for uri sources, whose size is not known in
	 * advance.
	 */
	private long size;
	private Uri uri;
	private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	/**
	 * Registers the Media class with its type constants, the readable type and size, and the
	 * newWithFile factory, then configures the shared decode options.
	 */
	public final static void register() {
		registerClass("Media", ImageSource.class);
		defineValue("MEDIATYPE_PHOTO", new Double(MEDIATYPE_PHOTO));
		defineValue("MEDIATYPE_VIDEO", new Double(MEDIATYPE_VIDEO));
		defineValue("MEDIATYPE_AUDIO", new Double(MEDIATYPE_AUDIO));
		registerName("type");
		registerName("size");
		defineFunction("newWithFile", new CreateMediaFn());
		commitClass();
		decodeOptions.inDither = true;
		decodeOptions.inTempStorage = new byte[16 * 1024];
		decodeOptions.inPurgeable = true;
		decodeOptions.inInputShareable = true;
	}
	
	public void setUri(Uri _uri){
		this.uri = _uri;
	}

	/**
	 * data must not be null, because its length is read immediately.
	 */
	public ImageSource(int type, byte[] data) {
		this.type = type;
		this.size = data.length;
		this.data = data;
		this.sourceType = SOURCE_INLINED;
	}

	/**
	 * fp must not be null; path is stored as given and may be null, which is what CreateMediaFn
	 * passes.
	 */
	public ImageSource(int type, FileEntry fp, String path) {
		this.type = type;
		this.size = fp.getSize();
		this.mediaFile = fp;
		this.path = path;
		this.sourceType = SOURCE_FILE;
	}

	/**
	 * path holds the uri text, so getPath returns something for this source kind too.
	 */
	public ImageSource(int type, Uri uri) {
		this.type = type;
		this.size = -1;
		this.sourceType = SOURCE_URI;
		this.uri = uri;
		this.path = uri.toString();
	}

	@Override
	protected String getModuleName() {
		return "Media";
	}
	
	public InputStream openInputStream() {
		InputStream stream = null;
		switch (this.sourceType) {
		case SOURCE_INLINED:
			// Each call wraps the same array in a fresh stream, so inline media can be read
			// repeatedly.
			stream = new ByteArrayInputStream(data);
			break;
		case SOURCE_FILE:
			try {
				stream = mediaFile.openStream();
			} catch (IOException e) {
				// The failure is logged and null returned, so callers must handle a null stream.
				LogDispatcher.logError(TAG,
						"Can't open input stream from file: " + mediaFile.getDevicePath());
			}
			break;
		case SOURCE_URI:
			try {
				String scheme  = uri.toString();
				// Content uris are resolved through media store columns, and http or https uris
				// are fetched directly; any other scheme leaves the stream null without logging.
				if(scheme.startsWith("content://")){
					String[] proj 		 = { MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME };
					Cursor cursor        = M2ActiveClient.initializedClient.getContentResolver().query(uri, proj, null, null, null);
					// A gallery3d provider uri is rewritten in place. this.uri and later getUri
					// calls keep the new authority, while the query above used the old one.
					if(uri.toString().startsWith("content://com.android.gallery3d.provider")){
						// use the com.google gallery3d provider instead
						this.uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
					}
					if(cursor!=null){
	
		                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
		                cursor.moveToFirst();
			                	
		                // For the rewritten gallery provider, the stream opens through the content
		                // resolver, but only when the query returned a DISPLAY_NAME column; other
		                // providers are read from the file path in the DATA column.
		                if(this.uri.toString().startsWith("content://com.google.android.gallery3d")){
			                int columnIndexName = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME );
			                if(columnIndexName!=-1){
				                stream = M2ActiveClient.initializedClient.getContentResolver().openInputStream(this.uri);
			                } else {
			                	stream = null;
			                }
		                }else{
		            		String filePath = cursor.getString(columnIndex);   
					        stream = new FileInputStream(new File(filePath));
		                }
		                cursor.close();	
		                
	                }else{
			            // Without a cursor, the uri text is handed to java.net.URL.
			            if(uri!=null && uri.toString().length()>0){
							stream = new java.net.URL(uri.toString()).openStream();
			            }else{
			            	stream = null;
			            }
	                }
				}else if(scheme.startsWith("http://") || scheme.startsWith("https://")){
					stream = new java.net.URL(uri.toString()).openStream();
				}				
			} catch (Exception e) {
				// Any exception in the uri branch, such as a missing file, is logged and yields
				// null.
				LogDispatcher.logError(TAG,
						"Can't open input stream from file: " + uri);
			}
			break;
		default:
			LogDispatcher.logError(TAG,
					"Unknown internal media type: " + sourceType);
			break;
		}
		return stream;
	}

	public int getType() {
		return type;
	}

	public int getSourceType() {
		return sourceType;
	}

	public String getPath() {
		return path;
	}

	public FileEntry getMediaFile() {
		return mediaFile;
	}

	public Uri getUri() {
		return this.uri;
	}

	@Override
	protected Object lookupSpecial(String key) {
		return "type" == key ? new Double(type) : "size" == key ? new Double(
				size) : "file" == key ? mediaFile : super.lookupSpecial(key);
	}

	public void saveToFile(String path) throws IOException {
		try {
			FileOutputStream fos = M2ActiveClient.initializedClient
					.openFileOutput(path, Context.MODE_PRIVATE);
			// The source stream is opened fresh for the copy, so every source kind works; path is
			// a bare file name in the app's private files directory.
			ResourceUtil.copyWithProgress(this.openInputStream(), fos, 0, null);
			fos.close();
		} catch (Throwable t) {
			// Any throwable, checked or not, propagates unchanged despite the method signature.
			throw sneakyThrow(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as it is; the
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) t;
	}
	
	/**
	 * 
	 * @param uri 	Uri of the resource
	 * @return 		0 for local media store resources, 1 for resources of other providers or
	 * 				uris without a cursor, 2 for not supported resources. 
	 */
	public static int getUriSourceType(Uri uri){		
		// Starts at 2, unsupported, and only the cases below raise it.
		int type = 2;
		String[] proj 		 = { MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME };
		Cursor cursor        = M2ActiveClient.initializedClient.getContentResolver().query(uri, proj, null, null, null);
		if(cursor!=null){
			cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            // Authorities beginning with com. count as other providers, 1, only if they expose a
            // DISPLAY_NAME column, and otherwise stay 2. Every other uri with a cursor is treated
            // as local media, 0.
            if(uri.toString().startsWith("content://com.")){
            	if(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME) != -1){
            		type = 1;
            	}
            }else{
            	type = 0;
            }
            cursor.close();
		}else{
			// With no cursor, any non-empty uri counts as 1.
			if(uri!=null && uri.toString().length()>0){
				type = 1;
        	}
    	}
		return type;
	}
	
	public static int getExifRotation(Uri source){
		int rotation = 0;
		int st = getUriSourceType(source);
		switch (st) {
			case 0:
				// For local media, the EXIF data is read from the file path in the DATA column.
				rotation = readExifAngle(getFilePath(source));
				break;
			case 1:
				if(source.toString().startsWith("file://")){
					// Strips the leading file:/ and passes the remainder to ExifInterface as a
					// path.
					rotation = readExifAngle(source.toString().substring("file:/".length()));
				}else{
					Cursor cursor = M2ActiveClient.initializedClient.getContentResolver()
						.query(source, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
					if(cursor != null){
						// Only a single matching row is used, and its orientation column is taken
						// as degrees directly; zero or several rows give 0.
						if(cursor.getCount() != 1){
							rotation = 0;
						}else{
							cursor.moveToFirst();
							rotation = cursor.getInt(0);
						}
						cursor.close();
					}
				}
				break;
			default:
				rotation = 0;
				break;
		}
		return rotation;
	}
	
	private static int readExifAngle(String filePath){
		int angle;
		try{
			ExifInterface exif = new ExifInterface(filePath);
			// A missing orientation tag defaults to 1, normal, which maps to 0 degrees.
			int orientation    = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);				
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90){
				angle = 90;
			}else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
				angle = 180;
			}else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
				angle = 270;
			}else{
				// Normal, mirrored and transposed orientations all map to 0, because only plain
				// rotations are handled.
				angle = 0;
			}
			LogDispatcher.logDebug(TAG, "orientation " + orientation + ", angle:" + angle);
		}catch(Exception e){
			// Any failure, such as an unreadable path, falls back to no rotation.
			angle = 0;
			LogDispatcher.logError(TAG, "exception exif interface: " + e);
		}
		return angle;
	}
	
	/**
	 * This method only works with local resources.
	 * @param source 	Uri of the resource.
	 * @return			Path of the file or null if can't be found on phone FS.
	 */
	private static String getFilePath(Uri source){
		if(source!=null){
			// Authorities beginning with com. are not resolved, so the method returns null for
			// them.
			if(source.toString().startsWith("content://com.")){
				//other applications				
			}else{				
				final String[] projection = { MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME };				
				Cursor cursor		 = M2ActiveClient.initializedClient.getContentResolver().query(source, projection, null, null, null);				
				if(cursor!=null){
	                cursor.moveToFirst();
	                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            		String filePath = cursor.getString(columnIndex);
            		cursor.close();
            		return filePath;
				}else{
					String uri = source.toString();
					if(!uri.startsWith("http://")){
						return uri;
					}
				}				
			}
		}
		return null;
	}
	
	public static InputStream openUriStream(Uri source){
		InputStream stream	= null;
		try{
			if(source!=null){
				String scheme  = source.toString();
				// content uris go through the resolver, http and https through java.net.URL, and
				// file uris through FileInputStream; other schemes and null give null.
				if(scheme.startsWith("content://")){
					stream = M2ActiveClient.initializedClient.getContentResolver().openInputStream(source);
				}else if(scheme.startsWith("http://") || scheme.startsWith("https://")){
					stream = new java.net.URL(source.toString()).openStream();
				}else if(scheme.startsWith("file://")){
					// Drops the file:/ prefix and uses the rest as the file path.
					String filePath = source.toString().substring("file:/".length());
					try{
						File file = new File(filePath);
						stream    = new FileInputStream(file);
					}catch(Exception e){
						LogDispatcher.logError(TAG, "Error opening file " + filePath);
					}
				}				
			}
		}catch(Exception e){
			// Failures are logged and null is returned rather than thrown.
			LogDispatcher.logError(TAG, "Something went wrong opening uri: " + source, e);
		}
		return stream;
	}
	
	/**
	 * Decodes in two passes: a bounds-only pass learns the size, then a sampled decode fits both
	 * maxDim and the free heap. orientation, in degrees, rotates the result before the longer side
	 * is scaled to maxDim and the bitmap is encoded as JPEG.
	 */
	public static ImageSource loadScaledMedia(Uri source,int maxDim,int orientation){
		long maxMem         = java.lang.Runtime.getRuntime().maxMemory();
    	long curMem         = java.lang.Runtime.getRuntime().totalMemory();
    	long freeMem        = 0;
		long maxAllocation  = maxDim * maxDim;
		long neededMem      = 0;
    	
    	// keep about 1MB of the vm budget in reserve
        int freeingChunk        = 1024 * 1024;          
    
        freeMem    = maxMem - curMem - freeingChunk;
        // Example: maxDim 1024 gives maxAllocation 1,048,576 and neededMem 4,195,304 bytes.
        neededMem  = 2 * maxAllocation * 2 + 1000; // estimated bytes for the decoded image plus a small allowance
        if(freeMem < neededMem ) {
        	if(freeMem < 1000){
        		LogDispatcher.logError(TAG,"Not enough memory to pick the image");
        		return null;
            }else{
            	// Shrinks the target so the estimate fits: freeMem 3,000,000 divided by 6 is
            	// 500,000, whose square root gives maxDim 707.
            	maxDim 			= (int)Math.sqrt(freeMem / 6);
    			maxAllocation   = maxDim * maxDim;
            }
        }
        
    	Bitmap b = null;    	
		int sampleFactor = 1;
		long area  		 = 0;
		long needed   	 = 0;
		int originalDim  = 0;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		try{
			InputStream boundsStream = openUriStream(source);
			b 		 = BitmapFactory.decodeStream(boundsStream, null, opt);
			ResourceUtil.close(boundsStream);
			// The bounds pass normally returns no bitmap; if one is produced, it is recycled.
			if(b!=null)b.recycle();
		}catch(Exception e){
			LogDispatcher.logError(TAG,"Can't decode image from: " + source.toString());
			b = null;
			return null;
		}
		originalDim = Math.max(opt.outWidth, opt.outHeight);
		area  = (opt.outWidth / sampleFactor) * (opt.outHeight / sampleFactor);  
		needed	 = (Math.max(area, maxAllocation) + 3 * area) * 2;	
		// Doubles the sample factor until the sampled long side is within twice maxDim and the
		// estimate fits in freeMem. Example, 4000x3000 with maxDim 1024: at factor 1, 2000 exceeds
		// 1024. At factor 2, 1000 does not, and area 3,000,000 needs (3,000,000 + 9,000,000) * 2 =
		// 24,000,000 bytes, so the loop stops if freeMem covers that.
		while((maxDim < (originalDim / (sampleFactor * 2))) || (freeMem < needed)) {
			sampleFactor *= 2;
			area = (opt.outWidth / sampleFactor) * (opt.outHeight / sampleFactor);
			needed = (Math.max(area, maxAllocation) + 3 * area) * 2;				
		}		
		// A fresh Options object is used so inJustDecodeBounds from the first pass is not carried
		// over.
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sampleFactor;
		LogDispatcher.logDebug(TAG, "Presampling image with a factor " + sampleFactor);
		// The uri is opened a second time because the bounds pass consumed the first stream.
		InputStream imageStream = openUriStream(source);
		b = BitmapFactory.decodeStream(imageStream, null, opt);
		ResourceUtil.close(imageStream);
		if(b==null){			
			LogDispatcher.logWarning(TAG, "Can't create bitmap from uri:" + source);
			return null;
		}
		if (orientation != 0){
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// Rotation creates a new bitmap, and the original is recycled straight after to
			// release its pixels.
			Bitmap decodedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			b.recycle();
			b = decodedBitmap;
		}
		double scale = 1.0;
        // The longer side sets the scale: 2000x1500 with maxDim 1024 gives 0.512 and then 1024x768
        // after rounding. Smaller images are enlarged the same way.
        if (b.getWidth() > b.getHeight()) {
            scale = (double)maxDim / (double)b.getWidth();
        } else {
            scale = (double)maxDim / (double)b.getHeight();
        }
        if (scale != 1.0) {
            int newWidth = (int)(0.5 + b.getWidth() * scale);
            int newHeight = (int)(0.5 + b.getHeight() * scale);
            LogDispatcher.logDebug(TAG, "Scaling from " +
            	b.getWidth() + "x" + b.getHeight() + 
            	" to " + newWidth + "x" + newHeight);
            Bitmap newB = Bitmap.createScaledBitmap(b,newWidth,newHeight, true);
            // createScaledBitmap may return the same bitmap, which must not be recycled while it
            // is still used.
            if (newB != b) {
            	b.recycle();
            }
            b = newB;
        }
        
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// Quality is photoQuality as a rounded percentage, for example 0.8 becomes 80.
		b.compress(Bitmap.CompressFormat.JPEG, (int)(100.0 * MediaPicker.photoQuality + 0.5), bao);
		ImageSource media = null;
		media = new ImageSource(ImageSource.MEDIATYPE_PHOTO, bao.toByteArray());
		media.setUri(source);
		try{
			// Once the image is held in memory, the last photo path and a file named m2atmp in the
			// public Pictures directory are deleted.
			if(MediaPicker.lastPhotoPath!=null){
				new File(MediaPicker.lastPhotoPath).delete(); 	
			}
			new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"m2atmp").delete();
			bao.close();
		}catch (IOException e) {
			LogDispatcher.logError(TAG, e.getMessage());
		}	
		b.recycle();
		return media;
	}

	/**
	 * Implements newWithFile(file): jpeg and png map to photo, mp4 to video and mpeg to audio.
	 * With a wrong argument count or another mime type, it returns no values.
	 */
	private static class CreateMediaFn implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			int res = 0;
			if (1 == nargs) {
				FileEntry fe = (FileEntry) args.get(0);
				String mimeType = fe.getMimeType();
				int type = -1;
				if ("image/jpeg".equals(mimeType)) {
					type = ImageSource.MEDIATYPE_PHOTO;
				} else if ("image/png".equals(mimeType)) {
					type = ImageSource.MEDIATYPE_PHOTO;
				} else if ("video/mp4".equals(mimeType)) {
					type = ImageSource.MEDIATYPE_VIDEO;
				} else if ("audio/mpeg".equals(mimeType)) {
					type = ImageSource.MEDIATYPE_AUDIO;
				}
				if (-1 != type) {
					try {
						ImageSource media = new ImageSource(type, fe, null);
						args.push(media);
					} catch (Exception e) {
						// A construction failure reaches the script as nil and still counts as one
						// result.
						args.push(null);
					}
					res = 1;
				}
			}
			return res;
		}
	}
}
