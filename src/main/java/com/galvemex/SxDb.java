/*
 * Sends JSON POST requests and multipart file uploads to "<base>api/syrinx/<method>" on one of two
 * servers. The current order of the servers is persisted as the "PrimaryURL" and "SecondaryURL"
 * preferences. The constructor drops the stored pair when it isn't the same two addresses given.
 * setPrimaryURL and setSecondaryURL seed empty slots from the named preferences. When a call on
 * the primary fails, the secondary is tried and the stored pair is swapped, so later calls start
 * with the server just tried. Each request sends server, database, app id and version headers,
 * with a timeout from the "ConnectionTimeout" system option in seconds, defaulting to 5000 ms.
 */
package com.galvemex;

import com.galvemex.interfaces.SxProgressListener;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Can attempt to connect to the Syrinx Mobile Web Service through one of two default URLs. Use
 * this class to connect to what ever database is required.
 */
public class SxDb implements Serializable {
    private String url1 = null;
    private String url2 = null;
    private String url1PrefName;
    private String url2PrefName;

    public SxDb (String url1, String url1PrefName, String url2, String url2PrefName) {
        this.url1 = url1;
        this.url2 = url2;
        this.url1PrefName = url1PrefName;
        this.url2PrefName = url2PrefName;
        // A stored order of these same two addresses is kept. Other addresses (a changed server)
        // clear it, and the next call seeds it again from the named preferences.
        String stored = SxPref.getStringPref("PrimaryURL") + " " + SxPref.getStringPref("SecondaryURL");
        if (!stored.equals(url1 + " " + url2) && !stored.equals(url2 + " " + url1)) {
            setPrimaryURL(null);
            setSecondaryURL(null);
        }
    }

    /**
     * When no primary is stored, the url argument is ignored and the value is copied from the
     * url1PrefName preference, or else from url2PrefName. When one is stored, it is overwritten
     * with url, which the constructor passes as null.
     */
    private void setPrimaryURL(String url){
        if (Sx.IsNullorEmpty(SxPref.getStringPref("PrimaryURL"))) {
            if (!Sx.IsNullorEmpty(SxPref.getStringPref(url1PrefName))) {
                SxPref.setStringPref("PrimaryURL", SxPref.getStringPref(url1PrefName));
            } else if (!Sx.IsNullorEmpty(SxPref.getStringPref(url2PrefName))) {
                SxPref.setStringPref("PrimaryURL", SxPref.getStringPref(url2PrefName));
            }
        } else {
            SxPref.setStringPref("PrimaryURL", url);
        }
    }
    /**
     * Seeds only from url2PrefName; as with the primary, a stored value is replaced by the
     * argument.
     */
    private void setSecondaryURL(String url){
        if (Sx.IsNullorEmpty(SxPref.getStringPref("SecondaryURL"))) {
            if (!Sx.IsNullorEmpty(SxPref.getStringPref(url2PrefName))) {
                SxPref.setStringPref("SecondaryURL", SxPref.getStringPref(url2PrefName));
            }
        } else {
            SxPref.setStringPref("SecondaryURL", url);
        }
    }
    private void switchURLs(){
        String primaryURL = SxPref.getStringPref("PrimaryURL");
        String secondaryURL = SxPref.getStringPref("SecondaryURL");
        SxPref.setStringPref("PrimaryURL", secondaryURL);
        SxPref.setStringPref("SecondaryURL", primaryURL);
    }

    public static String getConnectedURL(){
        return SxPref.getStringPref("PrimaryURL");
    }

    /**
     * Calls a web service method on the primary URL, falling back to the secondary URL on failure.
     * @param ServiceMethod The web API method to call.
     * @param JSONModel The JSON model to post
     * @param AppId The application id sent in the request headers
     * @return A JSON string.
     */
    public String attemptWebCall(String ServiceMethod, String JSONModel, int AppId) throws Exception {
        // An empty slot is filled before use, so a first call after the constructor cleared the
        // pair still gets an address.
        if (Sx.IsNullorEmpty(SxPref.getStringPref("PrimaryURL"))) {
            setPrimaryURL(null);
        }
        String urlToUse = SxPref.getStringPref("PrimaryURL");
        try {
            return callWebService(JSONModel, new URL(urlToUse + "api/syrinx/" + ServiceMethod), AppId);
        } catch (Exception exc) {
            if (Sx.IsNullorEmpty(SxPref.getStringPref("SecondaryURL"))) {
                setSecondaryURL(null);
            }
            urlToUse = SxPref.getStringPref("SecondaryURL");
            // The swap happens before the empty check and is not undone if the secondary call
            // fails. With Primary A and Secondary B, a failure on A leaves B/A stored and retries
            // on B.
            switchURLs();
            if (Sx.IsNullorEmpty(urlToUse)) {
                throw exc;
            }
            // Any exception from this second attempt propagates to the caller.
            return callWebService(JSONModel, new URL(urlToUse + "api/syrinx/" + ServiceMethod), AppId);

        }
    }

    /**
     * Used to upload an image to the connected server
     * @param ServiceMethod The web API method to call.
     * @param JSONModel The JSON model sent with the file
     * @param sourceFile The file to upload.
     * @param photoId The ID associated to the uploaded photo
     * @return The server response.
     */
    public String attemptImageUpload(String ServiceMethod, String JSONModel, File sourceFile, int photoId, int appId, SxProgressListener progListener) throws Exception {
        if (Sx.IsNullorEmpty(SxPref.getStringPref("PrimaryURL"))) {
            setPrimaryURL(null);
        }
        String urlToUse = SxPref.getStringPref("PrimaryURL");
        try {
            return uploadFileWithProgress(JSONModel, sourceFile, photoId, new URL(urlToUse + "api/syrinx/" + ServiceMethod), appId, progListener);
        } catch (Exception exc) {
            if (Sx.IsNullorEmpty(SxPref.getStringPref("SecondaryURL"))) {
                setSecondaryURL(null);
            }
            urlToUse = SxPref.getStringPref("SecondaryURL");
            // Unlike attemptWebCall, an empty secondary rethrows the first failure before any
            // swap.
            if (Sx.IsNullorEmpty(urlToUse)) {
                throw exc;
            }
            switchURLs();
            try {
                return uploadFileWithProgress(JSONModel, sourceFile, photoId, new URL(urlToUse + "api/syrinx/" + ServiceMethod), appId, progListener);
            } catch (Exception execSecond) {
                // If both servers fail, the pair is swapped back, so the stored order ends as it
                // began.
                switchURLs();
                throw execSecond;
            }
        }

    }
    private String callWebService(String JSONModel, URL url, int appId) throws Exception {
        if (url == null) {
            return null;
        }

        // The option is in seconds. A value of 12 gives 12000 ms for both the connect and the read
        // timeout.
        Integer connTimeoutOptionValue = SxOpt.getSystemOptionIntValue("ConnectionTimeout");
        int connTimeout = 5000; //Default
        if (connTimeoutOptionValue == null) {
            connTimeout = 5000; //Default
        } else {
            connTimeout = connTimeoutOptionValue * 1000;
        }

        // Sets a JVM-wide property, so it affects every later HttpURLConnection in the process,
        // not only this one.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // Setup connection preferences, sending headers before anything else.

            conn.setDoOutput(true);
            // A chunk length of 0 picks the library's default chunk size, so the body is streamed
            // without a known length.
            conn.setChunkedStreamingMode(0);

            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(connTimeout);

            conn.setRequestProperty("LastConnServer", SxPref.getStringPref("LastConnServer"));
            conn.setRequestProperty("LastConnDB", SxPref.getStringPref("LastConnDB"));
            conn.setRequestProperty("AppId", String.valueOf(appId));
            conn.setRequestProperty("MinWSVersion", SxPref.getStringPref("WebServiceVersion"));

            if (JSONModel != null) {
                conn.setDoInput(true);
                // The body is written from JSONModel.getBytes(), which encodes with the platform
                // default charset, while the reply is decoded as UTF-8.
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(JSONModel.getBytes());
                os.flush();
                os.close();

            } else {
                conn.setDoOutput(true);
                conn.setChunkedStreamingMode(0);
                // With no model, the request still goes out as a POST, with an explicit zero
                // Content-Length header.
                conn.setRequestProperty("Content-Length", "0");
            }
            conn.connect();

            BufferedReader inputStreamReader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String streamString = null;
            StringBuilder returnStringBuilder = new StringBuilder();
            while ((streamString = inputStreamReader.readLine()) != null) {
                // Lines are joined with their line breaks removed, which is harmless for JSON but
                // changes multi-line text.
                returnStringBuilder.append(streamString);
            }

            inputStreamReader.close();
            return returnStringBuilder.toString();

        } catch (MalformedURLException e) {

            // A malformed URL is only logged and the method falls through to return null. Every
            // other exception is rethrown.
            e.printStackTrace();
        } catch (UnknownHostException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (SSLHandshakeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            conn.disconnect();
        }
        return null;
    }
    private String uploadFileWithProgress(String JSONModel, File sourceFile, int photoId, URL url,  int appId, SxProgressListener progListener) throws Exception {

        System.setProperty("http.keepAlive", "false");

        FileInputStream fileInputStream = null;
        HttpURLConnection conn = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        if (sourceFile == null) {
            // A null file yields an empty string rather than null, and no request is made.
            return "";
        }
        try {
            Integer connTimeoutOptionValue = SxOpt.getSystemOptionIntValue("ConnectionTimeout");
            int connTimeout = 5000; //Default
            if (connTimeoutOptionValue == null) {
                connTimeout = 5000; //Default
            } else {
                connTimeout = connTimeoutOptionValue * 1000;
            }

            fileInputStream = new FileInputStream(sourceFile);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(connTimeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Enable POST method
            conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("POST");

            // The file name and the JSON model travel as request headers; the body carries only
            // the file bytes.
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            conn.setRequestProperty("LastConnServer", SxPref.getStringPref("LastConnServer"));
            conn.setRequestProperty("LastConnDB", SxPref.getStringPref("LastConnDB"));
            conn.setRequestProperty("AppId", String.valueOf(appId));
            conn.setRequestProperty("MinWSVersion", SxPref.getStringPref("WebServiceVersion"));
            conn.setRequestProperty("UploadedFile", sourceFile.getName());
            conn.setRequestProperty("FileData", JSONModel);


            DataOutputStream dos = new DataOutputStream(
                    conn.getOutputStream());

            // The multipart body is one part named "UploadedFile": an opening boundary line, part
            // headers, a blank line, the raw bytes, then the closing "--*****--" line.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"UploadedFile\";filename=\""
                    + sourceFile.getName() + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            // create a buffer of maximum size

            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = 0;
            long loopCount = 0;
            // Integer division happens before the float conversion. A 20480-byte file gives 5, and
            // its five 4096-byte reads report 0, 20, 40, 60 and 80 percent, since progress is
            // reported before loopCount increments. A file under 4096 bytes gives 0, and 0/0
            // rounds to 0.
            float fileSize = sourceFile.length() / bufferSize;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                dos.write(buffer, 0, bytesRead);
                progListener.ProgressUpdate(photoId, Math.round((float) loopCount / fileSize * 100));
                loopCount++;
            }

            // send multipart form data necesssary after file
            // data...
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            dos.flush();

            conn.connect();
            BufferedReader inputStreamReader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            StringBuilder returnStringBuilder = new StringBuilder();
            String streamString = null;
            while ((streamString = inputStreamReader.readLine()) != null) {
                returnStringBuilder.append(streamString);
            }
            inputStreamReader.close();

            fileInputStream.close();

            return returnStringBuilder.toString();

        } catch (UnknownHostException execptUH) {
            throw execptUH;
        } catch (SocketTimeoutException exceptSITe) {
            throw exceptSITe;
        } catch (MalformedURLException exceptMl) {
            // As in callWebService, a malformed URL is logged and null is returned. The finally
            // block still closes the file stream and disconnects.
            exceptMl.printStackTrace();
        } catch (Exception e) {
            throw e;
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
