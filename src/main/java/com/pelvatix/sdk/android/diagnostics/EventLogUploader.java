/*
 * Uploads the stored diagnostics log to an HTTP endpoint as one JSON array, on a background
 * thread. doInBackground opens the connection, sets JSON and identity headers, and streams the
 * events newer than the last uploaded timestamp through writeEvents. It then logs the server's
 * reply and, on HTTP 200, saves the timestamp of the last row read in SharedPreferences so the
 * next upload starts from there. Progress and the final status code, or -1 after an I/O failure,
 * reach the UploadStateListener through the AsyncTask callbacks on the main thread.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvatix.sdk.android.rest.Header;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;

public class EventLogUploader extends AsyncTask<Void, Float, Integer> {

    private static final Logger logger = DiagnosticsManager.getTextLogger(EventLogUploader.class);

    /**
     * Events with these names are left out of the upload body, but they still set the saved
     * timestamp when they are the last rows read.
     */
    private static Set<String> ignoredEventNames = new HashSet<String>(3);
    static {
        ignoredEventNames.add(LoggableEvent.NAME_MOTION_DETECTION_UPDATE);
        ignoredEventNames.add(LoggableEvent.NAME_PAUSE_MONITORING);
        ignoredEventNames.add(LoggableEvent.NAME_RESUME_MONITORING);
    }

    private final URL uploadEndpointURL;
    private final DiagnosticsDatabaseHelper diagnosticsDatabaseOpenHelper;
    private final UploadStateListener listener;
    private final long sdkBuildNumber;
    private final String uaReleaseId;
    private final String sessionAccessToken;
    private final SharedPreferences preferences;

    EventLogUploader(Context context,
                     URL uploadEndpointURL,
                     DiagnosticsDatabaseHelper diagnosticsDatabaseOpenHelper,
                     long sdkBuildNumber,
                     String uaReleaseId,
                     String sessionAccessToken,
                     UploadStateListener listener) {
        // Rejects a missing context, database helper or listener up front rather than failing
        // later on the worker or main thread.
        if (context == null || diagnosticsDatabaseOpenHelper == null || listener == null) throw new NullPointerException();
        this.uploadEndpointURL = uploadEndpointURL;
        this.diagnosticsDatabaseOpenHelper = diagnosticsDatabaseOpenHelper;
        this.listener = listener;
        this.sdkBuildNumber = sdkBuildNumber;
        this.uaReleaseId = uaReleaseId;
        this.sessionAccessToken = sessionAccessToken;
        this.preferences = context.getSharedPreferences("BP_DIAGNOSTICS_UPLOADER_PREFERENCES", Context.MODE_PRIVATE);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) uploadEndpointURL.openConnection();
        } catch (IOException ioe) {
            logger.error("A URL connection cannot be opened.", ioe);
            return -1;
        }

        try {
            urlConnection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body streams out without
            // a known total length.
            urlConnection.setChunkedStreamingMode(0);

            urlConnection.setRequestProperty(Header.CONTENT_TYPE.getKey(), "application/json");

            urlConnection.setRequestProperty(Header.SDK_VERSION.getKey(), String.valueOf(sdkBuildNumber));
            urlConnection.setRequestProperty(Header.UA_RELEASE.getKey(), uaReleaseId);
            // A null or empty token is sent as unknown, so this header always has a value.
            String sessionToken = sessionAccessToken == null || sessionAccessToken.length() == 0 ? "unknown" : sessionAccessToken;
            urlConnection.setRequestProperty(Header.SESSION_ACCESS_TOKEN.getKey(), sessionToken);

            OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            long latestEventTimestamp = writeEvents(outputStream);
            outputStream.flush();
            outputStream.close();

            // An error status usually makes getInputStream throw, so such uploads end in the catch
            // and return -1 rather than the status code.
            InputStream serverResponseInputStream = new BufferedInputStream(urlConnection.getInputStream());
            logServerResponse(serverResponseInputStream);
            serverResponseInputStream.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Only a 200 moves the saved position; any other outcome leaves it unchanged, so
                // the same events are sent again next time.
                preferences.edit().putLong("BP_LAST_UPLOADED_LOG_ENTRY_TIMESTAMP", latestEventTimestamp).commit();
            }
            return responseCode;
        } catch (IOException ioe) {
            logger.error("The active URL connection threw an IO exception.", ioe);
            return -1;
        } finally {
            urlConnection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Float... progresses) {
        listener.onLogUploadingProgressUpdate(progresses[0]);
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        listener.onLogUploadingFinished(responseCode);
    }

    private long writeEvents(OutputStream outputStream) throws IOException {
        // Starts from the position saved by the last successful upload, or from 0, meaning all
        // events, on first use.
        long lastUploadedTimestamp = preferences.getLong("BP_LAST_UPLOADED_LOG_ENTRY_TIMESTAMP", 0L);
        Cursor cursor = diagnosticsDatabaseOpenHelper.queryEventsSince(lastUploadedTimestamp);
        int eventCount = cursor.getCount();
        int eventsWritten = 0;
        boolean outputtedEvent = false;
        try {
            outputStream.write("[".getBytes());
            LoggableEvent event = null;
            while (cursor.moveToNext()) {
                event = diagnosticsDatabaseOpenHelper.readEvent(cursor);
                if (!ignoredEventNames.contains(event.getName())) {
                    String eventJSONString = event.createSerializer().toJsonObject().toString();
                    // The flag puts a comma before every written event except the first, so
                    // skipped events leave no stray commas.
                    if (outputtedEvent) {
                        outputStream.write(",".getBytes());
                    } else {
                        outputtedEvent = true;
                    }
                    outputStream.write(eventJSONString.getBytes());
                    eventsWritten++;
                    // The count includes ignored rows, so the fraction can stop below 1; for
                    // example, 4 rows with one ignored report 0.25, 0.5 and 0.75. The min caps the
                    // value at 1.0, and with no rows the loop never divides.
                    float fractionComplete = (float)Math.min((double)eventsWritten / eventCount, 1.0);
                    publishProgress(fractionComplete);
                }
            }
            outputStream.write("]".getBytes());
            // event holds the last row read, ignored or not; with no rows it stays null, the body
            // is [] and the old timestamp is returned unchanged.
            if (event != null) {
                lastUploadedTimestamp = event.getTimestamp().getTime();
            }
        } finally {
            cursor.close();
        }
        return lastUploadedTimestamp;
    }

    /**
     * Reads the whole reply in 512-byte chunks into a growable buffer only to log it; a read
     * failure is logged and swallowed, so it doesn't fail the upload.
     */
    private static void logServerResponse(InputStream serverResponseInputStream) {

        try {

            ByteArrayBuffer responseBuffer = new ByteArrayBuffer(50);
            byte[] buf = new byte[512];
            int read;

            while ((read = serverResponseInputStream.read(buf)) != -1) {
                responseBuffer.append(buf, 0, read);
            }

            String serverResponseText = new String(responseBuffer.toByteArray());

            logger.info("Log upload endpoint response:" + serverResponseText);
        } catch (IOException ioe) {
            logger.error("Can't extract server response from input stream", ioe);
        }
    }

    /**
     * Callbacks arrive on the main thread through onProgressUpdate and onPostExecute; the finished
     * code is the HTTP status or -1.
     */
    public interface UploadStateListener {
        void onLogUploadingProgressUpdate(Float progress);
        void onLogUploadingFinished(Integer responseCode);
    }
}
