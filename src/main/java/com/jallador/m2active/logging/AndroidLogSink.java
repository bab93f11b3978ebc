package com.jallador.m2active.logging;

import android.util.Log;

/**
 * A log sink that writes to the Androdi Log system
 *
 */
public class AndroidLogSink implements LogSink {
  // levels: 1 error, 2 warning, 3 info, 5 verbose, 6 assert, anything else debug
  @Override
  public void write(int level, String system, String line, Throwable error) {
        // The stack trace is appended to the same line, so it is written under the same level and
        // tag as the message.
        if (error != null) {
            line += "\n" + Log.getStackTraceString(error);
        }
        // Level 4 has no case of its own and falls to the default, which writes it as debug.
        switch (level) {
        case 1:
            Log.e(system, line);
            break;
        case 2:
            Log.w(system, line);
            break;
        case 3:
            Log.i(system, line);
            break;
        case 5:
            Log.v(system, line);
            break;
        case 6:
            Log.wtf(system, line);
            break;
        default:
            Log.d(system, line);
            break;
        }
  }
}
