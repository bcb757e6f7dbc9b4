/*
 * Keeps app data under the context's data directory in two forms. JSON text files sit at the top
 * level and are written through AtomicFile. Java-serialized objects sit under record/<lowercased
 * key>.db. The named save, load and check wrappers each fix one file name and delegate to
 * saveJsToFile, loadJsFromFile, checkFileExist or checkFileTimeExceedsTs. Every record path
 * lowercases the key, so one key in any case maps to one file. The age checks compare a file's
 * last-modified time with the current clock to tell callers when cached data should be refreshed.
 */
package com.xiaomi.evreza.ccc.storage;

import util.ByteUtils;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

public class DKStorageManager {
    private static final String LogTag = "DKF-DKStorageManager:";

    /**
     * Both switches are true, so every log line they guard is emitted.
     */
    private static final boolean DEBUG = true;

    private static final boolean ERR = true;

    /**
     * Resolves record/<lowercased key>.db, the same file that loadRecord, saveRecord and
     * removeRecord use.
     */
    public static boolean checkEvreZaFile(Context context, String keyId) {
        String keyIdLowCase = keyId.toLowerCase();
        final String folderFile = "record/" + keyIdLowCase + ".db" ;
        return DKStorageManager.checkFileExist(context, folderFile);
    }

    /**
     * Only the base file is tested; AtomicFile is used here just to resolve the path under the
     * data directory.
     */
    public static boolean checkFileExist(Context context, String file) {
        AtomicFile aFile = new AtomicFile(new File(context.getDataDir(), file));
        if (!aFile.getBaseFile().exists()) {
            final String emptyString = ": Not exist, return";
            if (DEBUG) {
                Log.e(LogTag, file + emptyString);
            }
            return false;
        }

        return true;
    }

    /**
     * Returns true, meaning "refresh", when the file is missing or its age is greater than ts
     * milliseconds; an age exactly equal to ts counts as fresh. Example: a file modified 2000 ms
     * ago with ts 3000 gives 2000 <= 3000, so the result is false.
     */
    public static boolean checkFileTimeExceedsTs(Context context, String file, long ts) {
        AtomicFile aFile = new AtomicFile(new File(context.getDataDir(), file));
        if (!aFile.getBaseFile().exists()) {
            final String errorMessage = ": Not exist, return";
            if (ERR) {
                Log.e(LogTag, file + errorMessage);
            }
            return true;
        }
        long modifiedTime = aFile.getBaseFile().lastModified();
        long currentTime = System.currentTimeMillis();
        final String msgSuffix = " ms";
        if (currentTime - modifiedTime <= ts) {
            final String msgExist = ": last modified time does not exceed ";
            if (DEBUG) {
                Log.i(LogTag, file + msgExist + ts + msgSuffix);
            }
            return false;
        }

        final String msgNotExist = ": last modified time exceeds ";
        if (DEBUG) {
            final String msgUpdate = ", need to refresh it";
            Log.i(LogTag, file + msgNotExist + ts + msgSuffix + msgUpdate);
        }
        return true;
    }

    public static boolean checkKeyListFile(Context context) {
        final String keyList = "keyList.json";
        return DKStorageManager.checkFileExist(context, keyList);
    }

    /**
     * With a 3000 ms window, the key list counts as stale three seconds after its last write, and
     * also whenever the file is absent.
     */
    public static boolean checkKeyListFileExceedTs(Context context) {
        final long tdiff = 3000L;
        final String keyList = "keyList.json";
        return DKStorageManager.checkFileTimeExceedsTs(context, keyList, tdiff);

    }

    public static boolean checkNearbyScanConfigFile(Context context) {
        final String conf = "nearbyScanConfig.json";
        return DKStorageManager.checkFileExist(context, conf);
    }

    public static boolean checkUWBCloudConfigFile(Context context) {
        final String UwbConf = "UWBCloudConfig.json";
        return DKStorageManager.checkFileExist(context, UwbConf);
    }

    /**
     * 43200000 ms equals 12 hours, so the vehicle OME list is reported stale half a day after its
     * last write, and also when the file is missing.
     */
    public static boolean checkVehicleConfigExceedTs(Context context) {
        // Vehicle OME config refresh interval in ms
        final long tdiff = 43200000L;
        final String vehicleOmes = "vehcielOmes.json";
        return DKStorageManager.checkFileTimeExceedsTs(context, vehicleOmes, tdiff);
    }

    public static boolean checkVehicleConfigFile(Context context) {
        final String vehicleOmes = "vehcielOmes.json";
        return DKStorageManager.checkFileExist(context, vehicleOmes);
    }

    /**
     * Deletes record files whose name has '-' at index 8 and whose last change was more than
     * 172800000 ms (48 hours) ago; files with other names are kept whatever their age.
     */
    public static void clearExpiredShareRecordFile(Context context) {
        String middleString = "/record";
        String path = context.getDataDir().toString() + middleString;
        File f = new File(path);
        if(!f.exists()) {
            return;
        }
        File[] files = f.listFiles();
        Date date = new Date();
        if(files == null) {
            return;
        }
        for(File file : files) {
            String fileName = file.getName();
            char dash = '-';
            if (fileName.charAt(8) == dash) {
                // Time stamp of the file
                long time_stamp = file.lastModified();
                // if more than 2 days, the binary file can be deleted
                long timeStampRefresh = 172800000L;
                // Example: a file modified three days ago is 259200000 ms old, which is more than
                // 172800000, so it is deleted.
                if (date.getTime() - time_stamp > timeStampRefresh) {
                    final String messageSuffix = " more than 2 days, delete it";
                    if (DEBUG) {
                        Log.e(LogTag, fileName + messageSuffix);
                    }
                    file.delete();
                }
            }
        }
    }

    /**
     * List the stored records.
     *
     * @return record names without extension, or null if the record folder does not exist
     */
    public static ArrayList<String> list(Context context) {
        final String middleString = "/record";
        String path = context.getDataDir().toString() + middleString;
        final String msgListFolder = "list folder: ";
        if (DEBUG) {
            Log.i(LogTag, msgListFolder + path);
        }
        File f = new File(path);
        if (!f.exists()) {
            return null;
        }
        File[] files = f.listFiles();
        ArrayList<String> keyIdList = new ArrayList<String>();
        // Each name loses its last three characters, which matches the ".db" suffix added by
        // saveRecord; the returned keys are lowercase because saveRecord lowercases them.
        for (File file : files) {
            String fileName = file.getName();
            // Strip the extension ".db"
            String key = fileName.substring(0, fileName.length() - 3);
            keyIdList.add(key);
        }
        return keyIdList;
    }

    /**
     * Returns null when the file is missing or reading throws an IOException, so callers cannot
     * tell these two cases apart.
     */
    public static String loadJsFromFile(Context context, String folderFile) {
        AtomicFile aFile;
        aFile = new AtomicFile(new File(context.getDataDir(), folderFile));

        if (!aFile.getBaseFile().exists()) {
            final String noFile = ": Not exist, return";
            if (DEBUG) {
                Log.e(LogTag, folderFile + noFile);
            }
            return null;
        }

        FileInputStream is = null;
        InputStreamReader isr = null;
        BufferedReader inputReader = null;
        try {
            is = aFile.openRead();
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            inputReader = new BufferedReader(isr);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine strips line terminators and the lines are appended with no separator, so
            // the stored text comes back as a single line.
            while ((line = inputReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            if (ERR) {
                Log.i(LogTag, "exception druing load"+ e);
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String loadKeyList(Context context) {
        final String keyLists = "keyList.json";
        return DKStorageManager.loadJsFromFile(context, keyLists);
    }

    public static String loadNearbyScanConfig(Context context) {
        final String conf = "nearbyScanConfig.json";
        return DKStorageManager.loadJsFromFile(context, conf);
    }

    /**
     * Deserializes one object from record/<lowercased key>.db; the caller must cast it to the
     * expected record type.
     */
    public static Object loadRecord(Context context, String keyProperty) throws IOException, ClassNotFoundException {
        final String binaryLog = ".db";
        String keyId = keyProperty.toLowerCase().concat(binaryLog);
        String recordDir = context.getDataDir() + "/record";
        File file = new File(recordDir, keyId);
        final String msgRecord = "record file: ";
        // File record missing
        if (!file.exists()) {
            final String msgNotExist = " Not exist, return";
            if (DEBUG) {
                Log.i(LogTag, msgRecord + keyId + msgNotExist);
            }
            // A missing file is reported as ClassNotFoundException rather than IOException, so
            // callers that catch both handle absence like any other load failure.
            throw new ClassNotFoundException("file not find");
        }
        FileInputStream fis = new FileInputStream(file);
        ObjectInputStream ois = new ObjectInputStream(fis);
        Object obj = ois.readObject();
        if (DEBUG) {
            Log.i(LogTag, "Load record done! " + keyId);
        }
        fis.close();
        ois.close();
        return obj;
    }

    public static String loadSupportedVehicleOmePackage(Context context) {
        final String vehicleOmes = "vehcielOmes.json";
        return DKStorageManager.loadJsFromFile(context, vehicleOmes);
    }

    public static String loadUWBCloudConfig(Context context) {
        final String uwbConf = "UWBCloudConfig.json";
        return DKStorageManager.loadJsFromFile(context, uwbConf);
    }

    public static String loadWakeUpSettings(Context context) {
        final String wakeUp = "wakeUp.json";
        // wakeUp.json has load and save helpers but no check helper; its absence shows up only as
        // a null return.
        return DKStorageManager.loadJsFromFile(context, wakeUp);
    }

    /**
     * Removes a stored record file.
     *
     * @return true if the record file was deleted, false otherwise.
     */
    public static boolean removeRecord(Context context, String keyProperty) {
        final String binaryLog = ".db";
        String keyId = keyProperty.toLowerCase().concat(binaryLog);
        String recordDir = context.getDataDir() + "/record";
        File file = new File(recordDir, keyId);
        final String infoMessage = "record file: ";
        if (!file.exists()) {
            final String msgNotExist = " Not exist, return";
            if (DEBUG) {
                Log.i(LogTag, infoMessage + keyId + msgNotExist);
            }
            return false;
        }
        // If file.delete() execute smoothly, return true
        if (file.delete()) {
            return true;
        }
        // If file.delete() failed, print out remove record message
        final String msgNotExist = "remove record failed! ";
        if (DEBUG) {
            Log.i(LogTag, msgNotExist + keyId);
        }
        return false;
    }

    /** Stores the pairing status (1 tracked, 17 created) in the key's record. */
    public static void updateRecordStatus(Context context, String keyId, int status) {
        try {
            // Read-modify-write of the whole record under the same key. The stored object must be
            // an EvreZaRecord, and only its pairing status is changed before the record is saved
            // back. An IOException or ClassNotFoundException, including a missing file, is logged
            // and nothing is written.
            EvreZaRecord record = (EvreZaRecord) loadRecord(context, keyId);
            record.getEPConfig().setPairingStatus(status);
            saveRecord(context, record, keyId);
        } catch (IOException | ClassNotFoundException e) {
            Log.i(LogTag, "update record status fail: " + keyId);
        }
    }

    public static void saveDKRecord(Context context, EvreZaRecord record, byte[] DKeyID) {
        try {
            // The key bytes become hex text, and saveRecord then lowercases it, so the file name
            // is the lowercase hex of DKeyID; for example, bytes 0x1A 0x2B give 1a2b.db.
            DKStorageManager.saveRecord(context, record, ByteUtils.bytesToHex(DKeyID));
            if (DEBUG) {
                Log.i(LogTag, "save record sucessful ");
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (DEBUG) {
                Log.i(LogTag, "save record fail ");
            }
        }
    }

    /**
     * AtomicFile writes to a separate file and replaces the base file only in finishWrite, so
     * loadJsFromFile sees either the old or the new content. On IOException, failWrite discards
     * the partial write.
     */
    public static void saveJsToFile(Context context, String js, String folderFile) {
        AtomicFile aFile;
        aFile = new AtomicFile(new File(context.getDataDir(), folderFile));
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;

        if (aFile.getBaseFile().exists()) {
            final String fileExist = "file exist, updated!";
            Log.i(LogTag, fileExist);
        }
        try {
            // set a new output stream
            fileOutputStream = aFile.startWrite();
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
            outputStreamWriter.write(js);
            // Flushing first moves the characters buffered in the writer into the stream before
            // finishWrite syncs and closes it.
            outputStreamWriter.flush();
            aFile.finishWrite(fileOutputStream);

            final String msgWriteFinish = "ep conf file write done : ";
            if (DEBUG) {
                Log.i(LogTag, msgWriteFinish + folderFile);
            }
        } catch (IOException e) {
            if (fileOutputStream != null) {
                aFile.failWrite(fileOutputStream);
            }
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveKeyList(Context context, String js) {
        final String keyList = "keyList.json";
        DKStorageManager.saveJsToFile(context, js, keyList);
    }

    public static void saveNearbyScanConfig(Context context, String js) {
        final String conf = "nearbyScanConfig.json";
        DKStorageManager.saveJsToFile(context, js, conf);
    }

    /**
     * Creates the record folder on first use with a single mkdir, then overwrites
     * record/<lowercased key>.db with the serialized object. A non-Serializable record makes
     * writeObject throw NotSerializableException, which is an IOException and reaches the caller.
     */
    public static void saveRecord(Context context, Object record, String keyProperty) throws IOException {
        final String binaryLog = ".db";
        String keyId = keyProperty.toLowerCase().concat(binaryLog);
        String middleString = "/record";
        String workingDir = context.getDataDir().toString() + middleString;

        File folder = new File(workingDir);
        if (!folder.exists()) {
            folder.mkdir();
        }
        File file = new File(workingDir, keyId);
        FileOutputStream fos = new FileOutputStream(file);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(record);
        fos.close();
        oos.close();
    }

    public static void saveSupportedVehicleOmePackage(Context context, String js) {
        final String vehicleOmes = "vehcielOmes.json";
        DKStorageManager.saveJsToFile(context, js, vehicleOmes);
    }

    /**
     * The cloud configuration is saved as UTF-8 text through the same atomic write path as the
     * other JSON files.
     */
    public static void saveUWBCloudConfig(Context context, String js) {
        final String uwbConf = "UWBCloudConfig.json";
        DKStorageManager.saveJsToFile(context, js, uwbConf);
    }

    public static void saveWakeUpSettings(Context context, String js) {
        final String wakeUp = "wakeUp.json";
        DKStorageManager.saveJsToFile(context, js, wakeUp);
    }
}
