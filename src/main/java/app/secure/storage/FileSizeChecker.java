/*
 * Predicate for whether a file is oversized; the implementations shown compare its length.
 */
package app.secure.storage;

import java.io.File;

public interface FileSizeChecker {
    public boolean isOversized(File file);
}
