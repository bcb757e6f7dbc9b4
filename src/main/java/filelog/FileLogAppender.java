package filelog;

import java.io.File;

import app.secure.storage.StorageBackend;
import logging.LogAppender;

/** Appends log lines to the dated file of its folder; backs a full file up, drops expired files on a new file. */
public final class FileLogAppender implements LogAppender {
    public final FileLogConfig config;
    private String fileName;

    public FileLogAppender(FileLogConfig config) {
        this.config = config;
    }

    @Override
    public synchronized void print(String tag, int level, String msg) {
        long now = System.currentTimeMillis();
        String name = this.config.stringifier.fileName(now);
        File file = new File(this.config.folder, name);
        if (!name.equals(this.fileName)) {
            this.fileName = name;
            File[] files = new File(this.config.folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (this.config.cleaner.isExpired(files[i])) {
                    files[i].delete();
                }
            }
        }
        if (this.config.printer.isOversized(file)) {
            StorageBackend backup = this.config.printer;
            for (int i = backup.getLevel(); i > 0; i--) {
                File from = i == 1 ? file : new File(this.config.folder, backup.backupName(i - 1, name));
                File to = new File(this.config.folder, backup.backupName(i, name));
                to.delete();
                from.renameTo(to);
            }
        }
        this.config.interceptor.append(file, this.config.flattener.flatten(now, level, tag, msg));
    }
}
