/*
 * Lets Lua scripts pick a photo or video from the gallery, or record one with the camera, by
 * starting Android activities through the running client activity. register publishes the size,
 * quality and source constants and the pickPhoto and pickVideo functions, and it creates the
 * single instance that those functions reach through getInstance. A pick call stores the script's
 * delegate table and checks that a capture activity exists. It then prepares an output file in a
 * temp directory on external storage and starts the activity. Camera requests fall back to the
 * gallery when no capture activity or output file is available, and the deliver and notify methods
 * post results back to the stored delegate.
 */
package com.jallador.m2active.client.android.media;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MediaPicker extends ScriptModule{

	///// MODULE REGISTRATION DATA /////
	
	private static MediaPicker instance;
	
	/**
	 * Must run before getInstance is used, because the singleton is only created here. The
	 * constants are published as Double because script numbers arrive as doubles, as the casts in
	 * the pick functions show.
	 */
	public static final void register(){
	
		registerClass( "MediaPicker", MediaPicker.class );
		

		defineValue( "PHOTOSIZE_VGA", new Double( MediaPicker.CAMERAPHOTOSIZE_VGA ));
		defineValue( "PHOTOSIZE_1MP", new Double( MediaPicker.CAMERAPHOTOSIZE_1MP ));
		defineValue( "PHOTOSIZE_2MP", new Double( MediaPicker.CAMERAPHOTOSIZE_2MP ));
		defineValue( "VIDEOQUALITY_LOW", new Double( MediaPicker.CAMERAVIDEOQUALITY_LOW ));
		defineValue( "VIDEOQUALITY_MEDIUM", new Double( MediaPicker.CAMERAVIDEOQUALITY_MEDIUM ));
		defineValue( "VIDEOQUALITY_HIGH", new Double( MediaPicker.CAMERAVIDEOQUALITY_HIGH ));
		
		defineValue( "MEDIASOURCE_GALLERY", new Double( MEDIAPICKER_SOURCE_GALLERY ));
		defineValue( "MEDIASOURCE_CAMERA", new Double(MEDIAPICKER_SOURCE_CAMERA));
		
		defineFunction("pickPhoto", new PhotoPickFunction());
		defineFunction("pickVideo", new VideoPickFunction());
		
		// Only the name is registered here; lookupSpecial below supplies its value.
		registerName("isAbleToPickVideos");
		
		instance = new MediaPicker();
		finishClassValue(instance);
		
	}
	
	
	@Override
	protected String getModuleName() {
		return "MediaPicker";
	}
	
	public static MediaPicker getInstance(){
		return instance;
	}
	
	@Override
	protected Object lookupSpecial( String name ) {
		
		// Video picking is always reported as supported; every other name goes to the base lookup.
		if( "isAbleToPickVideos" == name ) {
			return Boolean.TRUE;
		}
		
		return super.lookupSpecial( name );
	}
	
	///// MODULE CONSTANTS AND FUNCTIONALITY /////

	private final static int CAMERAPHOTOSIZE_VGA = 1;

	private final static int CAMERAPHOTOSIZE_1MP = 2;

	private final static int CAMERAPHOTOSIZE_2MP = 3;

	private final static int CAMERAVIDEOQUALITY_LOW = 1;

	private final static int CAMERAVIDEOQUALITY_MEDIUM = 2;

	private final static int CAMERAVIDEOQUALITY_HIGH = 3;

	public final static int MEDIAPICKER_SOURCE_GALLERY = 0; 

	public final static int MEDIAPICKER_SOURCE_CAMERA = 1;
	
	/**
	 * Absolute path of the temp file handed to the most recent gallery intent. It keeps its
	 * earlier value when creating that file throws.
	 */
	public static String tempFilePath = null;	

	/**
	 * Limits from the latest pickPhoto call, held in static fields that pickPhoto assigns through
	 * this.
	 */
	public static int maxPhotoSize;
	public static double photoQuality;
	
	public static boolean enabled = true;
	
	/**
	 * Script table that receives result events. Every pickPhoto or pickVideo call overwrites it,
	 * so only the latest request's delegate is notified.
	 */
	LuaTable delegate = null;
	
	/**
	 * Path of the file created for the latest camera photo request, set before the capture
	 * activity starts.
	 */
	public static String lastPhotoPath = null;
	
	public static String lastVideoPath = null;

	private static final class PhotoPickFunction implements JavaFunction {
		
		@Override
		public int call(LuaCallFrame parameters, int valueCount) {
			// Accepts three to six arguments; the fifth (view) is not read.
			if ((valueCount != 3) && (valueCount != 4) && (valueCount != 5)&& (valueCount != 6))
			{
				throw new ArgumentCountException(6, valueCount, "<maxPhotoSize>, <photoQuality>, <photoDelegate>, [options], [view], [source]");
			}
						
			// The casts require numbers as the first two arguments and a table as the third;
			// anything else throws ClassCastException.
			int maxPhotoSize = ((Double)parameters.get(0)).intValue();
			double photoQuality = ((Double)parameters.get(1)).doubleValue();
			LuaTable delegate = (LuaTable)parameters.get(2);
			// options is taken only when exactly four arguments arrive, and source only when six
			// do; otherwise source defaults to 0, the gallery. For example, pickPhoto(1, 0.8, d,
			// opts, view, 1) asks for the camera but passes no options.
			LuaTable options = (valueCount == 4) ? (LuaTable)parameters.get(3) : null;
			int source = (valueCount == 6) ? ((Double)parameters.get(5)).intValue() : 0; 
			getInstance().pickPhoto( maxPhotoSize, photoQuality, delegate, options, source );

			return 0;
			
		}
	}

	private static final class VideoPickFunction implements JavaFunction {
		
		@Override
		public int call(LuaCallFrame parameters, int valueCount) {
			if ((valueCount != 3) && (valueCount != 4) && (valueCount != 5) && (valueCount != 6))
			{
				throw new ArgumentCountException(6, valueCount, "<maxDuration>, <videoQuality>, <videoDelegate>, [options], [view], [source]");
			}
			
			int maxDuration = ((Double)parameters.get(0)).intValue();
			// Same argument layout as pickPhoto, except that the second number is truncated to an
			// int quality level.
			int videoQuality = ((Double)parameters.get(1)).intValue();
			LuaTable delegate = (LuaTable)parameters.get(2);
			LuaTable options = (valueCount == 4) ? (LuaTable)parameters.get(3) : null;
			int source = (valueCount == 6) ? ((Double)parameters.get(5)).intValue() : 0; 
			
			getInstance().pickVideo( maxDuration, videoQuality, delegate, options, source );

			return 0;
			
		}
	}
	
	/**
	 * True when at least one activity handles a plain intent with this action, matching only
	 * default-category activities as startActivity does.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
	        final PackageManager packageManager = context.getPackageManager();
	        final Intent intent = new Intent(action);
	        List<ResolveInfo> list =
	                packageManager.queryIntentActivities(intent,
	                        PackageManager.MATCH_DEFAULT_ONLY);
	        return !list.isEmpty();
	}
	
	
	/**
	 * A camera request needs an activity for ACTION_IMAGE_CAPTURE; without one it becomes a
	 * gallery pick. A source other than 0 or 1 launches nothing, although the delegate and limits
	 * are still stored.
	 */
	public void pickPhoto( int maxPhotoSize, double photoQuality,LuaTable photoDelegate, LuaTable options,  int source){
		if(source == MediaPicker.MEDIAPICKER_SOURCE_CAMERA){
			if(! isIntentAvailable(M2ActiveClient.initializedClient, android.provider.MediaStore.ACTION_IMAGE_CAPTURE)){
				LogDispatcher.logWarning("MediaPicker", "No image capture available, reverting back to gallery");
				source = MediaPicker.MEDIAPICKER_SOURCE_GALLERY;
			}
		}
		
		// Stored before any activity starts, so results that arrive later reach this delegate.
		delegate = photoDelegate;
		
		this.maxPhotoSize = maxPhotoSize;
		this.photoQuality = photoQuality;
		
		if(source == MediaPicker.MEDIAPICKER_SOURCE_GALLERY){
			launchGalleryPhoto();
		}else if( source == MediaPicker.MEDIAPICKER_SOURCE_CAMERA){
			Intent captureClip = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			
		    // createPhotoFile returns null when no storage directory is available or the temp file
		    // can't be created; both cases fall back to the gallery.
		    File photoFile = createPhotoFile();
		    if(photoFile != null){
		      	// The capture activity writes the full image to this file, whose path is already
		      	// in lastPhotoPath. Request code 6 identifies this camera photo result to the
		      	// activity.
		      	captureClip.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		        M2ActiveClient.initializedClient.startActivityForResult(captureClip,6);
		    }else{
		    	LogDispatcher.logWarning("MediaPicker", "No external storage is mounted. We can't pick a picture from the camera and store temporarily. Reverting to gallery");
				launchGalleryPhoto();
		    }
			
		}

	}
		
	/**
	 * Same flow as pickPhoto, but with ACTION_VIDEO_CAPTURE, createVideoFile and request code 7.
	 */
	public void pickVideo( int maxDuration, int videoQuality, LuaTable videoDelegate, LuaTable options, int source){

		if(source == MediaPicker.MEDIAPICKER_SOURCE_CAMERA){
			if(! isIntentAvailable(M2ActiveClient.initializedClient, android.provider.MediaStore.ACTION_VIDEO_CAPTURE)){
				LogDispatcher.logWarning("MediaPicker", "No video capture available, reverting back to gallery");
				source = MediaPicker.MEDIAPICKER_SOURCE_GALLERY;
			}
		}
		
		delegate = videoDelegate;
		
		
		if(source == MediaPicker.MEDIAPICKER_SOURCE_GALLERY){
			launchGalleryVideo();	
		}else if( source == MediaPicker.MEDIAPICKER_SOURCE_CAMERA ){
		    Intent captureClip = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
		    File videoTemp = createVideoFile();
		    if(videoTemp != null){
		    	// EXTRA_OUTPUT is passed only from API level 14 on; below that, the capture
		    	// activity chooses where the clip is stored.
		    	if(android.os.Build.VERSION.SDK_INT >= 14) captureClip.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoTemp));
		        M2ActiveClient.initializedClient.startActivityForResult(captureClip,7);
		    }else{
		    	LogDispatcher.logWarning("MediaPicker", "No external storage is mounted. We can't record a video from the camera and store temporarily. Reverting to gallery");
				launchGalleryVideo();
		    }
		}

	}
	 /**
	  * Opens a GET_CONTENT chooser for images with request code 1. The output file is named
	  * gallery_tmp plus a generated number and .tmp. If getTempStorageDir returns null,
	  * createTempFile uses the system default temp directory. If creation throws, the intent goes
	  * out without EXTRA_OUTPUT.
	  */
	 private void launchGalleryPhoto(){
		    	Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
		    	
		    	gallIntent.setType("image/*");
		    	//set temp path
		    	   
		    	 	try{
		  		    	File file = File.createTempFile("gallery_tmp", null, getTempStorageDir());
		  		    	tempFilePath = file.getAbsolutePath();
		  		    	gallIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
		  		    	gallIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
		  		    }catch( Exception error ){
		  		    	LogDispatcher.logWarning("MediaPicker", "Pick Photo - Exception setting temp storage file", error);
		  		    }
		    	 	M2ActiveClient.initializedClient.startActivityForResult(gallIntent, 1);
		    	
		    }

		    /**
		     * Uses ACTION_PICK for video with request code 2 and prepares the temp output file the
		     * same way as launchGalleryPhoto, but without an output format.
		     */
		    private void launchGalleryVideo(){
		    		Intent gallIntent = new Intent(Intent.ACTION_PICK);
			    	gallIntent.setType("video/*");
			    	//set temp path
			    	   
			    	 	try{
			  		    	File file = File.createTempFile("gallery_tmp", null, getTempStorageDir());
			  		    	tempFilePath = file.getAbsolutePath();
			  		    	gallIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
			  		  
			  		    }catch( Exception error ){
			  		    	LogDispatcher.logWarning("MediaPicker", "Pick Photo - Exception setting temp storage file", error);
			  		    }
			    	 	M2ActiveClient.initializedClient.startActivityForResult(gallIntent, 2); 
		    }

		    /**
		     * Returns an m2atmp directory under the public Pictures folder, or under dcim on API
		     * level 7 and below, where getExternalStoragePublicDirectory is unavailable. Returns
		     * null when storage isn't mounted read-write or the directory can't be made.
		     */
		    private File getTempStorageDir(){
		    	File mediaPicturesStorageDir = null;
		    	// Check that the SDCard is mounted
				String state = Environment.getExternalStorageState();
				if ( !Environment.MEDIA_MOUNTED.equals(state)) {	
					LogDispatcher.logWarning("MediaPicker", "External storage is not mounted READ/WRITE.");
				}
				else{
					if(android.os.Build.VERSION.SDK_INT > 7){
						mediaPicturesStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "m2atmp");	
					}else{
						mediaPicturesStorageDir = new File(Environment.getExternalStorageDirectory() + "/dcim/m2atmp");	
					}
					
				    // Create the storage directory if it does not exist
				    if (mediaPicturesStorageDir != null)
				    {
				        // mkdirs also returns false when the directory already exists, so only a
				        // false result together with a missing directory counts as failure.
				        if (! mediaPicturesStorageDir.mkdirs())
				        {
				            if (! mediaPicturesStorageDir.exists())
				            {
				            	LogDispatcher.logError("MediaPicker", "failed to create directory");
				            	mediaPicturesStorageDir = null;
				            }
				        }
				    }
				}
				
				return mediaPicturesStorageDir;
		    }

			private File createPhotoFile() {
		    	// Create an image file name
				File storageDir = getTempStorageDir();
		    	File image = null;
		    	if(storageDir != null){
					
					// The name is IMG_, a timestamp to the second and an underscore.
					// createTempFile appends a generated number and .jpg, so two requests in the
					// same second still get distinct files.
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					String imageFileName = "IMG_" + timeStamp + "_";
					try {
						image = File.createTempFile(imageFileName, ".jpg", storageDir);
						lastPhotoPath = image.getAbsolutePath();
					} catch( Exception error ){
						LogDispatcher.logError("MediaPicker", "can't create temp file "+error);
					} 
		    	}	
				return image;
		    }

		    /**
		     * Mirrors createPhotoFile with a VID_ prefix and .mp4 suffix, and records the path in
		     * lastVideoPath.
		     */
		    private File createVideoFile() {
		    	// Create a video file name
		    	File storageDir = getTempStorageDir();
		    	File video = null;
		    	if(storageDir != null){
		    		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		    		String videoFileName = "VID_" + timeStamp + "_";
		    		
		    		try {
		    			video = File.createTempFile(videoFileName, ".mp4", storageDir);
		    			lastVideoPath = video.getAbsolutePath();
		    		} catch( Exception error ){
		    			    	LogDispatcher.logError("MediaPicker", "can't create temp file "+error);
		    		} 
		    	}	
		    	return video;
		    }
		    
		    /**
		     * Posts videoPicked with the media to whichever delegate the latest pick call stored.
		     */
		    public void deliverVideoPicked(final ImageSource media)
		    {
					postScriptEvent(delegate, "videoPicked", media );
		    }
		    
		    public void notifyVideoCancelled(){
		    	// Cancellation events are posted with no arguments.
		    	postScriptEventArgs( delegate, "videoCancelled", null);
		    }
		    
		    public void deliverPhotoPicked(final ImageSource media)
		    {
					postScriptEvent(delegate, "photoPicked", media );
		    }
		    
		    public void notifyPhotoCancelled(){
		    	postScriptEventArgs( delegate, "photoCancelled", null);
		    }
}
