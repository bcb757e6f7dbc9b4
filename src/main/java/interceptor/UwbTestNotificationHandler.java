package interceptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import android.util.Log;

/** Writes log lines to the end of a log file. */
public final class UwbTestNotificationHandler {

    public void append(File file, String line) {
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            Log.e("AppLogger", "write " + file + " failed", e);
        }
    }
}
