/*
 * An image view exposed to scripts. The image property accepts a URL string (http, https or res),
 * an HttpOperation, an ImageSource or a FileEntry. Each setter clears or replaces the previous
 * source, then either uses a bitmap that is already available or calls loadImage. loadImage starts
 * an HTTP fetch through ImageManager when needed and asks for the cached image, passing this
 * object so onValue can retry when a matching key is reported. It falls back to res images and
 * then to the placeholder. Redraws are posted to the UI thread through ImageRefreshTask.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.media.BitmapImage;
import com.jallador.m2active.client.android.media.DeferredImage;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.android.d.widgets.ImageWidget;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.bridge.StringCallback;
import com.jallador.m2active.client.http.GetOperation;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.OperationListener;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.logging.LogDispatcher;

public class ImageComponent extends BaseView implements StringCallback, OperationListener {

   public static final void register() {
      registerClass("ImageView", ImageComponent.class);
      inheritClass("View");

      defineValue("CENTER", 0.0);
      defineValue("SCALE_ASPECT_FIT", 1.0);
      defineValue("SCALE_ASPECT_FILL", 2.0);

      registerName("image");
      registerName("scalingMode");
      registerName("placeHolder");

      commitClass();
   }

   @Override
   protected String getModuleName() {
      return "ImageView";
   }

   @Override
   protected View createView(Context context) {
      // Touches are blocked and user events ignored, so an image never consumes input meant for
      // views behind it.
      ignoreUserEvents = true;

      ImageView img = new ImageWidget(context, this);
      img.setScaleType(ScaleType.CENTER);
      // The initial scale type matches the default scalingMode of 0.
      img.setOnTouchListener(new TouchBlockListener(this));

      return img;
   }

   @Override
   public View getView() {
      return getImageView();
   }

   public ImageView getImageView() {
      return (ImageView) view;
   }

   @Override
   protected Object lookupSpecial(String key) {
      // Reports the source in priority order: the HTTP operation, then the FileEntry, then the
      // ImageSource, and finally the URL string.
      if (key == "image")
         return webImage != null ? (Object) webImage : imageResource != null ? (Object) imageResource : localImage != null ? (Object) localImage : url;
      else if (key == "scalingMode")
         return (double) scalingMode;
      else if (key == "placeHolder")
         return "res://" + placeholderName;
      else return super.lookupSpecial(key);
   }

   @Override
   protected boolean handleStringSet(String key, String value) {
      if (key == "image") {
         // The old bitmap is kept in a local because releaseImage nulls loadedImage. It is
         // released only after loadImage has run.
         BitmapImage oldImage = loadedImage;
         releaseImage();
         imageResource = null;
         localImage = null;
         cacheKey = stripScheme(value);
         url = value;
         loadImage();
         if (oldImage != null) {
            ImageManager.getInstance().releaseImage(oldImage);
         }
         return true;
      }
      if (key == "placeHolder") {
         BitmapImage oldImage = loadedImage;
         String startWith = "res://";
         if(value != null && value.startsWith(startWith)){
            ImageManager.getInstance().getKey(value);
            placeholderName = value.substring(6);
         } else {
            throw new IllegalArgumentException("Only res:// url's allowed for placeHolderTruncated");
         }
         loadImage();
         if (oldImage != null) {
            ImageManager.getInstance().releaseImage(oldImage);
         }
         return true;
      }
      else return super.handleStringSet(key, value);
   }

   public static String stripScheme(String textValue) {
      String stringToUse;
      if (textValue != null && textValue.startsWith("http://")) {
         stringToUse = textValue.substring(7);
      }
      else if (textValue != null && textValue.startsWith("https://")) {
         stringToUse = textValue.substring(8);
      }
      else if (textValue != null && textValue.startsWith("res://")) {
         stringToUse = textValue.substring(6);
      }
      else {
         stringToUse = textValue;
      }

      return stringToUse;
   }

   @Override
   protected boolean handleObjectSet(String key, Object value) {
      // Taken before any branch changes loadedImage, so each path can release the previously shown
      // bitmap.
      BitmapImage oldImage = loadedImage;

      if (key == "image" && value instanceof HttpOperation) {
         releaseImage();
         imageResource = null;
         localImage = null;
         webImage = (HttpOperation) value;
         // Registers this object so the operation's result arrives in onComplete.
         webImage.setResultListener(this);
         url = webImage.getUrl();
         loadImage();
         if (oldImage != null) {
            ImageManager.getInstance().releaseImage(oldImage);
         }
         return true;
      }
      else if (key == "image" && value instanceof ImageSource) {
         releaseImage();
         imageResource = null;
         localImage = (ImageSource) value;
         // If the bitmap is already decoded it is used and retained at once; otherwise loadImage
         // is tried.
         BitmapImage bitmapImage = ImageManager.getInstance().getImage(localImage, false);
         if (bitmapImage.getBitmap() != null) {
            loadedImage = bitmapImage;
            ImageManager.getInstance().retainImage(loadedImage);
            notifyImageLoaded();
            if (oldImage != null) {
               ImageManager.getInstance().releaseImage(oldImage);
            }
         }
         else {
            loadImage();
            if (oldImage != null) {
               ImageManager.getInstance().releaseImage(oldImage);
            }
         }
         return true;
      }
      else if (key == "image" && value instanceof FileEntry) {
         localImage = null;
         imageResource = (FileEntry) value;
         BitmapImage bitmapImage = ImageManager.getInstance().getImage(imageResource, false);
         if (bitmapImage.getBitmap() != null) {
            loadedImage = bitmapImage;
            ImageManager.getInstance().retainImage(loadedImage);
            notifyImageLoaded();
            if (oldImage != null) {
               ImageManager.getInstance().releaseImage(oldImage);
            }
         }
         else {
            loadImage();
            if (oldImage != null) {
               ImageManager.getInstance().releaseImage(oldImage);
            }
         }
         return true;
      }
      else { return super.handleObjectSet(key, value); }
   }

   @Override
   protected boolean handleDoubleSet(String key, double value) {
      if (key == "scalingMode") {
         // Fractions are truncated, so 1.7 selects mode 1.
         scalingMode = (int) value;

         ScaleType scaleType;

         // 1 = SCALE_ASPECT_FIT, 2 = SCALE_ASPECT_FILL, anything else = CENTER
         switch (scalingMode) {
         case 2:
            scaleType = ScaleType.CENTER_CROP;
            break;
         case 1:
            scaleType = ScaleType.FIT_CENTER;
            break;
         default:
            scaleType = ScaleType.CENTER;
            break;
         }

         ImageView img = getImageView();
         img.setScaleType(scaleType);
         return true;
      }
      else return super.handleDoubleSet(key, value);
   }

   private void loadImage() {
      // With neither a URL nor a placeholder there is nothing to show.
      if (url == null && placeholderName == null)
         return;

      // An operation supplied by the caller is started as is. For a plain http or https URL, a
      // GetOperation is built first. Both store their results under "m2a-images".
      if (webImage != null) {
         cacheKey = ImageManager.getInstance().loadHttp(webImage, "m2a-images");
      }
      else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
         webImage = new GetOperation(url);
         webImage.setResultListener(this);
         cacheKey = ImageManager.getInstance().loadHttp(webImage, "m2a-images");
      }

      // This object is passed as the StringCallback, so a later matching key triggers onValue.
      BitmapImage bitmapImage = ImageManager.getInstance().getCachedImageOrWait(cacheKey, this);

      // A res URL missing from the cache is looked up by its full URL after getKey.
      if (bitmapImage == null && url != null && url.startsWith("res://")) {
         ImageManager.getInstance().getKey(url);

         bitmapImage = ImageManager.getInstance().getCachedImage(url);
         loadedImage = bitmapImage;

         notifyImageLoaded();
      }

      // Falls back to the placeholder, which is cached under its name without the scheme.
      if (bitmapImage == null && placeholderName != null) {
         bitmapImage = ImageManager.getInstance().getCachedImage(placeholderName);
      }

      if (bitmapImage == null) {
         LogDispatcher.logError(TAG, "Image failed to load, placeHolder failed as well.");
      }
      else {
         loadedImage = bitmapImage;
         ImageManager.getInstance().retainImage(loadedImage);
         notifyImageLoaded();
      }
   }

   /**
    * Posts the refresh to the UI thread, whichever thread finished the load.
    */
   private void notifyImageLoaded() {
      M2ActiveClient.getInstance().runOnUiThread(new ImageRefreshTask(this));
   }

   /**
    * A DeferredImage gets its drawable from ImageManager; everything else uses the base drawable.
    */
   @Override
   protected Drawable createBackImageDrawable() {
      if (loadedImage != null && loadedImage instanceof DeferredImage)
         return ImageManager.getInstance().toDrawable(loadedImage);
      else
         return super.createBackImageDrawable();
   }

   /**
    * Cancels any pending fetch and clears the view and source fields. Releasing the retained
    * bitmap is left to the caller, which holds it as oldImage.
    */
   private void releaseImage() {
      if (webImage != null) webImage.cancel();
      getImageView().setImageDrawable(null);
      loadedImage = null;
      webImage = null;
      url = null;
      cacheKey = null;
      updateBackground();
   }

   @Override
   public void onComplete(HttpOperation operation, int status) {
      // Status 0 is treated as success, and the received data is used as the cache path of the
      // downloaded image.
      if (status == 0) {
         String path = (String) operation.getReceivedData();
         loadedImage = ImageManager.getInstance().getCachedImage(path);
         notifyImageLoaded();
      }
      else {
         LogDispatcher.logWarning(TAG, "Cannot load web image: " + operation.getUrl() + " return status: " + operation.getHttpStatusCode());
      }
      // Cleared on both success and failure, so the next loadImage does not restart this
      // operation.
      webImage = null;
   }

   @Override
   public void onValue(String value) {
      // Only a key matching the current cacheKey reloads, so results for an image that has since
      // been replaced are ignored.
      if (getImageView() != null && cacheKey != null && cacheKey.equals(value)) {
         loadImage();
      }
   }

   @Override
   public void detach() {
      super.detach();
   }

   /**
    * Cancels any fetch and releases the retained bitmap before the base class frees its own
    * resources.
    */
   @Override
   public void releaseResources() {
      if (webImage != null)
         webImage.cancel();

      ImageManager.getInstance().releaseImage(loadedImage);
      loadedImage = null;
      webImage = null;

      super.releaseResources();
   }

   /**
    * Reports the bitmap width, or -1 when nothing is loaded.
    */
   @Override
   public int getIntrinsicMinWidth() {
      return loadedImage != null ? loadedImage.getBitmap().getWidth() : -1;
   }

   @Override
   public int getIntrinsicMinHeight(int width) {
      if (loadedImage != null) {
         int actualWidth = loadedImage.getBitmap().getWidth();
         int actualHeight = loadedImage.getBitmap().getHeight();

         // Scales the height to the given width while keeping the aspect ratio, but never above
         // the natural height. For a 200x100 bitmap, width 100 gives min(100, 50) = 50 and width
         // 400 gives 100.
         return Math.min(actualHeight, width * actualHeight / actualWidth);
      }
      else {
         return -1;
      }
   }

   protected String url = null;
   /**
    * The key under which ImageManager holds or will report the image.
    */
   protected String cacheKey = null;
   protected FileEntry imageResource = null;
   protected ImageSource localImage = null;
   protected String placeholderName = null;

   protected int scalingMode = 0;
   protected BitmapImage loadedImage = null;

   protected HttpOperation webImage = null;
   private static final String TAG = ImageComponent.class.getSimpleName();
}
