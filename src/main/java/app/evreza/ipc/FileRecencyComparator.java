/*
 * Sorts File objects by modification time.
 */
package app.evreza.ipc;

import java.io.File;
import java.util.Comparator;

// Orders files newest first
public final class FileRecencyComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        File file = (File) left;
        // The arguments are swapped in Long.compare to reverse the order; e.g. times 200 and 100
        // put the 200 file first, and files that do not exist report 0 and sort last.
        return Long.compare(((File) right).lastModified(), file.lastModified());
    }
}
