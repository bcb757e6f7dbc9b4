package support;

/** Where a log line goes (logcat, a file, several printers). */
public interface LogPrinter {
    void print(String tag, int level, String msg);
}
