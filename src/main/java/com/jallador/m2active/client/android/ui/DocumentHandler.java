/*
 * Lets scripts open a file or image in another app through a view intent, and ask whether any app
 * can view a given extension's MIME type. openDocument picks openFile or openImage by the
 * argument's type; each posts openDocumentSuccess or openDocumentFailed with the media object to
 * the listener table a script assigns. The function objects act on the single instance created in
 * register.
 */
package com.jallador.m2active.client.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.b.errors.ArgumentTypeException;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.file.FileManager;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

import java.io.IOException;
import java.util.List;

public class DocumentHandler extends ScriptModule
{
    public static final void register()
    {
        registerClass("DocumentHandler", DocumentHandler.class);
        // Declares the listener property that handleObjectSet intercepts below.
        registerName("listener");
        // FUNCTION_DECL_START
        defineFunction("openDocument", new OpenDocumentFunction());
        defineFunction("hasViewerForMimeType", new HasViewerFunction());
        // FUNCTION_DECL_END

        instance = new DocumentHandler();
        finishClassValue(instance);
    }

    private static DocumentHandler instance = null;

    @Override
    protected String getModuleName()
    {
        return "DocumentHandler";
    }

    /**
     * Receives every open result; null until a script assigns it.
     */
    private LuaTable listener = null;
    @Override
    protected boolean handleObjectSet(String key, Object value)
    {
        if ("listener" == key)
        {
            listener = (LuaTable)value;
            return true;
        }
        // Any other key is left to the base module.
        return super.handleObjectSet(key, value);
    }

    private static class OpenDocumentFunction implements JavaFunction
    {
        @Override
        public int call(LuaCallFrame args, int nArgs)
        {
            if (1 != nArgs && nArgs != 2) // a second argument is accepted but not retained
                throw new ArgumentCountException(1, nArgs, "media");

            Object media = args.get(0);

            // Any other type, nil included, is an argument error instead of an event.
            if (media instanceof ImageSource)
            {
                ImageSource image = (ImageSource)media;
                // Images go through openImage, which handles both local and remote sources.
                instance.openImage(image);
            }
            else if (media instanceof FileEntry)
            {
                FileEntry file = (FileEntry)media;
                instance.openFile(file);
            }
            else
                throw new ArgumentTypeException(1, "media should be a File or Media object.");

            return 0;
        }
    }

    public void openFile(FileEntry document)
    {
        Uri path = Uri.fromFile(document.getFile());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = document.getMimeType();
        intent.setDataAndType(path, type);
        // Started from the client instance, so the viewer opens on top of the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try
        {
            M2ActiveClient.getInstance().startActivity(intent);
            // Success means a viewer activity was started, not that it could read the file.
            postScriptEvent(listener, "openDocumentSuccess", document);
        }
        catch (ActivityNotFoundException e)
        {
            postScriptEvent(listener, "openDocumentFailed", document);
        }
    }

    public void openImage(ImageSource image)
    {
        boolean success = false;
        // Type 1 is written to a file first and type 2 is passed by its path; any other type posts
        // openDocumentFailed.
        if (image.getSourceType() == 1)
        {
            try
            {
                // write the image to a temporary .jpg file and open it in a viewer
                image.saveToFile("m2active-tmp.jpg");
                // The file saveToFile wrote, in the files directory.
                FileEntry file = new FileEntry(new java.io.File(M2ActiveClient.getInstance().getFilesDir(), "m2active-tmp.jpg"));
                file.getFile().deleteOnExit();
                Uri path = Uri.fromFile(file.getFile());

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The type is always JPEG, matching the .jpg name the file was saved under.
                intent.setDataAndType(path, "image/jpeg");
                M2ActiveClient.getInstance().startActivity(intent);
                success = true;
            }
            catch (ActivityNotFoundException e)
            {
                // Either failure leaves success false, so the listener gets openDocumentFailed.
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else if (image.getSourceType() == 2)
        {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only data is set, with no MIME type, so the viewer is resolved from the Uri alone.
            intent.setData(Uri.parse(image.getPath()));
            M2ActiveClient.getInstance().startActivity(intent);
            success = true;
        }

        if (success)
            postScriptEvent(listener, "openDocumentSuccess", image);
        else
            postScriptEvent(listener, "openDocumentFailed", image);
    }

    public static boolean hasViewerForMimeType(String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PackageManager packageManager = M2ActiveClient.getInstance().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities accepting the default category, which
        // startActivity needs for implicit intents.
        List<ResolveInfo> viewers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // for PDF, fall back to the HTC PDF reader package
        if (viewers.size() == 0 && "application/pdf".equals(mimeType))
        {
            // The fallback query names one fixed package with no action or type, so any activity
            // there counts as a viewer.
            Intent pdfReaderIntent = new Intent();
            pdfReaderIntent.setPackage("com.htc.pdfreader");
            pdfReaderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            viewers = packageManager.queryIntentActivities(pdfReaderIntent, PackageManager.MATCH_DEFAULT_ONLY);
        }

        // A null mimeType yields false even if the query matched something.
        return (viewers != null && viewers.size() > 0) && (mimeType != null);
    }

    private static class HasViewerFunction implements JavaFunction
    {
        @Override
        public int call(LuaCallFrame args, int nArgs)
        {
            if (nArgs != 1)
                throw new RuntimeException("Incorrect number of arguments, expecting mimeType");
            // The script passes a file extension, mapped to a MIME type before the lookup.
            String extension = (String)args.get(0);
            String mimeType = FileManager.getMimeType(extension);

            args.push(hasViewerForMimeType(mimeType) ? Boolean.TRUE : Boolean.FALSE);

            // One Boolean is left on the stack as the single return value.
            return 1;
        }
    }


}
