package filter;

import java.io.File;

public interface FileExpiryPolicy {
    boolean accept(File file);
}
