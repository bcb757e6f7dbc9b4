/*
 * Uses one threshold two ways: as a byte count in isOversized, and as an age in milliseconds in
 * isExpired.
 */
package app.secure.storage;

import java.io.File;

import filter.FileExpiryPolicy;

public final class FileAgeFilter implements FileSizeChecker, FileExpiryPolicy {
    public final long threshold;

    public FileAgeFilter(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean isOversized(File file) {
        return file.length() > threshold;
    }

    @Override
    public boolean isExpired(File file) {
        // lastModified returns 0 for a missing file, so its age equals the current time and it
        // counts as expired.
        return System.currentTimeMillis() - file.lastModified() > threshold;
    }
}
