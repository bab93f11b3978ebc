/*
 * Exposes an Android image view to Lua scripts run by Kahlua, loading its picture from a URL
 * through one shared ImageService. Scripts set the image, scaling and size properties, and these
 * reach the handle*Set methods. A new image triggers loadImage once the view is attached and has a
 * non-zero size. LayoutImageView calls loadImage again after each layout change, attach reloads,
 * and detach cancels and clears. If setImageServer has given a server and project, requests go
 * through that server for a downscaled JPEG instead of the raw URL.
 */
package com.jallador.m2active.client.httpimageview;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jallador.m2active.client.security.KeyLoader;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.httpimageview.loader.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

public class HttpImageView extends BaseView {

    /**
     * 0 is CENTER, 1 is SCALE_ASPECT_FIT and 2 is SCALE_ASPECT_FILL, the script constants defined
     * in register.
     */
    protected int scalingMode = 0;

    protected int scaleWidth = 0;

    protected int scaleHeight = 0;

    /**
     * Shared by all views and measured once, in the first createView, as the larger display
     * dimension.
     */
    protected static int screenSize = 0;

    protected String serverUrl = null;

    protected String projectName = null;

    protected String imageUrl;

    private static ImageService service;

    /**
     * Static, so one setting applies to every view and to the shared service.
     */
    private static boolean fadeIn = true;

    private static volatile HttpImageView instance;

    /**
     * Registers the script class, its constants, its property names and the setImageServer
     * function. It then hands a prototype instance to finishClassValue.
     */
    public static final void register() {
        registerClass("HttpImageView", HttpImageView.class);
        inheritClass("View");
        defineValue("CENTER", (double) 0);
        defineValue("SCALE_ASPECT_FIT", (double) 1);
        defineValue("SCALE_ASPECT_FILL", (double) 2);
        registerName("image");
        registerName("scalingMode");
        registerName("scaleWidth");
        registerName("scaleHeight");
        defineFunction("setImageServer", new SetImageServerFunction());
        setBooleanProperty("fadeIn", true);
        instance = new HttpImageView();
        finishClassValue(instance);
    }

    /**
     * Lazily built on first use. The service and its loader share the client instance as context.
     */
    public static ImageService getService() {
        if (service == null) {
            service = new ImageService(M2ActiveClient.getInstance());
            service.setLoader(new ImageLoader(M2ActiveClient.getInstance()));
        }
        return service;
    }

    @Override
    protected String getModuleName() {
        return "HttpImageView";
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    protected View createView(Context context) {
        // LayoutImageView is used so that a layout change can start a load once the real size is
        // known.
        ImageView target = new LayoutImageView(this,context);
        target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (screenSize == 0) {
            final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            screenSize = Math.max(display.getWidth(), display.getHeight());
        }
        if (imageUrl != null)
            loadImage(target);
        return target;
    }

    @Override
    public View getView() {
        return getImageView();
    }

    public ImageView getImageView() {
        return (ImageView) view;
    }

    void loadImage(final ImageView target) {
        // A view that has not been laid out yet has zero size, so nothing loads here. The later
        // onLayout call retries.
        if (target.getWidth() > 0 && target.getHeight() > 0) {
            String url = imageUrl;
            if (serverUrl != null && projectName != null) {
                // Request a downscaled copy of the image through the configured image server
                try {
                    // The original URL is form-encoded into the query, so a space becomes '+'.
                    url = serverUrl.concat("?project="+projectName+"&url="+(URLEncoder.encode(imageUrl, "UTF-8"))+"&hint=DOWNSCALE&type=jpg");
                    // With no explicit size, a square bound of screenSize on each side is
                    // requested, e.g. width=1920&height=1920&aspect=FIT on a 1080x1920 display.
                    if (scaleWidth == 0 && scaleHeight == 0) {
                        url += "&width="+screenSize+"&height="+screenSize+"&aspect=FIT";
                    } else {
                        if (scaleWidth > 0) {
                            url += "&width="+scaleWidth;
                        }
                        if (scaleHeight > 0) {
                            url += "&height="+scaleHeight;
                        }
                        // Modes 0 and 2 ask for FILL and mode 1 for FIT. For example, scaleWidth
                        // 200, scaleHeight 0 and mode 1 append &width=200&aspect=FIT.
                        if (scalingMode == 0 || scalingMode == 2) {
                            url += "&aspect=FILL";
                        } else {
                            url += "&aspect=FIT";
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If encoding fails, the raw URL is loaded directly rather than skipping the
                    // image.
                    url = imageUrl;
                }
            }
            // The view's current pixel size goes along with the URL as the target dimensions.
            getService().load(url, target, target.getWidth(), target.getHeight());
        }
    }

    private void clearImage(ImageView img) {
        // The pending request is cancelled before the bitmap is dropped.
        ImageService.cancel(img);
        img.setImageBitmap(null);
    }

    @Override
    protected Object lookupSpecial(final String name) {
        if ("image" == name) {
            return imageUrl;
        } else if ("scalingMode" == name) {
            return (double) scalingMode;
        } else if ("scaleWidth" == name) {
            // Sizes are stored as ints and converted back through toScaledDouble on read.
            return new Double(toScaledDouble(scaleWidth));
        } else if ("scaleHeight" == name) {
            return new Double(toScaledDouble(scaleHeight));
        } else if ("fadeIn" == name) {
            return fadeIn;
        } else
            return super.lookupSpecial(name);
    }

    @Override
    protected boolean handleBooleanSet(final String name, final boolean val) {
        boolean ret = false;
        if (name.equals("fadeIn")) {
            fadeIn=val;
            // The shared service is updated as well, so the setting also reaches loads already
            // managed there.
            getService().setFadeIn(fadeIn);
            ret = true;
        } else {
            ret = super.handleBooleanSet(name, val);
        }
        return ret;
    }

    @Override
    protected boolean handleStringSet(final String name, final String val) {
        boolean ret = false;
        if ("image" == name) {
            // An empty string is treated the same as null, which clears the image.
            final String loc = (val != null && val.isEmpty()) ? null : val;
            if (loc != imageUrl) {
                imageUrl = loc;
                final ImageView target = getImageView();
                if (target != null) {
                    if (imageUrl == null) {
                        clearImage(target);
                    } else {
                        // A load starts here only when lifecycleState is 0 or 1. In other states
                        // the new URL is only stored, and attach or the next layout loads it.
                        switch (lifecycleState) {
                            case 0:
                            case 1:
                                loadImage(target);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // The property is reported as handled even when the value did not change.
            ret = true;
        } else {
            ret = super.handleStringSet(name, val);
        }
        return ret;
    }

    @Override
    protected boolean handleDoubleSet(final String name, final double val) {
        boolean ret = false;
        if ("scalingMode" == name) {
            // The double is truncated, so 1.7 becomes mode 1. Values other than 1 and 2 fall back
            // to CENTER.
            scalingMode = (int) val;
            ImageView.ScaleType scaleType = null;
            switch (scalingMode) {
                case 1:
                    scaleType = ImageView.ScaleType.FIT_CENTER;
                    break;
                case 2:
                    scaleType = ImageView.ScaleType.CENTER_CROP;
                    break;
                default:
                    scaleType = ImageView.ScaleType.CENTER;
                    break;
            }
            getImageView().setScaleType(scaleType);
            ret = true;
        } else if ("scaleWidth" == name) {
            // Only stored. The new size is used on the next loadImage call and does not reload the
            // image now.
            scaleWidth = toScaledInt(Double.valueOf(val));
            ret = true;
        } else if ("scaleHeight" == name) {
            scaleHeight = toScaledInt(Double.valueOf(val));
            ret = true;
        } else {
            ret = super.handleDoubleSet(name, val);
        }
        return ret;
    }

    @Override
    public void attach() {
        super.attach();
        final ImageView target = getImageView();
        // Reloads the image, since detach cleared it.
        if (imageUrl != null && target != null) {
            loadImage(target);
        }
    }

    @Override
    public void detach() {
        super.detach();
        final ImageView target = getImageView();
        if (imageUrl != null && target != null) {
            // Cancels the request and releases the bitmap while the view is off screen.
            clearImage(target);
        }
    }

    private void setServerAndProject(String serverUrl, String projectName) {
        this.serverUrl=serverUrl;
        this.projectName=projectName;
    }

    private static class SetImageServerFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int nArgs) {
            // Exactly three arguments are needed: the view, the server URL and the project name.
            if (3!=nArgs) {
                throw new ArgumentCountException(3,nArgs,"self, imageServer, serviceName, scaleToScreen");
            }
            HttpImageView view = (HttpImageView) args.get(0);
            String server = (String) args.get(1);
            String project = (String) args.get(2);
            view.setServerAndProject(server,project);
            // The project name is used to register the key from KeyLoader with ImageService.
            ImageService.setKey((String) args.get(2),new KeyLoader().loadKey());
            return 0;
        }
    }
}
