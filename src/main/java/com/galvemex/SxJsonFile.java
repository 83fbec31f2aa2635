package com.galvemex;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A JSON text file in the app's files directory. The directory is taken from SxSession.context on
 * each call, so the current context is used.
 */
public class SxJsonFile {

    private String jsonFileName;

    public SxJsonFile(String fileName) {
        jsonFileName = fileName;
    }

    public String getJsonFileName() {
        return jsonFileName;
    }

    /**
     * Returns the file's text, or "" when the file is missing, empty or unreadable.
     */
    public String getJsonData() {
        File file = new File(SxSession.context.getFilesDir(), jsonFileName);
        if (!file.exists())
            return "";

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                data.write(buf, 0, len);
            }
            return data.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's contents; "" leaves an empty file.
     */
    public void saveJsonDataToFile(String jsonData) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(SxSession.context.getFilesDir(), jsonFileName));
            out.write(jsonData.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
