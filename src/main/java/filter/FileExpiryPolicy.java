/*
 * Single-method test of whether a given file counts as expired.
 */
package filter;

import java.io.File;

public interface FileExpiryPolicy {
    boolean isExpired(File file);
}
