package com.jallador.m2active;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.bridge.Bootstrap;
import com.jallador.m2active.client.bridge.ModuleRegistry;
import com.jallador.m2active.client.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import se.krka.kahlua.vm.LuaClosure;

/**
 * The shared test harness: starts the program on Lua modules given as source text, the way the
 * app starts on a device, and gives the tests the VM's globals and what the scripts printed and
 * logged. Use it from a test run with RobolectricTestRunner.
 */
public final class ScriptApp {

    /** What print and the Android log wrote since the last start. */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** System.out as it was before the first start; the copy goes there too. */
    private static PrintStream console;

    private ScriptApp() {
    }

    /**
     * Compiles the bootstrap module and the other modules (pairs of name and Lua source) into
     * "name.lbc" in the app's files folder, resets the program's static state, creates
     * M2ActiveClient through onCreate, onStart and onResume, and runs the main looper until idle,
     * so the bootstrap module has run.
     */
    public static M2ActiveClient start(String bootstrapLua, String... moreModules) {
        // Names and sources alternate, so an odd count means a name without its source.
        if (moreModules.length % 2 != 0) {
            throw new IllegalArgumentException("moreModules are pairs of name and source");
        }
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.mkdirs();
        // Deletes chunks from an earlier start, so a module one test compiled cannot be loaded by
        // the next; listFiles gives null when the folder cannot be read.
        File[] old = files.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            if (old[i].getName().endsWith(".lbc")) {
                old[i].delete();
            }
        }
        compile(bootstrapLua, new File(files, "bootstrap.lbc"));
        for (int i = 0; i < moreModules.length; i += 2) {
            compile(moreModules[i + 1], new File(files, moreModules[i] + ".lbc"));
        }

        // Reset and capture come before the activity is built, so the bootstrap starts from fresh
        // static state and its output is caught.
        reset();
        captureOutput();

        M2ActiveClient client = Robolectric.buildActivity(M2ActiveClient.class).setup().get();
        idle();
        return client;
    }

    /** Runs the main looper's posted work, and its delayed work that is due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Lua global of that name, in the environment of Bootstrap.console. */
    public static Object global(String name) {
        // rawget reads the table directly, without metatable lookups.
        return Bootstrap.console.getEnvironment().rawget(name);
    }

    /** The Android view of the script view held in the Lua global of that name. */
    public static View view(String global) {
        return ((BaseView) global(global)).getView();
    }

    /** The first view of the type in the tree under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, parents before children; root itself counts, and null means nothing
        // matched.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Compiles the chunk with luac5.1 and runs it now in the program's VM; returns its first
     * result, or null. A Lua error is thrown as an AssertionError with the VM's message.
     */
    public static Object eval(String luaSource) {
        File chunk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eval.lbc");
        compile(luaSource, chunk);
        LuaClosure function = ResourceUtil.loadChunk(chunk.getName());
        // The chunk is already loaded, so its file can go; the next eval writes eval.lbc again.
        chunk.delete();
        Object[] result = Bootstrap.console.pcall(function);
        // pcall puts the status first: false with the message on error, otherwise the chunk's
        // results follow it.
        if (Boolean.FALSE.equals(result[0])) {
            throw new AssertionError("Lua error: " + result[1]);
        }
        return result.length > 1 ? result[1] : null;
    }

    /** What the scripts printed and the program logged (as "L/Tag: message" lines) since start. */
    public static String output() {
        // Flushes first so anything System.out still holds reaches the buffer.
        System.out.flush();
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Compiles Lua source with Debian's luac5.1 into the chunk file. */
    public static void compile(String luaSource, File chunk) {
        try {
            File source = File.createTempFile("module", ".lua");
            try {
                Files.write(source.toPath(), luaSource.getBytes(StandardCharsets.UTF_8));
                // stderr is merged into stdout so one read drains both, and luac cannot stall on a
                // full pipe before waitFor.
                Process luac = new ProcessBuilder("luac5.1", "-o", chunk.getAbsolutePath(), source.getAbsolutePath())
                        .redirectErrorStream(true).start();
                String messages = new String(luac.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (luac.waitFor() != 0) {
                    throw new AssertionError("luac5.1 failed: " + messages);
                }
            } finally {
                source.delete();
            }
        } catch (IOException e) {
            // Also reached when luac5.1 is not installed or not on the PATH.
            throw new AssertionError("luac5.1 could not run", e);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The static state a previous start left: the client counts as initialized while
     * initializedClient is set, and ModuleRegistry remembers loaded and pending modules.
     * ScriptModule's classes start again with the new VM (setVm).
     */
    private static void reset() {
        M2ActiveClient.initializedClient = null;
        M2ActiveClient.resumed = false;
        M2ActiveClient.paused = false;
        M2ActiveClient.keyboardShowing = false;
        ModuleRegistry.reset();
    }

    /** Sends System.out (the VM's print) and the Android log to output() as well as the console. */
    private static void captureOutput() {
        // Keeps the first System.out only; otherwise a later start would copy into the previous
        // copy and write each byte to output twice.
        if (console == null) {
            console = System.out;
        }
        // Clears what the previous start captured.
        output.reset();
        final PrintStream original = console;
        // Created with autoflush, which flushes on each println and each array write.
        PrintStream copy = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                output.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                output.write(b, off, len);
            }

            @Override
            public void flush() {
                original.flush();
            }
        }, true);
        System.setOut(copy);
        // Robolectric's log lines go through the same copy.
        ShadowLog.stream = copy;
    }
}
