package format;

import java.text.SimpleDateFormat;
import java.util.Date;

import xlog2.LineSeparator;

/** Log formatters: border (kind 1), stack trace (7), thread (8); the no-arg one flattens a line for the log file. */
public final class FieldKind implements StringifyStrategy {
    public final int kind;
    // one line at a time: FileLogAppender.print is synchronized
    private final SimpleDateFormat lineTime = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    public FieldKind(int kind) {
        this.kind = kind;
    }

    public FieldKind() {
        this(0);
    }

    public String format(String[] segments) {
        StringBuilder builder = new StringBuilder("╔════════════════");
        for (String segment : segments) {
            if (segment != null) {
                builder.append(LineSeparator.lineSeparator).append("║ ").append(segment.replace(LineSeparator.lineSeparator, LineSeparator.lineSeparator + "║ "));
            }
        }
        return builder.append(LineSeparator.lineSeparator).append("╚════════════════").toString();
    }

    public String getThreadName(Thread thread) {
        return "Thread: " + thread.getName();
    }

    @Override
    public String stringify(StackTraceElement[] trace) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : trace) {
            builder.append(builder.length() == 0 ? "" : LineSeparator.lineSeparator).append("\tat ").append(element);
        }
        return builder.toString();
    }

    public String flatten(long time, int level, String tag, String msg) {
        char letter = level >= 2 && level <= 7 ? "VDIWEA".charAt(level - 2) : '?';
        return lineTime.format(new Date(time)) + ' ' + letter + '/' + tag + ": " + msg;
    }
}
