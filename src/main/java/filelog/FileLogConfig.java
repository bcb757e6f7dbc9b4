package filelog;

import app.secure.storage.StorageBackend;
import filter.FileExpiryPolicy;
import format.FieldKind;
import interceptor.UwbTestNotificationHandler;
import logging.LogDispatcher;

/** Settings of a {@link FileLogAppender}: folder, file names, backups, cleaning, line format, writer. */
public final class FileLogConfig {
    public final String folder;
    public LogDispatcher stringifier;
    public StorageBackend printer;
    public FileExpiryPolicy cleaner;
    public FieldKind flattener;
    public UwbTestNotificationHandler interceptor;

    public FileLogConfig(String folder) {
        this.folder = folder;
    }
}
