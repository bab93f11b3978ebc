/*
 * Connects a Lua interpreter to a remote debugger over a socket, pausing script execution at lines
 * and breakpoints and answering the debugger's requests. install reads client id, hosts and ports
 * from AppConfig, connects, registers the client, sets this object as the VM's debug hook and
 * starts a reader thread running run(). The VM calls onStep; when paused it sends stack, locals
 * and status messages, then waits on a shared lock until the reader thread resumes it. The two
 * threads share the resumed flag, the breakpoint table and the interpreter captured at the last
 * pause. Each outgoing message is an int length counting a short op code plus its payload, then
 * the op code, then the payload.
 */
package com.jallador.m2active.debug;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaPrototype;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.bridge.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class DebugHook implements Runnable {

	/**
	 * Set up by install and shared statically: the hook instance, its socket and output stream are
	 * used by both the VM thread and the reader thread.
	 */
	static DebugHook instance = null;
	static Socket socket;
	static DataOutputStream output;
	static String clientId = null;

	boolean enabled = false;

	/**
	 * False while the VM is paused; written under lock by both threads and read by onStep and by
	 * run() to refuse variable reads while running.
	 */
	private volatile boolean resumed = false;
	/**
	 * Monitor on which onStep waits and resume notifies.
	 */
	private Object lock = new Object();
	/**
	 * Line of the previous onStep call, kept per hook rather than per frame, so a call into
	 * another function at a different line also counts as a new line.
	 */
	private int lastLine = 0;
	/**
	 * Captured only when onStep pauses; step commands and variable requests dereference it, so
	 * they depend on at least one earlier pause.
	 */
	private LuaState interpreter = null;
	/**
	 * Maps a prototype name to a Vector of Integer line numbers.
	 */
	private Hashtable breakpoints = new Hashtable();

	/**
	 * Tries each host/port pair in order and stops at the first successful connection; a failed
	 * connection logs and moves to the next pair. Example: hosts "a,b" and ports "1,2" try a:1,
	 * then b:2; empty entries such as the middle of "a,,c" are skipped.
	 */
	public static void install() {
		if (!AppConfig.getInstance().isDebugBuild()) {
			return;
		} else {
			clientId = AppConfig.getInstance().getDebuggerClientId();
			if (clientId != null && !clientId.equals("")) {
				String hosts = AppConfig.getInstance().getDebuggerHost();
				if (hosts == null || hosts.equals("")) {
					LogDispatcher.logWarning("DebugHook", "Unable to install debug hook, no host available");
					return;
				} else {
					String ports = AppConfig.getInstance().getDebuggerPort();
					if (ports == null || ports.equals("")) {
						LogDispatcher.logWarning("DebugHook", "Unable to install debug hook, no port available");
						return;
					} else {
						String[] hostArr = hosts.split(",");
						String[] portArr = ports.split(",");
						if (hostArr.length != portArr.length) {
							LogDispatcher.logWarning("DebugHook", "Unable to install debug hook, number of hosts and number of ports do not match");
							return;
						} else {
							for (int i = 0; i < hostArr.length; i++) {
								if (hostArr[i].equals("") || portArr[i].equals("")) {
									continue;
								}
								try {
									// Relaxed before connecting because the socket is opened on
									// the calling thread, which StrictMode may forbid from using
									// the network.
									permitNetwork();

									socket = new Socket(hostArr[i], Integer.parseInt(portArr[i]));
									// Created before registerClient and the hook so the reader
									// thread and VM share this single instance.
									instance = new DebugHook();

									output = new DataOutputStream(socket.getOutputStream());
									registerClient();

									LuaState.setDebugHook(instance);
									new Thread(instance).start();
									return;
								} catch (IOException io) {
									LogDispatcher.logWarning("DebugHook", "Connection to debug host failed");
								}
							}
						}
					}
				}
			} else {
				LogDispatcher.logWarning("DebugHook", "Unable to install debug hook, no client id available");
				return;
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void permitNetwork() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			LogDispatcher.logWarning("DebugHook", "Adjusting thread policy to: permitNetwork");
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	/**
	 * Runs on the VM thread. A pause can start here at a new line, or earlier from a Pause command
	 * received by the reader thread; either way the block below waits until resumed becomes true.
	 */
	public void onStep(LuaState state) {
		LuaCallFrame stackTop = state.currentThread.currentCallFrame();
		LuaPrototype proto = stackTop.closure.prototype;
		// Prototypes not marked debuggable never pause and do not update lastLine or lastPc.
		if (!proto.debuggable) {
			return;
		}

		// A new line is reached when the frame starts (pc 0), jumps back (pc not past lastPc, as
		// in a loop) or the line number changes; in STEP_INTO mode the code then pauses only on a
		// breakpoint.
		int line = proto.lines[stackTop.pc];

		// Stop on a new line, unless only breakpoints should stop execution
		if ((stackTop.pc == 0 || stackTop.pc <= stackTop.lastPc || lastLine != line)
				&& (LuaCallFrame.STEP_INTO != stackTop.stepMode || hasBreakpoint(state))) {
			pause();
			// Undoes the interruptVm applied by the Resume command, now that execution is stopping
			// again.
			restoreVm();
		}

		synchronized (lock) {
			if (!resumed) {
				interpreter = state;

				sendStack(state);
				sendLocals(state);
				sendStatus(1);

				// STEP_OVER and STEP_OUT both add status 4 after status 1; STEP_INTO sends status
				// 1 alone.
				if (LuaCallFrame.STEP_INTO != stackTop.stepMode) {
					if (LuaCallFrame.STEP_OVER == stackTop.stepMode) {
						sendStatus(4);
					} else if (LuaCallFrame.STEP_OUT == stackTop.stepMode) {
						sendStatus(4);
					}
				}

				// Loops because wait can return on interrupt or spuriously; only resume() setting
				// the flag ends the pause.
				while (!resumed) {
					try {
						lock.wait();
					} catch (InterruptedException ie) {
						// Ignore
					}
				}

				// Sent after the wait, once the reader thread has resumed execution.
				sendStatus(2);
			}
		}

		// Recorded after every debuggable step, paused or not, so the next call can detect a line
		// change.
		lastLine = line;
		stackTop.lastPc = stackTop.pc;
	}

	/**
	 * Sends op 8: the frame count, then one name and line pair per frame from the top of the stack
	 * down. The top frame uses pc, lower frames use lastPc, the last position recorded for them;
	 * with callFrameTop 3, frame 2 uses pc and frames 1 and 0 use lastPc. Native frames send a
	 * fixed marker name and line -1.
	 */
	private void sendStack(LuaState state) {
		try {
			int sp = state.currentThread.callFrameTop;
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bas);
			stream.writeInt(sp);
			for (int i = sp - 1; i >= 0; i--) {
				LuaCallFrame frame = state.currentThread.callFrameStack[i];
				if (frame.isLua()) {
					int lineNr = frame.closure.prototype.lines[i < sp - 1 ? frame.lastPc : frame.pc];
					stream.writeUTF(frame.closure.prototype.name);
					stream.writeInt(lineNr);
				} else {
					stream.writeUTF("!<native>");
					stream.writeInt(-1);
				}
			}

			byte[] out = bas.toByteArray();
			output.writeInt(out.length + 2);
			output.writeShort(8);
			output.write(out);
			output.flush();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Sends op 9 with the count of locals active at the current pc followed by name, type tag and
	 * value for each. Tags: 7 null, 2 Double, 1 String, 0 Boolean, 3 table (as its toString), 6
	 * closure (name and first line), 5 Java function, 8 anything else. The payload is buffered
	 * because the count is only known after the loop, yet must precede it.
	 */
	private void sendLocals(LuaState state) {
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bas);
			LuaCallFrame frame = state.currentThread.currentCallFrame();
			int activeLocals = 0;
									
			LuaPrototype proto = frame.closure.prototype;
			for (int i=0; i < proto.localNames.length; i++) {
				// A local counts only while localStartPc <= pc < localEndPc. Its slot is localBase
				// + the number of active locals before it, as active locals fill the slots in order.
				if (proto.localStartPc[i] <= frame.pc && proto.localEndPc[i] > frame.pc) {
					stream.writeUTF(proto.localNames[i]);
					Object obj = frame.thread.objectStack[frame.localBase + activeLocals];
					if (obj == null) {
						byte type = 7;
						stream.writeByte(type);
					} else if (obj instanceof Double) {
						byte type = 2;
						Double d = (Double)obj;
						stream.writeByte(type);
						stream.writeDouble(d);
					} else if (obj instanceof String) {
						byte type = 1;
						String str = (String)obj;
						stream.writeByte(type);
						stream.writeUTF(str);
					} else if (obj instanceof Boolean) {
						byte type = 0;
						Boolean bool = (Boolean)obj;
						stream.writeByte(type);
						stream.writeBoolean(bool);
					} else if (obj instanceof LuaTable) {
						byte type = 3;
						stream.writeByte(type);
						stream.writeUTF(obj.toString());
					} else if (obj instanceof LuaClosure) {
						byte type = 6;
						LuaClosure call = (LuaClosure)obj;
						stream.writeByte(type);
						stream.writeUTF(call.prototype.name);
						stream.writeInt(call.prototype.lines[0]);
					} else if (obj instanceof JavaFunction) {
						byte type = 5;
						stream.writeByte(type);
					} else {
						byte type = 8;
						stream.writeByte(type);
					}

					activeLocals++;
				}
			}

			byte[] out = bas.toByteArray();
			byte op = 9;

			// 6 covers the 2-byte op code and the 4-byte count written before the payload.
			output.writeInt(out.length + 6);
			output.writeShort(op);

			output.writeInt(activeLocals);
			output.write(out);

			output.flush();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * The length is 2 for op 0, 2 for the UTF length prefix, the id bytes, and 2 for the trailing
	 * short; getBytes matches writeUTF's byte count only when the id is plain ASCII.
	 */
	private static void registerClient() {
		byte[] data = clientId.getBytes();
		try {
			output.writeInt(data.length + 4 + 2);
			output.writeShort(0);
			output.writeUTF(clientId);
			output.writeShort(2);
			System.out.println("Registering client ID " + clientId + " with debugger");

			output.flush();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			DataInputStream input = new DataInputStream(socket.getInputStream());
			while (true) {
				int length = input.readInt();
				byte[] data = new byte[length];
				input.readFully(data);

				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				DataInputStream dataInput = new DataInputStream(bin);

				short command = dataInput.readShort();

				switch (command) {
					case 3: // Exit with status 0
						System.out.println("Terminating at the request of the debugger");
						System.exit(0);
						break;
					case 1: // Pause
						pause();
						break;
					case 2: // Resume
						// The VM thread is interrupted before being woken; onStep calls restoreVm
						// when it next pauses.
						interruptVm();
						resume();
						break;
					case 6:
						stepInto();
						break;
					case 4:
						stepOver();
						break;
					case 5: // Step out
						stepOut();
						break;
					case 7: // Set breakpoint
						String fileName = dataInput.readUTF();
						int lineNumber = dataInput.readInt();
						// A state byte of 1 adds the breakpoint; any other value removes it.
						int state = dataInput.readByte();
						setBreakpoint(fileName, lineNumber, state == 1);
						break;
					case 10: // Variable info
						short depth = dataInput.readShort();
						String varPath = dataInput.readUTF();
						// Variables are read only while the VM is paused, since the stack is
						// otherwise changing on the VM thread.
						if (!resumed) {
							if (varPath != null) {
								fetchVariable(depth, varPath);
							}
						} else {
							System.err.println("ILLEGAL ACTION: Trying to get variable when running!");
						}
						break;
					case 12: // Edit variable info
						short editDepth = dataInput.readShort();
						String editVarPath = dataInput.readUTF();
						byte type = dataInput.readByte();

						// Only type tags 0, 2 and 1 carry a value; any other tag assigns null.
						Object newVal = null;
						if (type == 0) {
							byte value = dataInput.readByte();
							newVal = (value == 1 ? Boolean.TRUE : Boolean.FALSE);
						} else if (type == 2) {
							double value = dataInput.readDouble();
							newVal = Double.valueOf(value);
						} else if (type == 1) {
							newVal = dataInput.readUTF();
						}

						setVariable(editDepth, editVarPath, newVal);
						break;
				}
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
			LuaState.setDebugHook(null);
			System.out.println("Connection lost, resuming VM");
			resume();
		}
	}



	private boolean hasBreakpoint(LuaState state) {
		LuaCallFrame stackTop = state.currentThread.currentCallFrame();
		LuaPrototype proto = stackTop.closure.prototype;
		String file = proto.name;
		// Matches the current frame's prototype name and the line at its pc; Vector.contains
		// compares the boxed line with equals.
		return (breakpoints.containsKey(file) && ((Vector)breakpoints.get(file)).contains(proto.lines[stackTop.pc]));
	}

	/**
	 * Creates the line list on first use, ignores a duplicate add, and removing a line that is
	 * absent leaves the list unchanged.
	 */
	private void setBreakpoint(String file, int lineNumber, boolean state) {
		Vector lineNumbers = null;
		if (!breakpoints.containsKey(file)) {
			lineNumbers = new Vector();
			breakpoints.put(file, lineNumbers);
		} else {
			lineNumbers = (Vector)breakpoints.get(file);
		}

		Integer line = lineNumber;
		if (state) {
			if (!lineNumbers.contains(line)) {
				System.out.println("Added breakpoint " + file + ":" + lineNumber);
				lineNumbers.add(line);
			}
		} else {
			System.out.println("Removed breakpoint " + file + ":" + lineNumber);
			lineNumbers.removeElement(line);
		}
	}

	/**
	 * Walks a dotted path such as "t.x" from the frame at depth (0 is the top, so with
	 * callFrameTop 3 and depth 1 it uses stack index 1). A segment may name an active local, found
	 * by counting active locals in order to get its slot; otherwise it is looked up in the current
	 * table, starting at the environment. If the final segment is a local, its stack slot is
	 * overwritten; otherwise it is set in the table reached.
	 */
	private void setVariable(short depth, String varPath, Object newValue) {
		int dotIndex = -1;
		LuaTable obj = interpreter.getEnvironment();
		String next = varPath;
		while (null != next) {
			dotIndex = next.indexOf('.');
			String current;
			if (-1 != dotIndex) {
				current = next.substring(0, dotIndex);
				next = next.substring(dotIndex + 1);
			} else {
				current = next;
				next = null;
			}

			Object retObj = null;

			if (varPath.startsWith(current)) {
				LuaCallFrame frame = interpreter.currentThread.callFrameStack[interpreter.currentThread.callFrameTop - 1 - depth];
				LuaPrototype proto = frame.closure.prototype;
				for (int i=0, slot=-1; i < proto.localNames.length; i++) {
					if (proto.localStartPc[i] <= frame.pc && proto.localEndPc[i] > frame.pc) {
						slot++;
						if (proto.localNames[i].equals(current)) {
							retObj = frame.thread.objectStack[frame.localBase + slot];
							if (next == null) {
								frame.thread.objectStack[frame.localBase + slot] = newValue;
								return;
							}
						}
					}
				}
			}

			if (retObj == null && next != null) {
				retObj = interpreter.tableGet(obj, current);
			}

			if (next == null) {
				interpreter.tableSet(obj, current, newValue);
			}

			// Descends only into a table; a non-table with segments remaining, or the end of the
			// path, ends the loop.
			if (next != null && retObj instanceof LuaTable) {
				obj = (LuaTable) retObj;
			} else {
				int nextLen = (next != null ? next.length() : 0);
				System.err.println("Encountered non-table while variable path not fully resolved: " + varPath + " failed at " + varPath.substring(0, varPath.length() - nextLen));
				break;
			}
		}
	}

	/**
	 * Resolves a dotted path the same way as setVariable, preferring an active local over a table
	 * entry; if several active locals share the name, the last one in the list wins. Only a path
	 * ending at a table produces a reply, via sendTable; any other result is logged.
	 */
	private void fetchVariable(short depth, String varPath) {
		int dotIndex = -1;
		LuaTable obj = interpreter.getEnvironment();
		String next = varPath;
		while (null != next) {
			dotIndex = next.indexOf('.');
			String current;
			if (-1 != dotIndex) {
				current = next.substring(0, dotIndex);
				next = next.substring(dotIndex + 1);
			} else {
				current = next;
				next = null;
			}

			Object retObj = null;

			if (varPath.startsWith(current)) {
				LuaCallFrame frame = interpreter.currentThread.callFrameStack[interpreter.currentThread.callFrameTop - 1 - depth];

				LuaPrototype proto = frame.closure.prototype;
				for (int i=0, slot=-1; i < proto.localNames.length; i++) {
					if (proto.localStartPc[i] <= frame.pc && proto.localEndPc[i] > frame.pc) {
						slot++;
						if (proto.localNames[i].equals(current)) {
							retObj = frame.thread.objectStack[frame.localBase + slot];
						}
					}
				}
			}

			if (retObj == null) {
				retObj = interpreter.tableGet(obj, current);
			}

			if (next != null && retObj instanceof LuaTable) {
				obj = (LuaTable) retObj;
			} else if (next == null && retObj instanceof LuaTable) {
				sendTable(varPath, (LuaTable)retObj);
			} else {
				int nextLen = (next != null ? next.length() : 0);
				System.err.println("Encountered non-table while variable path not fully resolved: " + varPath + " failed at " + varPath.substring(0, varPath.length() - nextLen));
				break;
			}
		}
	}

	/**
	 * Sends op 11: the count of String keys, then the requested name and each String-keyed entry
	 * with the same type tags as sendLocals, except booleans are written as a byte 1 or 0. Keys of
	 * other types are skipped and not counted.
	 */
	private void sendTable(String name, LuaTable table) {
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bas);
			Object[] keys = table.keys();

			int foundKeys = 0;

			stream.writeUTF(name);
			for (int i=0; i < keys.length; i++) {
				Object key = keys[i];
				if (key instanceof String) {
					Object value = table.rawget(key);

					stream.writeUTF((String)key);

					if (value == null) {
						byte type = 7;
						stream.writeByte(type);
					} else if (value instanceof String) {
						byte type = 1;
						stream.writeByte(type);
						stream.writeUTF((String)value);
					} else if (value instanceof Double) {
						byte type = 2;
						stream.writeByte(type);
						Double number = (Double)value;
						stream.writeDouble(number);
					} else if (value instanceof Boolean) {
						byte type = 0;
						stream.writeByte(type);
						Boolean bool = (Boolean)value;
						if (bool) {
							stream.writeByte(1);
						} else {
							stream.writeByte(0);
						}
					} else if (value instanceof LuaTable) {
						byte type = 3;
						stream.writeByte(type);
						stream.writeUTF(value.toString());
					} else if (value instanceof LuaClosure) {
						byte type = 6;
						LuaClosure call = (LuaClosure)value;
						stream.writeByte(type);
						stream.writeUTF(call.prototype.name);
						stream.writeInt(call.prototype.lines[0]);
					} else if (value instanceof JavaFunction) {
						byte type = 5;
						stream.writeByte(type);
					} else {
						byte type = 8;
						stream.writeByte(type);
					}

					foundKeys++;
				}
			}

			byte[] out = bas.toByteArray();
			byte op = 11;

			output.writeInt(out.length + 6);
			output.writeShort(op);

			output.writeInt(foundKeys);
			output.write(out);

			output.flush();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}



	/**
	 * Each step command sets the mode on the current frame only and then releases the paused VM.
	 */
	private void stepOver() {
		interpreter.currentThread.currentCallFrame().stepMode = LuaCallFrame.STEP_OVER;
		resume();
	}

	private void stepInto() {
		interpreter.currentThread.currentCallFrame().stepMode = LuaCallFrame.STEP_INTO;
		resume();
	}

	private void stepOut() {
		interpreter.currentThread.currentCallFrame().stepMode = LuaCallFrame.STEP_OUT;
		resume();
	}

	/**
	 * notify is enough because only the VM thread waits on lock.
	 */
	private void resume() {
		synchronized (lock) {
			resumed = true;
			lock.notify();
		}
	}

	private void pause() {
		synchronized (lock) {
			resumed = false;
		}
	}

	/**
	 * Both VM helpers do nothing until onStep has captured an interpreter.
	 */
	private void interruptVm() {
		if (interpreter != null)
			interpreter.currentThread.interrupt();
	}

	private void restoreVm() {
		if (interpreter != null)
			interpreter.currentThread.restore();
	}

	/**
	 * A status message has a length of 2 and no payload beyond the op code.
	 */
	private void sendStatus(int status) {
		try {
			output.writeInt(2);
			output.writeShort((short)status);
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
