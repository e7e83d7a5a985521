/*
 * Performs the updater's two network jobs over HttpURLConnection: a GET for the check-update JSON,
 * parsed into a BaseResponse, and a streamed download that feeds each chunk to a ProgressListener.
 * Failures are logged through the UpgradeCore given by setUpgradeCore, so that must be set before
 * any request. A volatile flag lets another thread stop a running download between reads, and each
 * new download clears it first.
 */
package com.ry.upgrade.core.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ry.upgrade.core.UpgradeCore;
import com.ry.upgrade.entity.BaseResponse;
import com.ry.upgrade.entity.ExceptionResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeHttpClient {

    private static UpgradeHttpClient mInstance;
    private UpgradeCore upgradeCore;

    public static UpgradeHttpClient getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradeHttpClient();
        }
        return mInstance;
    }

    private UpgradeHttpClient() {
    }

    public void setUpgradeCore(UpgradeCore upgradeCore) {
        this.upgradeCore = upgradeCore;
    }

    public BaseResponse doHttpCheckUpdate(String urlString) {

        // Stays an ExceptionResponse unless parsing yields an object. A failed request returns "",
        // Gson parses empty input to null, and so this default is kept.
        BaseResponse baseResponse = new ExceptionResponse();

        try {
            String response = getResponseString(urlString);
            // A type hierarchy adapter also applies to every subclass of BaseResponse.
            Gson gson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(BaseResponse.class, new BaseResponseDeserializer())
                    .create();
            BaseResponse fromJson = gson.fromJson(response, BaseResponse.class);

            if (fromJson != null) {
                baseResponse = fromJson;
            }

        } catch (Exception e) {
            // Parse errors, including those thrown by BaseResponseDeserializer, are only logged,
            // and the default response is returned.
            upgradeCore.printe(e, e.getMessage());
        }

        return baseResponse;

    }

    /**
     * Returns the whole body as one string, or "" if opening, connecting or reading fails.
     */
    private String getResponseString(String urlString) {

        HttpURLConnection conn = null;
        InputStream is = null;

        String result = "";
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            // Sets a 30-second limit to establish the connection.
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("GET");
            is = conn.getInputStream();
            result = readString(is);
        } catch (Exception e) {
            upgradeCore.printe(e, e.getMessage());
            return result;
        } finally {
            safeClose(is);
            safeDisconnect(conn);
        }
        return result;
    }

    public void doHttpDownLoad(String apkUrl, ProgressListener progressListener) {

        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            URL url = new URL(apkUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.connect();
            is = conn.getInputStream();
            // Clears any earlier cancel so it does not stop this new download.
            resumeRead();

            readBytesAndProgress(conn, is, progressListener);

        } catch (Exception e) {
            // Exceptions from the connection, from the read loop and from the listener's own
            // update and onComplete calls all end in onError.
            upgradeCore.printe(e, e.getMessage());
            progressListener.onError(e);
        } finally {
            safeClose(is);
            safeDisconnect(conn);
        }

    }

    /**
     * Reads until end of stream or a cancel. progress is the running byte total, so reads of 8096,
     * 8096 and 3808 bytes report 8096, 16192 and 20000.
     */
    private void readBytesAndProgress(HttpURLConnection connection, InputStream is, ProgressListener progressListener) throws IOException {
        int progress = 0;
        int count = 0;

        // The same buffer is passed to every update call and refilled by the next read, so a
        // listener must use its first count bytes before returning.
        byte[] bytes = new byte[8096];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(is);

        while (true) {
            // A cancel ends the loop with neither onComplete nor onError, and the flag is checked
            // only between reads.
            if (interruptRead) {
                upgradeCore.printd("中断读取");
                break;
            }
            count = bufferedInputStream.read(bytes);
            if (count == -1) {
                progressListener.onComplete();
                break;
            }
            progress += count;
            // getContentLength returns -1 when the server sends no length.
            progressListener.update(bytes, progress, connection.getContentLength(), count);
        }
        safeClose(bufferedInputStream);
        bytes = null;
    }

    private String readString(InputStream inputStream) throws IOException {
        // An InputStreamReader built without a charset uses the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops the line breaks, so lines are joined with no separator.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Close errors are logged and swallowed so that cleanup in finally blocks cannot throw.
     */
    private void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                upgradeCore.printd(e.getMessage());
            }
        }
    }

    private void safeDisconnect(HttpURLConnection httpURLConnection) {
        if (httpURLConnection != null) {
            try {
                httpURLConnection.disconnect();
            } catch (Exception e) {
                upgradeCore.printd(e.getMessage());
            }
        }
    }

    /**
     * Volatile, so a set from another thread is seen by the loop in readBytesAndProgress.
     */
    volatile boolean interruptRead = false;

    public void setInterruptRead() {
        this.interruptRead = true;
    }

    private void resumeRead() {
        this.interruptRead = false;
    }


}
