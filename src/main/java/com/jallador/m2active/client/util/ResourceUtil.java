package com.jallador.m2active.client.util;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.AssetLoader;
import com.jallador.m2active.client.bridge.Bootstrap;
import com.jallador.m2active.client.http.ProgressListener;
import com.jallador.m2active.logging.LogDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaPrototype;

/**
 * The application's resources (compiled scripts, themes, images, maps), and the encoding and
 * copying helpers of the HTTP code.
 * <p>
 * A resource is read from the copy in the app's files folder when there is one, else from the
 * assets: first at the asset root, then under "content/", where res:// paths live.
 */
public final class ResourceUtil {

	private static final String TAG = ResourceUtil.class.getSimpleName();

	/**
	 * Upper-case digits, used by both toHex and the percent escapes; both index it only with
	 * values 0 to 15.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** The characters RFC 3986 never encodes. */
	private static final String UNRESERVED = "-._~";

	private ResourceUtil() {
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// R E S O U R C E S
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Loads a compiled Lua chunk, such as "bootstrap.lbc", as a function over the VM's globals. The
	 * chunk is only loaded, not run. Returns null when the resource does not exist.
	 */
	public static LuaClosure loadChunk(String name) {
		InputStream in = open(name);
		if (in == null) {
			return null;
		}
		try {
			// Globals the chunk defines land in the console's environment, which exists() relies
			// on for themes.
			return LuaPrototype.loadByteCode(in, Bootstrap.console.getEnvironment());
		} catch (IOException e) {
			LogDispatcher.logError(TAG, "Could not read " + name, e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Whether the resource exists. A theme (a name ending in ".theme") is also run when it
	 * exists, because its caller reads the globals it defines right after asking; a theme that
	 * fails to run is logged and counts as missing.
	 */
	public static boolean exists(String name) {
		if (!name.endsWith(".theme")) {
			// Opened only to test for it; close accepts the null of a missing resource.
			InputStream in = open(name);
			close(in);
			return in != null;
		}
		LuaClosure chunk = loadChunk(name);
		if (chunk == null) {
			return false;
		}
		Object[] result = Bootstrap.console.pcall(chunk);
		// pcall gives false and then the message on failure; an empty result counts as success.
		if (result.length > 0 && Boolean.FALSE.equals(result[0])) {
			LogDispatcher.logError(TAG, "Error running " + name + ": " + (result.length > 1 ? result[1] : ""));
			return false;
		}
		return true;
	}

	/**
	 * Deletes the copy of a resource in the app's files folder; a packaged asset stays.
	 */
	public static void delete(String name) {
		File file = localFile(name);
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * The bytes of a file given by its absolute path, or else of the resource with that name;
	 * null when neither exists or it cannot be read.
	 */
	public static byte[] loadBytes(String path) {
		InputStream in = null;
		File file = new File(path);
		try {
			in = file.isAbsolute() && file.isFile() ? new FileInputStream(file) : open(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// With a total of 0 and no listener this is a plain copy, and it closes in on success.
			copyWithProgress(in, out, 0, null);
			return out.toByteArray();
		} catch (IOException | UncheckedIOException e) {
			LogDispatcher.logError(TAG, "Could not read " + path, e);
			// The copy may already have closed the stream; closing it again has no effect.
			close(in);
			return null;
		}
	}

	/** The resource's copy in the files folder, else its asset; null when there is neither. */
	private static InputStream open(String name) {
		File file = localFile(name);
		if (file != null && file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				// fall back to the packaged asset
			}
		}
		InputStream in = AssetLoader.openAsset(name);
		return in != null ? in : AssetLoader.openAsset("content/" + name);
	}

	private static File localFile(String name) {
		M2ActiveClient client = M2ActiveClient.getInstance();
		// Before the client exists there is no files folder, so only assets are read.
		return client == null ? null : new File(client.getFilesDir(), name);
	}

	public static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to read from it
			}
		}
	}

	/**
	 * Copies the input to the output and closes the input; the output stays open. The listener,
	 * when given, hears the fraction copied: 0 first, then at every step of more than 5% of the
	 * total, and 1 at the end. With a total of 0 or less only 0 and 1 are reported. A failure is
	 * thrown as UncheckedIOException.
	 */
	public static void copyWithProgress(InputStream in, OutputStream out, long total, ProgressListener listener) {
		byte[] buffer = new byte[4096];
		long copied = 0;
		float reported = 0f;
		try {
			if (listener != null) {
				listener.onProgress(0f);
			}
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				copied += count;
				// copied < total also rules out totals of 0 or less, since copied is at least 1
				// here. Example: a total of 100000 read 4096 bytes at a time reports 0.082 at 8192
				// bytes, then 0.164 at 16384.
				if (listener != null && copied < total && (float) copied / total - reported > 0.05f) {
					// Steps are measured from the last fraction reported, not from fixed 5% marks.
					reported = (float) copied / total;
					listener.onProgress(reported);
				}
			}
			if (listener != null) {
				listener.onProgress(1f);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			close(in);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// E N C O D I N G
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Upper-case hex digits of the bytes; null for null.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] digits = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// >> keeps the sign of a negative byte and & 0xf cuts it off: (byte) 0xAB gives "AB".
			digits[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
			digits[2 * i + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(digits);
	}

	/**
	 * RFC 3986 percent-encoding (OAuth's): everything but letters, digits and "-._~" is encoded;
	 * null gives "".
	 */
	public static String percentEncode(String s, boolean utf8) {
		return percentEncode(s, "", utf8);
	}

	/**
	 * Percent-encoding that also leaves the ASCII characters in safe as they are. Characters are
	 * encoded as their UTF-8 bytes, or as ISO-8859-1 when utf8 is false (every caller passes true).
	 */
	public static String percentEncode(String s, String safe, boolean utf8) {
		if (s == null) {
			return "";
		}
		byte[] bytes = s.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		StringBuilder result = new StringBuilder(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			// Masked to 0..255, so a negative byte cannot index HEX through c >> 4.
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| (c < 0x80 && (UNRESERVED.indexOf(c) >= 0 || safe.indexOf(c) >= 0))) {
				result.append((char) c);
			} else {
				result.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
			}
		}
		return result.toString();
	}

	/**
	 * A URL with every character encoded except letters, digits, "-._~" and those in safe.
	 */
	public static String encodeUrl(String url, String safe) {
		return percentEncode(url, safe, true);
	}

	/**
	 * Form encoding (application/x-www-form-urlencoded, UTF-8): a space becomes "+".
	 */
	public static String urlEncode(String s) {
		try {
			// Every Java platform supports UTF-8, so the catch is not reached.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value of name="value" (or name=value) in a header such as 'M2Auth realm="a", nonce="b"';
	 * null when the header has no such parameter.
	 */
	public static String extractParameter(String name, String header) {
		if (header == null) {
			return null;
		}
		// The name must open the header or follow a space or comma, so "nonce" does not match
		// inside "cnonce". A quoted value may hold commas and spaces; an unquoted one stops at
		// either.
		Matcher m = Pattern.compile("(?:^|[\\s,])" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))")
				.matcher(header);
		if (!m.find()) {
			return null;
		}
		// Group 1 holds a quoted value and group 2 an unquoted one. An empty value gives "", and
		// null comes only when the name is absent.
		return m.group(1) != null ? m.group(1) : m.group(2);
	}
}
