package logging;

import java.text.SimpleDateFormat;
import java.util.Date;

import support.LogPrinter;

/** Log pieces: kind 0 is a printer set that hands each line to its appenders; kind 2 names log files by date. */
public final class LogDispatcher implements LogPrinter {
    public final int kind;
    public final LogAppender[] appenders;
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    public LogDispatcher(LogAppender[] appenders, int kind) {
        this.kind = kind;
        this.appenders = appenders;
    }

    public LogDispatcher(int kind) {
        this(new LogAppender[0], kind);
    }

    @Override
    public void print(String tag, int level, String msg) {
        for (LogAppender appender : this.appenders) {
            appender.print(tag, level, msg);
        }
    }

    public String fileName(long time) {
        return day.format(new Date(time));
    }
}
