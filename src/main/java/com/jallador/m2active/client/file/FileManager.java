/*
 * Exposes file operations to Lua scripts as a registered module: register() creates the singleton,
 * defines numeric status constants and binds one JavaFunction per operation, and each function
 * reads its arguments, calls the instance method and pushes a single result. Paths carry a prefix
 * that picks a storage area (packaged assets, the app files directory, a folder on external
 * storage, or the cache directory), and resolvePath maps the prefix to a base directory and
 * normalizes the rest. The operations build FileEntry objects from script paths and branch on
 * their storage type, file and mime type. writeFile and readFile convert between script values and
 * file bytes according to the mime type taken from the extension. A single SAX parser factory is
 * shared across calls and created lazily under a lock.
 */
package com.jallador.m2active.client.file;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

import android.content.res.AssetManager;
import android.os.Environment;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.b.errors.ConversionException;
import com.jallador.m2active.client.b.messages.Messages;
import com.jallador.m2active.client.bridge.ByteArray;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.bridge.Serializer;
import com.jallador.m2active.client.http.RequestTask;
import com.jallador.m2active.client.http.XmlResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*
 * Status codes returned to scripts are the values registered in register():
 * 0 = NO_ERROR, 1 = FILE_NOT_FOUND, 4 = UNSUPPORTED_OPERATION,
 * 5 = READ_ERROR, 6 = WRITE_ERROR, 7 = ALREADY_EXISTS.
 */
public class FileManager extends ScriptModule {

	private final static String TAG = FileManager.class.getSimpleName();
	/**
	 * Set by register() and read by every script function, so register() must run before any
	 * script call.
	 */
	private static volatile FileManager instance;

	/**
	 * Creates the singleton before defining anything, so it already exists when finishClassValue
	 * receives it.
	 */
	public final static void register() {
		registerClass("FileManager", FileManager.class);
		instance = new FileManager();
		// Values are doubles because script numbers are doubles; the wrappers and writeFile also
		// use these codes as literals (for example 4.0 in OpenFileFunction), so renumbering here
		// means changing those too.
		defineValue("NO_ERROR", (double) 0);
		defineValue("FILE_NOT_FOUND", (double) 1);
		defineValue("NO_SPACE_LEFT", (double) 2);
		defineValue("READONLY_FILESYSTEM", (double) 3);
		defineValue("UNSUPPORTED_OPERATION", (double) 4);
		defineValue("READ_ERROR", (double) 5);
		defineValue("WRITE_ERROR", (double) 6);
		defineValue("ALREADY_EXISTS", (double) 7);
		defineValue("OPERATION_PENDING", (double) 8);

		defineFunction("clearTmpDir", new ClearTmpDirFunction());
		defineFunction("fileExists", new FileExistsFunction());
		defineFunction("isDir", new IsDirFunction());
		defineFunction("listDir", new ListDirFunction());
		defineFunction("newDir", new NewDirFunction());
		defineFunction("openFile", new OpenFileFunction());
		defineFunction("deleteFile", new DeleteFileFunction());
		finishClassValue(instance);
	}

	@Override
	protected String getModuleName() {
		return "FileManager";
	}

	public final static FileManager getInstance() {
		return instance;
	}

	/** Mime types **/
	public static String getMimeType(final String path) {
		// Matching is a case-sensitive suffix test and the first match wins: "a.htm" gives
		// text/html, while "A.JPG" or "notes" gives null, which readFile then reports as 4.
		String extension = "";

		if (path.endsWith(".luatable")) extension = "application/luatable";
		else if (path.endsWith(".json")) extension = "application/json";
		else if (path.endsWith(".xml")) extension = "application/xml";
		else if (path.endsWith(".pdf")) extension = "application/pdf";
		else if (path.endsWith(".epub")) extension = "application/epub+zip";
		else if (path.endsWith(".bin")) extension = "application/octet-stream";

		else if (path.endsWith(".jpg")) extension = "image/jpeg";
		else if (path.endsWith(".png")) extension = "image/png";

		else if (path.endsWith(".aac")) extension = "audio/aac";
		else if (path.endsWith(".mp3")) extension = "audio/mpeg";
		else if (path.endsWith(".mp4")) extension = "video/mp4";
		else if (path.endsWith(".mov")) extension = "video/quicktime";

		else if (path.endsWith(".txt")) extension = "text/plain";
		else if (path.endsWith(".html") || path.endsWith(".htm")) extension = "text/html";

		else extension = null;

		return extension;
	}

	public String resolvePath(String path) {
		int type = 1;
		String childPath = "";

		if(path.startsWith("res://")) {
			type = 2;
			childPath = path.substring("res://".length(), path.length());
		} else if(path.startsWith("internal/")) {
			type = 3;
			childPath = path.substring("internal/".length(), path.length());
		} else if(path.startsWith("external/")) {
			type = 4;
			childPath = path.substring("external/".length(), path.length());
		} else if(path.startsWith("tmp/")) {
			type = 5;
			childPath = path.substring("tmp/".length(), path.length());
		}

		return joinPath(getBaseDir(type), normalizeChildPath(childPath));
	}

	// Resolves "." and ".." segments so the child path stays below its base directory
	private static String normalizeChildPath(String childPath) {
		// Child paths without ".." are returned unchanged, so "a/./b" or "a//b" keep their "."
		// segments and doubled slashes.
		if(childPath.indexOf("..") < 0) return childPath;
		List<String> segments = new ArrayList<String>();
		for(String part : childPath.split("/")) {
			if(part.equals("..")) {
				// A ".." with nothing left to pop is dropped, so "../../x" becomes "x" and
				// "a/../../b" becomes "b".
				if(!segments.isEmpty()) segments.remove(segments.size() - 1);
			} else if(part.length() > 0 && !part.equals(".")) {
				segments.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < segments.size(); i++) {
			if(i > 0) sb.append('/');
			sb.append(segments.get(i));
		}
		// A trailing slash survives only when segments remain: "a/b/../c/" becomes "a/c/", but
		// "../" becomes "".
		if(childPath.endsWith("/") && sb.length() > 0) sb.append('/');
		return sb.toString();
	}

	/**
	 * Computed on the first type 4 lookup, when mkdirs also creates the folder, and reused
	 * afterwards.
	 */
	private static String externalDir = null;

	// Storage types: 1 = no known prefix, 2 = assets (res://), 3 = internal, 4 = external, 5 = tmp
	public String getBaseDir(int type) {
		String retDir = null;
		switch(type) {
		case 2:
			// Type 2 is a relative name used for asset listings, not an absolute filesystem
			// directory like the other types.
			retDir = "content";
			break;
		case 3:
			retDir = M2ActiveClient.getInstance().getFilesDir().getAbsolutePath();
			break;
		case 4: 
			if(externalDir == null) {
				externalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/m2a_ext";
				new File(externalDir).mkdirs();
			}
			retDir = externalDir;
			break;
		case 5:
			retDir = M2ActiveClient.getInstance().getCacheDir().getAbsolutePath();
			break;
		}
		return retDir;
	}

	/**
	 * Mirrors the prefixes tested in resolvePath; type 1 and unknown types return null.
	 */
	public String getPrefix(int type) {
		String prefix = null;
		switch(type) {
		case 2:
			prefix = "res://";
			break;
		case 3:
			prefix = "internal/";
			break;
		case 4: 
			prefix = "external/";
			break;
		case 5:
			prefix = "tmp/";
			break;
		}
		return prefix;
	}

	/**
	 * Tests prefixes for types 2 to 5 in order and falls back to 1, so getPrefix(1) is never
	 * passed to startsWith.
	 */
	public int getLocationType(String path) {
		if(path.startsWith(getPrefix(2)))
			return 2;
		if(path.startsWith(getPrefix(3)))
			return 3;
		if(path.startsWith(getPrefix(4)))
			return 4;
		if(path.startsWith(getPrefix(5)))
			return 5;
		return 1;
	}

	/**
	 * An empty base returns add as is; an empty add returns base with no slash appended; otherwise
	 * a slash is inserted only if base lacks one, so ("content", "x") gives "content/x" and ("a/",
	 * "b") gives "a/b".
	 */
	public String joinPath(String base, String add) {
		String path = base;
		if(base.length() == 0) return add;
		if(add.length() > 0) {
			if(!base.endsWith("/")) path += "/";
			path += add;
		}
		return path;
	}

	/**
	 * Deletes children depth-first so the directory is empty when its own delete runs; the result
	 * reflects only that last delete, and a failed child shows up only as the parent's delete
	 * failing.
	 */
	protected boolean deleteRecursive(File f) {
		if(f.isDirectory()) {
			for(File c : f.listFiles()) {
				deleteRecursive(c);
			}
		}
		return f.delete();
	}

	/* Functions called from script */

	protected void clearTmpDir() {
		// Removes everything inside the cache directory but leaves the directory itself.
		for(File f : new File(getBaseDir(5)).listFiles()) {
			deleteRecursive(f);
		}
	}

	protected boolean fileExists(String path) {
		FileEntry fe = new FileEntry(path);
		return fe.exists();
	}

	protected boolean isDir(String path) {
		FileEntry fe = new FileEntry(path);
		return fe.isDirectory();
	}

	/**
	 * Returns a table keyed 1..n like a Lua array. Assets are listed through AssetManager with a
	 * mime type from each child name; filesystem paths use listFiles, whose null result (not a
	 * directory or unreadable) becomes a ConversionException.
	 */
	protected LuaTable listDir(String path) throws IOException, ConversionException {
		FileEntry fe = new FileEntry(path);
		LuaTable tab = new LuaTableImpl();
		if(fe.getStorageType() == 1) {
			throw new FileNotFoundException();
		}
		if(fe.getStorageType() == 2) {
			AssetManager am = M2ActiveClient.getInstance().getResources().getAssets();
			try {
				String[] children = am.list(fe.getDevicePath());
				for(int i = 0; i < children.length; i++) {
					String cName = children[i];
					String cPath = joinPath(fe.getPath(), cName);
					FileEntry cfe = new FileEntry(cPath, getMimeType(cName), 2);
					tab.rawset(Double.valueOf(i + 1), cfe);
				}
			} catch (IOException e) {
				// The asset listing error is rethrown as a new IOException without its message;
				// ListDirFunction reports it as 5.
				throw new IOException();
			}
		} else {
			File[] files = fe.getFile().listFiles();
			if(files == null) throw new ConversionException();
			for(int i = 0; i < files.length; i++) {
				File f = files[i];
				String cName = f.getName();
				String cPath = joinPath(fe.getPath(), cName);
				FileEntry cfe = new FileEntry(cPath, f, fe.getStorageType());
				tab.rawset(Double.valueOf(i + 1), cfe);
			}
		}
		return tab;
	}

	/**
	 * Checks run in order: assets or unprefixed path 4, existing target 7, mkdirs failure 6, else
	 * 0; mkdirs also creates missing parent directories.
	 */
	public int newDir(String path) {
		FileEntry fe = new FileEntry(path);
		if(fe.getStorageType() == 2) return 4;
		if(fe.getStorageType() == 1) return 4;
		if(fe.getFile() == null) return 4;
		if(fe.getFile().exists()) return 7;
		if(!fe.getFile().mkdirs()) return 6;
		return 0;
	}

	/**
	 * Existence is not checked, so any prefixed path yields an entry; only a path with no known
	 * prefix fails.
	 */
	public FileEntry openFile(String path) throws FileNotFoundException {
		FileEntry fe = new FileEntry(path);
		if(fe.getStorageType() == 1) {
			throw new FileNotFoundException();
		}

		return fe;
	}

	protected int deleteFile(String path) {
		FileEntry fe = new FileEntry(path);
		if(fe.getStorageType() == 1) return 4;
		if(fe.getStorageType() == 2) return 4;
		// A plain delete succeeds for a file or an empty directory.
		boolean deleted = fe.getFile().delete();
		// isDirectory is checked after the delete attempt; a successfully removed directory no
		// longer counts as one, so the recursive retry only runs when the plain delete failed on a
		// directory that still exists.
		if(fe.isDirectory() && !deleted) {
			LogDispatcher.logVerbose(TAG, "The directory was probably not empty. Retrying with recursive delete.");
			deleted = deleteRecursive(fe.getFile());
		}
		// 0 on success, 6 (WRITE_ERROR) on failure.
		return (deleted) ? 0 : 6;
	}

	/**
	 * Each wrapper requires exactly one argument, casts it to String and returns 1, the count of
	 * values it pushed.
	 */
	private static final class OpenFileFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int count) {
			if(count != 1) throw new ArgumentCountException(1, count, "path");
			String path = (String)args.get(0);
			try {
				FileEntry fe = instance.openFile(path);
				args.push(fe);
			} catch(FileNotFoundException e) {
				// An unprefixed path is reported as 4 (UNSUPPORTED_OPERATION), not 1.
				args.push(Double.valueOf(4.0));
			}
			return 1;
		}
	}

	private static final class DeleteFileFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int count) {
			if(count != 1) throw new ArgumentCountException(1, count, "path");
			String path = (String)args.get(0);
			args.push((double) instance.deleteFile(path));
			return 1;
		}
	}

	private static final class NewDirFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int count) {
			if(count != 1) throw new ArgumentCountException(1, count, "path");
			String path = (String)args.get(0);
			args.push((double) instance.newDir(path));
			return 1;
		}
	}

	private static final class ClearTmpDirFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int count) {
			// Any arguments passed are ignored, since count is never checked.
			FileManager.getInstance().clearTmpDir();
			return 1;
		}
	}

	private static final class FileExistsFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int count) {
			if(count != 1) throw new ArgumentCountException(1, count, "path");
			String path = (String)args.get(0);
			// Pushes a boolean rather than a status code.
			args.push((instance.fileExists(path)) ? Boolean.TRUE : Boolean.FALSE);
			return 1;
		}
	}

	private static final class IsDirFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int count) {
			if(count != 1) throw new ArgumentCountException(1, count, "path");
			String path = (String)args.get(0);
			args.push((instance.isDir(path)) ? Boolean.TRUE : Boolean.FALSE);
			return 1;
		}
	}

	private static final class ListDirFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int count) {
			if(count != 1) throw new ArgumentCountException(1, count, "path");
			String path = (String)args.get(0);
			try {
				LuaTable tab = instance.listDir(path);
				args.push(tab);
			} catch(FileNotFoundException e) {
				// Maps failures to codes: unprefixed path 1, asset listing failure 5, unlistable
				// directory 4.
				args.push(Double.valueOf(1.0));
			} catch(IOException e) {
				args.push(Double.valueOf(5.0));
			} catch (ConversionException e) {
				args.push(Double.valueOf(4.0));
			}
			return 1;
		}
	}

	/* File reading **/

	public int writeFile(FileEntry fe, Object data) {

		// Assets and unprefixed paths cannot be written and return 4.
		if(fe.getStorageType() == 2) return 4;
		if(fe.getStorageType() == 1) return 4;
		File target = fe.getFile();

		String fileType = fe.getMimeType();
		InputStream in = null;
		OutputStream out = null;
		// Starts at 4, so each early return for an unsupported data and mime type pair reports
		// UNSUPPORTED_OPERATION.
		int error = 4;
		try {
			// The target is opened only after the data type is checked, so an unsupported data type
			// leaves an existing target untouched.
			if(data instanceof FileEntry) {
				try {
					FileEntry srcFile = (FileEntry)data;
					in = srcFile.openStream();
				} catch (IOException e) {
					// A source entry that cannot be opened reports 1 (FILE_NOT_FOUND).
					error = 1;
					return error;
				}

			} else if(data instanceof ImageSource) {

				ImageSource imgSource = (ImageSource)data;
				// At the moment, we only support the jpg format, and only from source type 1
				if(fileType == "image/jpeg") {
					// Images are written only to a target with jpeg mime type, and only from
					// source type 1.
					if(imgSource.getSourceType() != 1) return error;
					in = imgSource.openInputStream();
				} else {
					return error;
				}
			} else if(data instanceof String && (fileType == "text/plain" || fileType == "text/html")) {
				// getBytes() uses the platform default charset.
				String text = (String)data;
				in = new ByteArrayInputStream(text.getBytes());
			} else if(data instanceof LuaTable && fileType == "application/luatable") {
				LuaTable inputTable = (LuaTable)data;
				// The table becomes serialized records; readFile reads .luatable files back
				// through Serializer.readTable.
				Messages.Batch records = Serializer.toRecords(inputTable);
				byte[] recordBytes = records.toBytes();
				in = new ByteArrayInputStream(recordBytes);
			} else if(data instanceof ByteArray && fileType == "application/octet-stream") {
				ByteArray byteArray = (ByteArray)data;
				in = new ByteArrayInputStream(byteArray.getData());
			}
			else return 4;

			// FileOutputStream creates or truncates the target; if it cannot be opened (for
			// example a missing parent directory) it throws FileNotFoundException, reported as 1.
			out = new FileOutputStream(target);
			try {
				copyStream(in, out);
			} catch (IOException e) {
				// A copy failure returns 6 and may leave a partly written target.
				error = 6;
				return error;
			}
			error = 0;
		} catch (FileNotFoundException e1) {
			error = 1;
		} finally {
			// A return inside finally replaces any earlier status, so a successful copy whose
			// output close fails reports 6.
			if(out != null) {
				try {
					out.close();
				} catch (IOException outCloseExcp) {
					// A failed close always reports a write error
					return 6;
				}
			}
			if(in != null) {
				try {
					in.close();
				} catch (IOException inCloseExcp) {
					// Input close failures are only logged and do not change the status.
					LogDispatcher.logError(TAG, "close input resource IOException", inCloseExcp);
				}
			}
		}
		return error;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; both streams stay open for the caller to
	 * close.
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		while(true) {
			int nread = in.read(buffer);
			if(nread == -1) break;
			out.write(buffer, 0, nread);
		}
	}

	/**
	 * Returns a String, LuaTable, ByteArray or the XML handler's result on success, null when the
	 * file cannot be opened or read, and an Integer code otherwise: 5 for JSON or XML format
	 * errors, 4 for an unhandled mime type.
	 */
	public Object readFile(FileEntry fe) {
		InputStream in = null;
		byte[] fileBytes = null;
		// Lua tables are deserialized straight from the file's stream rather than loaded into a byte
		// array first.
		if(fe.getMimeType() == "application/luatable") {
			try {
				in = fe.openStream();
			} catch (IOException e) {
				return null; 
			}
			// The stream is handed straight to Serializer.readTable; a null stream yields null.
			return in == null ? null : Serializer.readTable(in);
		} else {
			try {
				fileBytes = fe.getBytes();
			} catch(FileNotFoundException e) {
				LogDispatcher.logWarning(TAG, "File not found: " + fe.getDevicePath());
				return null;
			} catch(IOException e2) {
				LogDispatcher.logError(TAG, "Read error", e2);
				return null;
			}
		}

		// Parse the file contents according to the mime type
		if(fileBytes != null) {

			// Text is decoded with the platform default charset.
			if(fe.getMimeType() == "text/plain" || fe.getMimeType() == "text/html") {
				return new String(fileBytes);
			} else if(fe.getMimeType() == "application/json") {
				String text = new String(fileBytes);
				JSONObject jobject = null;
				JSONArray jarray = null;
				try {
					// The first character must be "{" or "[", so leading whitespace such as " {}"
					// returns 5; a JSONException is logged and falls through to the final return
					// of 4.
					if(text.startsWith("{")) {
						jobject = new JSONObject(text);
					} else if(text.startsWith("[")) {
						jarray = new JSONArray(text);
					} else {
						return 5;
					}
					if(jobject != null) {
						return (LuaTable)RequestTask.jsonToLua(jobject);
					} else if (jarray != null) {
						return (LuaTable)RequestTask.jsonToLua(jarray);
					}
				} catch (JSONException e) {
					LogDispatcher.logError(TAG, "JSON ERROR", e);
				}
			} else if(fe.getMimeType() == "application/xml") {
				SAXParser parser = null;
				// Only the shared factory needs the lock; each call gets its own parser, and
				// parsing runs outside the lock.
				synchronized(parserLock) {
					if(saxFactory == null) saxFactory = SAXParserFactory.newInstance();
					try {
						parser = saxFactory.newSAXParser();
					} catch (ParserConfigurationException e) {
						LogDispatcher.logError(TAG, "XML setup error", e);
						return 5;
					} catch (SAXException e) {
						LogDispatcher.logError(TAG, "XML parser error", e);
						return 5;
					}
				}

				XmlResponseHandler saxHandler = new XmlResponseHandler();
				if(parser != null) {
					try {
						ByteArrayInputStream source = new ByteArrayInputStream(fileBytes);
						// The bytes are decoded by the reader's default charset before the parser
						// sees them, so the document's encoding declaration does not change how
						// they are decoded.
						InputStreamReader sourceReader = new InputStreamReader(source);
						parser.parse(new InputSource(sourceReader), saxHandler);
					} catch(SAXParseException spe) {
						LogDispatcher.logError(TAG, "XML parse error : " + spe.getMessage());
						LogDispatcher.logError(TAG, "Line: " + spe.getLineNumber());
						LogDispatcher.logError(TAG, "Col : " + spe.getColumnNumber());
						return 5;
					} catch (SAXException e) {
						LogDispatcher.logError(TAG, "XML parse error : " + e.getMessage());
						return 5;
					} catch (IOException e) {
						LogDispatcher.logError(TAG, "XML ioexception", e);
						return 5;
					}
				}
				// Returns whatever the handler built while parsing.
				return saxHandler.getCurrent();	
			}
			else if(fe.getMimeType() == "application/octet-stream") {
				return new ByteArray(fileBytes);
			}
		}
		// Reached for an unrecognized or null mime type, and after a caught JSONException.
		return 4;
	}

	/**
	 * Created on first XML read and guarded by parserLock.
	 */
	private static SAXParserFactory saxFactory = null;
	private final static Object parserLock = new Object();
}
