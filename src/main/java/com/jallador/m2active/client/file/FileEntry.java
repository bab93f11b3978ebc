/*
 * Wraps one path as a script-visible "File" object whose properties and save/load functions are
 * served either from the app's asset storage (storage type 2) or from the ordinary file system.
 * Storage type, MIME type and the java.io.File are each resolved lazily from the path through
 * FileManager and then cached in fields. Nearly every accessor first calls getStorageType to
 * choose between the asset branch and the File branch. Script property reads arrive through
 * lookupSpecial, while save and load hand the actual writing and reading to FileManager.
 */
package com.jallador.m2active.client.file;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

public class FileEntry extends ScriptModule {

    private static final String TAG = FileEntry.class.getSimpleName();

    /**
     * Built lazily by getFile from the resolved path, and stays null for asset entries.
     */
    private File file = null;
    private String path = "";
    /**
     * -1 means not yet known; getStorageType fills it in from FileManager on first use.
     */
    private int storageType = -1;
    /**
     * Null until getMimeType derives it from the path.
     */
    private String mimeType = null;

    /**
     * The storage type stays -1 here, so it is looked up from the path on first access.
     */
    public FileEntry(String path) {
        this.path = path;
        checkPath();
    }

    public FileEntry(String path, File file, int storageType) {
        this.path = path;
        this.file = file;
        this.storageType = storageType;
        checkPath();
    }

    /**
     * The path is left empty, and storage type 1 is set directly so that getFile returns this file
     * instead of resolving a path.
     */
    public FileEntry(File file) {
        this.file = file;
        storageType = 1;
        checkPath();
    }

    public FileEntry(String path, String mimeType, int storageType) {
        this.path = path;
        this.mimeType = mimeType;
        this.storageType = storageType;
        checkPath();
    }

    /**
     * Registers the "File" script class with its properties and functions.
     */
    public static final void register() {
        // The property names registered here are the keys answered by lookupSpecial; both
        // functions take the entry as their first argument.
        registerClass("File",FileEntry.class);
        registerName("path");
        registerName("readonly");
        registerName("mimeType");
        registerName("size");
        registerName("isDir");
        registerName("devicePath");

        defineFunction("save",new SaveFunction());
        defineFunction("load",new LoadFunction());

        commitClass();
    }

    @Override
    protected String getModuleName() {
        return "File";
    }

    private void checkPath() {
        // paths climbing up with "/.." are forced to storage type 1
        if (path.contains("/..")) {
            storageType = 1;
        }
    }

    @Override
    protected Object lookupSpecial(String key) {
        if ("size" == key) {
            // The size is returned as a Double, and -1 stands for an unknown size.
            return new Double(getSize());
        }
        else if ("mimeType" == key) {
            return getMimeType();
        }
        else if ("path" == key) {
            return path;
        }
        else if ("readonly" == key) {
            return isReadOnly() ? Boolean.TRUE : Boolean.FALSE;
        }
        else if ("isDir" == key) {
            return isDirectory() ? Boolean.TRUE : Boolean.FALSE;
        }
        else if ("devicePath" == key) {
            return getDevicePath();
        }
        else {
            return super.lookupSpecial(key);
        }
    }

    public String getMimeType() {
        // Computed once from the path and reused afterwards.
        if (mimeType == null) {
            mimeType = FileManager.getMimeType(path);
        }

        return mimeType;
    }

    public int getStorageType() {
        if (storageType == -1) {
            storageType = FileManager.getInstance().getLocationType(path);
        }

        return storageType;
    }

    /**
     * The asset check must come first: getFile returns null for assets, and the short-circuit
     * keeps canWrite from being called on null.
     */
    public boolean isReadOnly() {
        // storage type 2 is the read-only asset storage
        return getStorageType() == 2 || !getFile().canWrite();
    }

    public boolean isDirectory() {
        boolean ret = false;

        // Assets have no File to ask, so any path that openFd cannot open is reported as a
        // directory, whatever the cause of the IOException.
        if (getStorageType() == 2) {
            if (path != null) {
                AssetManager assets = M2ActiveClient.getInstance().getResources().getAssets();
                AssetFileDescriptor fd = null;
                try {
                    fd = assets.openFd(FileManager.getInstance().resolvePath(path));
                    ret = false;
                }
                catch (IOException e) {
                    ret = true;
                    LogDispatcher.logWarning(TAG,"unable to open the file");
                }

                try {
                    // The descriptor is closed only when openFd succeeded.
                    if (fd != null) {
                        fd.close();
                    }
                }
                catch (IOException e) {
                    LogDispatcher.logWarning(TAG,"unable to open the file");
                }
            }
        }
        else if (getFile() != null) {
            ret = getFile().isDirectory();
        }

        return ret;
    }

    public long getSize() {
        AssetFileDescriptor fd = null;

        long ret = -1;

        // getFile is non-null for every non-asset type, so the asset branch runs only for type 2;
        // the result stays -1 if the asset cannot be opened.
        if (getFile() != null) {
            ret = getFile().length();
        }
        else if (getStorageType() == 2) {
            AssetManager assets = M2ActiveClient.getInstance().getResources().getAssets();

            try {
                fd = assets.openFd(getDevicePath());
                ret = fd.getLength();
            }
            catch(IOException e) {
                LogDispatcher.logWarning(TAG, "getSize failed to open file", e);
            }
            finally {
                if (fd != null) {
                    try {
                        fd.close();
                    }
                    catch(IOException e) {
                        // a failed close reports an unknown size
                        return -1;
                    }
                }
            }
        }

        return ret;
    }

    public byte[] getBytes() throws IOException {
        byte bytes[] = null;

        InputStream is = null;

        // A failed asset open is logged and rethrown as a bare FileNotFoundException, which is the
        // same exception type FileInputStream throws for a missing local file.
        if (getStorageType() == 2) {
            AssetManager assets = M2ActiveClient.getInstance().getResources().getAssets();

            try {
                is = assets.open(getDevicePath());
            }
            catch(IOException e) {
                LogDispatcher.logWarning(TAG, "getBytes() failed to open file", e);
                throw new FileNotFoundException();
            }
        }
        else if (getFile() != null) {
            is = new FileInputStream(getFile());
        }
        else {
            throw new FileNotFoundException();
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Read
            byte[] buf = new byte[1024];
            // Reads in 1024-byte chunks until read returns -1; for example, a 2500-byte file takes
            // reads of 1024, 1024 and 452 bytes before the final -1.
            int amt = is.read(buf);
            while (-1 != amt) {
                baos.write(buf,0,amt);
                amt = is.read(buf);
            }

            // Convert
            bytes = baos.toByteArray();
        }
        catch(FileNotFoundException e) {
            throw e;
        }
        catch(IOException e) {
            throw e;
        }
        finally {
            // The stream is closed even when reading fails, and a failure to close propagates as
            // an IOException.
            if (is != null) {
                is.close();
            }
        }

        return bytes;
    }

    public File getFile() {
        // Asset entries have no File; for all other types the resolved path is turned into a File
        // once and then reused.
        if (getStorageType() != 2) {
            if (file == null) {
                String resolvedPath = FileManager.getInstance().resolvePath(path);
                file = new File(resolvedPath);
            }
            return file;
        }

        return null;
    }

    public String getDevicePath() {
        // Assets are addressed by their resolved relative path for AssetManager, and local files
        // by the absolute path of their File.
        if (getStorageType() == 2) {
            return FileManager.getInstance().resolvePath(path);
        }
        else {
            return getFile().getAbsolutePath();
        }
    }

    public String getPath() {
        return path;
    }

    public InputStream openStream() throws IOException {
        File file = getFile();
        if (file != null) {
            // A missing local file yields null rather than an exception, while a missing asset
            // makes assets.open throw an IOException.
            return (file.exists() ? new FileInputStream(file) : null);
        }
        else if (getStorageType() == 2) {
            AssetManager assets = M2ActiveClient.getInstance().getResources().getAssets();

            return assets.open(getDevicePath());
        }

        return null;
    }

    public boolean exists() {
        if (getFile() != null) {
            return getFile().exists();
        }
        else if (getStorageType() == 2) {
            AssetManager assets = M2ActiveClient.getInstance().getResources().getAssets();
            InputStream is = null;
            boolean exists = false;

            // An asset's existence is tested by opening it, and a failure to close it afterwards
            // also reports false.
            try {
                is = assets.open(getDevicePath());
                exists = true;
            }
            catch(IOException e) {
                LogDispatcher.logWarning(TAG, "exists() failed to open file", e);
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        exists = false;
                    }
                }
            }

            return exists;
        }

        return false;
    }

    /**
     * Script function "save": hands the given value to the file manager to write.
     */
    private static final class SaveFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame frame, int argCount) {

            // Exactly two arguments are expected: the entry itself and the value to write.
            if (argCount != 2) {
                throw new ArgumentCountException(1,argCount,"self");
            }

            FileEntry entry = (FileEntry)frame.get(0);
            Object param = frame.get(1);

            // FileManager's int result is pushed as a Double, and returning 1 tells the VM that
            // one value was pushed.
            int retVal = FileManager.getInstance().writeFile(entry, param);
            frame.push(new Double(retVal));

            return 1;
        }
    }

    /**
     * Script function "load": returns the content read by the file manager.
     */
    private static final class LoadFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame frame, int argCount) {

            // Only the entry itself is accepted as an argument.
            if (argCount != 1) {
                throw new ArgumentCountException(1,argCount,"self");
            }

            FileEntry entry = (FileEntry)frame.get(0);

            // Whatever FileManager returns is pushed unchanged as the single result.
            Object retVal = FileManager.getInstance().readFile(entry);
            frame.push(retVal);

            return 1;
        }
    }
}
