package app.evreza.ipc;

import java.io.File;
import java.util.Comparator;

// Orders files newest first
public final class FileRecencyComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        File file = (File) obj;
        return Long.compare(((File) obj2).lastModified(), file.lastModified());
    }
}
