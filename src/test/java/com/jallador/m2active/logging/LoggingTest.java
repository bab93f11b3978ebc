/*
 * Runs Lua scripts through ScriptApp and checks the resulting log output and the debugger's wire
 * protocol. debugBuild swaps in an AppConfig whose properties come from the tests' assets plus
 * build_type=debug, by writing AppConfig's static instance field; releaseBuild clears that field
 * after each test. The debugger test runs a host on a loopback socket in its own thread. The host
 * reads messages framed as an int length and a short op, answers with breakpoint, continue and
 * step commands, and records one line of text per stop.
 */
package com.jallador.m2active.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallador.m2active.ScriptApp;
import com.jallador.m2active.client.bridge.AppConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sun.misc.Unsafe;

/** Logging from scripts, and the remote debugger of debug builds, each from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @After
    public void releaseBuild() throws Exception {
        configField("instance").set(null, null); // the next getInstance() reads the tests' config.properties again
    }

    /** Makes AppConfig the tests' app as a debug build, with these extra settings (pairs of key and value). */
    private static void debugBuild(String... settings) throws Exception {
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe"); // the constructor needs a running client
        unsafe.setAccessible(true);
        // allocateInstance skips every constructor, so the new config's fields start as null until
        // the reflection writes below fill them.
        AppConfig config = (AppConfig) ((Unsafe) unsafe.get(null)).allocateInstance(AppConfig.class);
        Properties properties = new Properties();
        properties.load(RuntimeEnvironment.getApplication().getAssets().open("config.properties"));
        configField("properties").set(config, properties);
        // This still reaches the config, because the same Properties object was already stored in
        // it one line earlier.
        properties.setProperty("build_type", "debug");
        // Settings are read as key and value pairs: ("a", "b") sets a=b. An odd count throws at
        // settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        // The field is static, so null is passed as the target object.
        configField("instance").set(null, config);
    }

    private static Field configField(String name) throws Exception {
        Field field = AppConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void scriptLogCallsReachTheLogWithLevelTagAndCallingLine() throws Exception {
        debugBuild();
        ScriptApp.start("Logger.logLuaLineNumber = true\n"
                + "Logger.warning('low %1 of %2', 'x', {1, x = 'y'})\n"
                + "Logger.debug('details')\n"
                + "Logger.logLuaLineNumber = false\n");

        String log = ScriptApp.output();
        // (?s) lets .* span newlines. The expected line has level W, tag m2active.logger, %1 and
        // %2 filled with 'x' and the table, and the chunk and line appended because
        // logLuaLineNumber is true.
        assertTrue(log, log.matches("(?s).*W/m2active\\.logger: low x of \\{1, x = \"y\"\\} in \\S+\\.lua: line 2\n.*"));
        assertTrue(log, log.matches("(?s).*D/m2active\\.logger: details in \\S+\\.lua: line 3\n.*"));
    }

    @Test
    public void stackTraceListsTheScriptFrames() {
        // runtimeError is called inside a local function, so the logged trace should hold one
        // interpreter frame for the function and one for the chunk that called it.
        ScriptApp.start("local function inner()\n  Logger.runtimeError()\n  return 1\nend\ninner()\n");

        String log = ScriptApp.output();
        int at = log.indexOf("E/m2active: LoggerLibrary: this is a test runtime error\njava.lang.Exception");
        assertTrue(log, at >= 0);
        // The split is on a newline followed by a level letter and a slash, so only the
        // exception's own lines remain.
        String trace = log.substring(at).split("\n[VDIWEA]/")[0]; // up to the next log line
        assertTrue(trace, trace.contains("at com.jallador.m2active.logging.LuaStackTraceFunction.call"));
        // one interpreter frame for inner and one for the chunk that called it
        assertEquals(trace, 2, trace.split("at org\\.luaj\\.vm2\\.LuaClosure\\.execute", -1).length - 1);
    }

    @Test
    public void debuggerStopsAtBreakpointReportsLocalsAndContinues() throws Exception {
        // Port 0 lets the system choose a free port, and the backlog is 1. The address matches
        // debugger_connector_host.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        debugBuild("debugger_connector_client_id", "test-client", "debugger_connector_host", "127.0.0.1",
                "debugger_connector_port", String.valueOf(server.getLocalPort()));
        // The host must be accepting on another thread while the script runs on this one. host.get
        // waits at most 10 s and rethrows the host's failures, assertion errors included, wrapped
        // in an ExecutionException.
        FutureTask<List<String>> host = new FutureTask<>(() -> debugHost(server));
        new Thread(host).start();

        ScriptApp.start("local total = 0\n"
                + "for i = 1, 3 do\n"
                + "  total = total + i\n"
                + "end\n"
                + "local message = 'sum ' .. total\n"
                + "print(message)\n");

        assertEquals(List.of("registered test-client", "stopped at line 1", "stopped at line 5 total=6.0",
                "stopped at line 6 total=6.0 message=sum 6"), host.get(10, TimeUnit.SECONDS));
        assertTrue(ScriptApp.output(), ScriptApp.output().contains("sum 6\n"));
    }

    /**
     * The debug host: waits for the first stop, sets a breakpoint at line 5 of that chunk and continues, steps
     * over line 5, then continues to the end. Returns what it saw.
     */
    private static List<String> debugHost(ServerSocket server) throws IOException {
        List<String> seen = new ArrayList<>();
        // Try-with-resources closes both the accepted socket and the server.
        try (ServerSocket closing = server; Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The first message is the registration: op 0, then the client id, then a short that
            // is read and dropped.
            in.readInt();
            assertEquals(0, in.readShort());
            seen.add("registered " + in.readUTF());
            in.readShort();

            String file = awaitStop(in, seen);
            out.writeInt(2 + 2 + file.length() + 4 + 1);
            out.writeShort(7); // breakpoint
            out.writeUTF(file);
            out.writeInt(5);
            out.writeByte(1);
            out.writeInt(2);
            out.writeShort(2); // continue
            awaitStop(in, seen);
            out.writeInt(2);
            out.writeShort(4); // step over
            awaitStop(in, seen);
            out.writeInt(2);
            out.writeShort(2); // continue
            while (in.readInt() != 2 || in.readShort() != 2) {
                // skip up to "running"
            }
        }
        return seen;
    }

    /** Reads up to the next "stopped" status; notes the line and the locals; returns the chunk stopped in. */
    private static String awaitStop(DataInputStream in, List<String> seen) throws IOException {
        // The stack message inserts its text at the front and the locals message appends, so the
        // line reads correctly whichever of the two arrives first.
        StringBuilder stop = new StringBuilder();
        String file = null;
        while (true) {
            int length = in.readInt();
            short op = in.readShort();
            if (op == 8) { // stack: frames from the top
                int frames = in.readInt();
                file = in.readUTF();
                stop.insert(0, "stopped at line " + in.readInt());
                // Frames below the top are read and dropped, only to keep the stream aligned.
                for (int i = 1; i < frames; i++) {
                    in.readUTF();
                    in.readInt();
                }
            } else if (op == 9) { // locals: name, type, value
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    stop.append(' ').append(in.readUTF()).append('=');
                    byte type = in.readByte();
                    // Types other than 1 and 2 are noted by their code, and no value is read for
                    // them.
                    stop.append(type == 2 ? String.valueOf(in.readDouble()) : type == 1 ? in.readUTF() : "type" + type);
                }
            } else if (op == 1) {
                seen.add(stop.toString());
                return file;
            } else {
                // 2 is subtracted because the op's bytes were already read.
                in.skipBytes(length - 2);
            }
        }
    }
}
