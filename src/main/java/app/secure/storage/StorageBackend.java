/*
 * Backend contract: a level number, backup file naming, and the oversize check.
 */
package app.secure.storage;

public interface StorageBackend extends FileSizeChecker {
    int getLevel();
    String backupName(int index, String base);
}
