/*
 * A static logging facade that forwards every call to one replaceable LogSink. Until setEnabled is
 * called, the sink discards everything. setEnabled(true) installs AndroidLogSink, which formats
 * the message, appends any stack trace, derives a tag from the caller and writes to logcat in
 * bounded chunks. setEnabled(false) installs another sink that discards everything.
 */
package com.lorvinor.logging.core;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppLog {
    public interface LogSink {
        void debug(String format, Object... args);

        void info(String format, Object... args);

        void warn(String format, Object... args);

        void warn(Throwable cause, String format, Object... args);

        void error(String format, Object... args);

        void error(Throwable cause, String format, Object... args);

        void debugCompat(String format, Object... args);

        void debug(Throwable cause, String format, Object... args);
    }

    /**
     * Marker subtype; AndroidLogSink is the sink here that implements it.
     */
    public interface AppLogSink extends LogSink {
    }

    public static class AndroidLogSink implements AppLogSink {
        /**
         * One-shot tag for the current thread; takeTag clears it, so it applies to a single log
         * call.
         */
        private static final ThreadLocal<String> threadTag = new ThreadLocal<>();
        /**
         * Matches a trailing $ followed by digits, as in Foo$2, so anonymous classes are tagged by
         * their outer name; a named inner class such as Foo$Bar is left as it is.
         */
        private static final Pattern classSuffixPattern = Pattern.compile("\\$\\d+$");

        protected final String takeTag() {
            String tag = threadTag.get();
            if (tag != null) {
                threadTag.remove();
            }
            return tag;
        }

        // Without an explicit tag, the calling class and line are taken from the stack.
        protected String resolveTag() {
            String tag = takeTag();
            if (tag != null) {
                return tag;
            }
            // Frame 0 is resolveTag, 1 is logWithTrace, 2 is the sink method and 3 is AppLog's
            // static method, so frame 4 is the code that called AppLog. This holds only when the
            // call goes through AppLog; calling a sink directly shifts the frames.
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            // With fewer than five frames there is no such caller, so a fixed tag is used.
            if (stackTrace.length < 5) {
                return "TAG";
            }
            String fullClassName = stackTrace[4].getClassName();
            Matcher matcher = classSuffixPattern.matcher(fullClassName);
            if (matcher.find()) {
                fullClassName = matcher.replaceAll("");
            }
            // "a.b.Foo" with line 12 gives "Foo [12] ".
            return fullClassName.substring(fullClassName.lastIndexOf('.') + 1) + " [" + stackTrace[4].getLineNumber() + "] ";
        }

        private static String formatMessage(String message, Object... args) {
            // Without args the message is printed as given, so text containing % never goes
            // through String.format.
            return args.length != 0 ? String.format(message, args) : message;
        }

        public final void debug(String format, Object... args) {
            logWithTrace(Log.DEBUG, formatMessage(format, args), null);
        }

        public final void info(String format, Object... args) {
            logWithTrace(Log.INFO, formatMessage(format, args), null);
        }

        public final void warn(String format, Object... args) {
            logWithTrace(Log.WARN, formatMessage(format, args), null);
        }

        public final void warn(Throwable cause, String format, Object... args) {
            logWithTrace(Log.WARN, formatMessage(format, args), cause);
        }

        public final void error(String format, Object... args) {
            logWithTrace(Log.ERROR, formatMessage(format, args), null);
        }

        public final void error(Throwable cause, String format, Object... args) {
            logWithTrace(Log.ERROR, formatMessage(format, args), cause);
        }

        public void debugCompat(String format, Object... args) {
            logWithTrace(Log.DEBUG, formatMessage(format, args), null);
        }

        public void debug(Throwable cause, String format, Object... args) {
            logWithTrace(Log.DEBUG, formatMessage(format, args), cause);
        }

        private void logWithTrace(int priority, String message, Throwable cause) {
            // An empty message with no cause logs nothing; with a cause, the stack trace alone
            // becomes the message.
            if (message == null || message.length() == 0) {
                if (cause == null) {
                    return;
                }
                message = Log.getStackTraceString(cause);
            } else if (cause != null) {
                message = message + '\n' + Log.getStackTraceString(cause);
            }
            // The tag is resolved here, one call below every public sink method, which keeps the
            // frame depth the same on every path.
            printChunked(priority, resolveTag(), message);
        }

        // Long messages are split per line and into pieces of at most 4000 characters.
        protected void printChunked(int priority, String tag, String msg) {
            // A message of exactly 4000 characters takes the loop path, which still prints it as
            // one piece when it has no newline.
            if (msg.length() < 4000) {
                Log.println(priority, tag, msg);
                return;
            }
            int i = 0;
            int length = msg.length();
            while (i < length) {
                // Each line is printed on its own, and a line of 9000 characters becomes pieces
                // of 4000, 4000 and 1000.
                int newline = msg.indexOf('\n', i);
                if (newline == -1) {
                    newline = length;
                }
                do {
                    int end = Math.min(newline, i + 4000);
                    Log.println(priority, tag, msg.substring(i, end));
                    i = end;
                } while (i < newline);
                // Skips the newline that ended this line. After the last line it moves past
                // length, which ends the loop. Two newlines in a row make the do block print one
                // empty piece.
                i++;
            }
        }
    }

    /**
     * Default sink, set when the class loads; it drops every call.
     */
    public static class NoOpLogSink implements LogSink {
        public void debug(String format, Object... args) {
        }

        public void info(String format, Object... args) {
        }

        public void warn(String format, Object... args) {
        }

        public void warn(Throwable cause, String format, Object... args) {
        }

        public void error(String format, Object... args) {
        }

        public void error(Throwable cause, String format, Object... args) {
        }

        public void debugCompat(String format, Object... args) {
        }

        public void debug(Throwable cause, String format, Object... args) {
        }
    }

    /**
     * Installed by setEnabled(false); it drops every call as well.
     */
    public static class SilentLogSink implements LogSink {
        public void debug(String format, Object... args) {
        }

        public void info(String format, Object... args) {
        }

        public void warn(String format, Object... args) {
        }

        public void warn(Throwable cause, String format, Object... args) {
        }

        public void error(String format, Object... args) {
        }

        public void error(Throwable cause, String format, Object... args) {
        }

        public void debugCompat(String format, Object... args) {
        }

        public void debug(Throwable cause, String format, Object... args) {
        }
    }

    /**
     * Each static method reads this at call time, so a setEnabled switch takes effect on the next
     * call.
     */
    private static LogSink delegate = new NoOpLogSink();

    public static void setEnabled(boolean enabled) {
        if (enabled) {
            delegate = new AndroidLogSink();
        } else {
            delegate = new SilentLogSink();
        }
    }

    public static void debug(String format, Object... args) {
        delegate.debug(format, args);
    }

    public static void info(String format, Object... args) {
        delegate.info(format, args);
    }

    public static void warn(String format, Object... args) {
        delegate.warn(format, args);
    }

    public static void warn(Throwable cause, String format, Object... args) {
        delegate.warn(cause, format, args);
    }

    @Deprecated
    public static void error(String format, Object... args) {
        delegate.error(format, args);
    }

    public static void error(Throwable cause, String format, Object... args) {
        delegate.error(cause, format, args);
    }

    @Deprecated
    public static void debugCompat(String format, Object... args) {
        delegate.debugCompat(format, args);
    }

    public static void debug(Throwable cause, String format, Object... args) {
        delegate.debug(cause, format, args);
    }
}
