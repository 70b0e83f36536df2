/*
 * Process-wide singleton that stores app objects as files named by a save key plus .ntc in one
 * data directory. Each file holds a JSON wrapper with a type string and the object's data:
 * saveObjectToFile writes the wrapper, and loadObjectFromFile returns the data only when the
 * stored type matches the requested one. NtcGlobal.initApplication sets the directory, and until
 * then readFromFile returns null. The manager also holds the current root data object for other
 * code to share.
 */
package de.bravenix.noticus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * General purpose file manager.
 * Contains a pool for the application's data directory and manages the reading and writing of files to disk.
 * Also specifies a Root data object, which is the root of the "data pyramid" when talking about different data types.
 *
 */
public class NtcFileManager {
    private RootDataObject rootDataObject = null;
    private File fileDir = null;
    /**
     * Class loading creates the single instance once, on the first getInstance call.
     */
    private static final class InstanceHolder {
        static final NtcFileManager INSTANCE = new NtcFileManager();
    }

    private NtcFileManager() {

    }

    public static NtcFileManager getInstance() {
        return NtcFileManager.InstanceHolder.INSTANCE;
    }


    /**
     * Returns false for a null or empty key, for a missing file and on exceptions, which are only
     * printed.
     */
    public boolean deleteFile(String saveKey) {
        boolean result = false;
        try {
            if(saveKey != null) {
                if(saveKey.length() > 0) {
                    result = (new File(fileDir, saveKey+".ntc")).delete();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces the whole file with data encoded as UTF-8; a null or empty key, a null data or any
     * exception gives false.
     */
    public boolean saveToFile(String saveKey, String data) {
        try {
            if(saveKey != null) {
                if(saveKey.length() > 0) {
                    File objectFile = new File(fileDir, saveKey+".ntc");
                    objectFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(objectFile, false);
                    fos.write(data.getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                    fos.close();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        catch(IOException ioe) {
            return false;
        }
        catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Takes a full file name, unlike the key-based methods. It makes one read into a buffer of the
     * file's length and decodes it as UTF-8; null means no directory, no such file or an error.
     */
    public String readFromFile(String filename)
    {
        if(this.fileDir == null) { return null; }

        try {
            File file = new File(this.fileDir, filename);
            if (!file.exists()) {
                return null;
            }

            try {
                FileInputStream fis = new FileInputStream(file);

                byte[] buffer = new byte[(int)file.length()];
                fis.read(buffer);
                String dat = new String(buffer, "UTF-8");
                fis.close();

                return dat;
            }
            catch (IOException ex) {
                return null;
            }
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * The file must parse as JSON with both type and data keys, and its type must equal the
     * argument; a file saved as note is invisible to a load asking for list. The value comes back
     * as org.json parsed it: a JSONObject, JSONArray, String, number or Boolean.
     */
    public Object loadObjectFromFile(String saveKey, String type) {
        String filecontent = readFromFile(saveKey + ".ntc");
        if(filecontent == null) {
            return null;
        }

        if(filecontent.length() <= 0) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(filecontent);
            if(
                    obj.has("type") &&
                            obj.has("data")
                    ) {
                if(obj.getString("type").equals(type)) {
                    return obj.get("data");
                }
            }
        }
        catch(Exception e) { }
        return null;

    }


    /**
     * The wrapper is built by string formatting, so obj.toString() must itself be JSON text such
     * as a JSONObject's; type goes between quotes without escaping.
     */
    public boolean saveObjectToFile(Object obj, String saveKey, String type) {
        return saveToFile(saveKey,
        String.format("{"+
                "\"type\":\"%s\","+
                "\"data\":%s"+
                "}", type, obj.toString()));
    }

    public void setFileDir(File filesDir) {
        this.fileDir = filesDir;
    }

    /**
     * Appends a random 36-character UUID string to the prefix.
     */
    public static String getSaveKey(String prefix) {
        return prefix + UUID.randomUUID().toString();
    }

    public void setCurrentRootDataObject(RootDataObject obj) {
        this.rootDataObject = obj;
    }

    public RootDataObject getCurrentRootDataObject() {
        return this.rootDataObject;
    }

    public File getFileDir() {
        return fileDir;
    }
}
