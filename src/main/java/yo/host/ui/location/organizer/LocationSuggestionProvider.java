/*
 * Answers search-suggestion queries for locations by calling the location server and turning its
 * JSON array into rows of a seven-column cursor. Insert, update, delete and getType do nothing.
 * The last URI path segment, lowercased, is the search text, and only text that has a CJK
 * character or is longer than two characters is sent. Failures and empty results become a single
 * explanatory row, except when the URI authority contains ".tv", where an empty cursor is returned
 * instead.
 */
package yo.host.ui.location.organizer;

import app.download.FeatureFlags;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.core2.Config;

import log.Logger;
import core.AppHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.util2.TextUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.mp.RsError;

import suggest.SuggestIntents;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {
    /**
     * Both fields are filled on the first query and then kept. A later locale change is therefore
     * not seen, unless the server URL was still null, in which case both are read again on the
     * next query.
     */
    private String myLanguage;
    private String myServerUrl;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }


    @Override
    public String getType(Uri uri)
    {
        return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }


    @Override
    public boolean onCreate()
    {
        return false;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.debug("LocationSuggestionProvider.query()");
        if (this.myServerUrl == null) {
            this.myServerUrl = YoServer.locationServerUrl;
            this.myLanguage = Strings.languageOf(Strings.currentLocale());
        }
        // Every row added below fills these seven columns in this same order.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data", "suggest_icon_1", "suggest_result_card_image", "suggest_content_type"});
        String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        // This is the framework's suggestion path segment. When it is the last segment, no text
        // was typed, so the query becomes empty and later yields an empty cursor.
        if ("search_suggest_query".equals(query)) {
            query = "";
        }
        // In TV mode, empty results and errors give an empty cursor instead of a message row.
        boolean tvMode = uri.getAuthority().indexOf(".tv") != -1;
        try {
            URLEncoder.encode(query, "utf-8");
            if (this.myServerUrl == null) {
                Logger.warn("serverUrl is null");
                return null;
            }
            // For example, "ab" is not searched, but "abc" or a single CJK character is.
            if (TextUtils2.INSTANCE.containsCjk(query) || query.length() > 2) {
                // The server is asked for at most 20 matches in "full_search" mode.
                String urlString = LocationServer.composeLocationSearchUrl(this.myServerUrl, query, this.myLanguage, 20, "full_search");
                Exception error = null;
                boolean networkAvailable = false;
                InputStream stream = null;
                ByteArrayOutputStream dataStream = null;
                JSONArray result = null;
                try {
                    // The checks run in order: internet lock, then online state, then the HTTP
                    // call. Each later step runs only while error is still null, so the first
                    // failure wins.
                    if (FeatureFlags.isInternetAccessLocked()) {
                        RsError lockError = new RsError("internetAccessLocked", "No connection");
                        error = lockError;
                        lockError.setInternalMessage("InternetAccessLock");
                    }
                    if (error == null) {
                        // In the lock case this line never runs, so networkAvailable stays false.
                        // The lock error is then shown as "Network not available".
                        networkAvailable = AppHolder.getInstance().isOnline();
                        if (!networkAvailable) {
                            error = new RsError("noConnection", "No connection");
                        }
                    }
                    if (error == null) {
                        Logger.debug("LocationSuggestionProvider.query(): urlString=" + urlString);
                        // A new client is built for each query, with a 2-second connect timeout
                        // and 5-second read and write timeouts.
                        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(2L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS).writeTimeout(5L, TimeUnit.SECONDS).build();
                        Request request = new Request.Builder().url(urlString).build();
                        Response response = client.newCall(request).execute();
                        if (response == null) {
                            Logger.debug("LocationSuggestionProvider.query(): response null!");
                            error = new Exception("response null!");
                        }
                        else {
                            Logger.debug(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
                            if (!response.isSuccessful()) {
                                error = new RsError("httpError", "Http error " + response.code());
                                response.close();
                            }
                            else {
                                // The whole body is buffered in memory, decoded as UTF-8 and
                                // parsed as a JSON array. A parse failure becomes the error
                                // instead of throwing.
                                stream = new BufferedInputStream(response.body().byteStream());
                                dataStream = new ByteArrayOutputStream();
                                copy(stream, dataStream);
                                byte[] bytes = dataStream.toByteArray();
                                Logger.debug(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
                                try {
                                    String jsonString = new String(bytes, "UTF-8");
                                    result = new JSONArray(jsonString);
                                }
                                catch (Exception parseError) {
                                    error = parseError;
                                }
                            }
                        }
                    }
                }
                catch (IOException ioError) {
                    // IO failures from the call or the read are recorded as the error. Other
                    // runtime exceptions are not caught here.
                    error = ioError;
                }
                finally {
                    // The streams are closed whether or not reading succeeded.
                    if (stream != null) {
                        try {
                            stream.close();
                        }
                        catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                    if (dataStream != null) {
                        try {
                            dataStream.close();
                        }
                        catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                }
                if (error == null) {
                    // A null error means the response was successful and the parse succeeded, so
                    // result is set here.
                    if (result.length() == 0) {
                        if (tvMode) {
                            return cursor;
                        }
                        // The message row uses id "0" and intent data "error" rather than a place.
                        cursor.addRow(new Object[]{"0", Strings.format("Nothing was found for \"{0}\"", query), "", "error", Integer.valueOf(R.drawable.ic_action_about), Integer.valueOf(R.drawable.ic_yowindow_card), "application/mime"});
                        return cursor;
                    }
                    int length = result.length();
                    int i = 0;
                    while (i < length) {
                        try {
                            JSONObject record = (JSONObject) result.get(i);
                            String id = record.getString("geoname_id");
                            String name = record.getString("name");
                            if (Config.debugMode) {
                                // For example, name "Paris" with id "123" is shown as Paris "123".
                                name = name + " \"" + id + "\"";
                            }
                            String value = record.getString("value");
                            // The region is everything after the first ", ". So "Paris,
                            // Ile-de-France, France" gives "Ile-de-France, France", and a value
                            // without a comma gives an empty region.
                            int commaPosition = value.indexOf(", ");
                            String region = "";
                            if (commaPosition != -1) {
                                region = value.substring(commaPosition + 2);
                            }
                            Object[] row = new Object[7];
                            row[0] = id;
                            row[1] = name;
                            row[2] = region;
                            // The intent data for a row is built from the whole record.
                            row[3] = SuggestIntents.build(record);
                            row[4] = Integer.valueOf(R.drawable.ic_empty);
                            row[5] = Integer.valueOf(R.drawable.ic_yowindow_card);
                            row[6] = "application/mime";
                            cursor.addRow(row);
                            i++;
                        }
                        catch (JSONException jsonError) {
                            // A malformed record ends the loop, and the rows added so far are
                            // returned. Because i only advances after a row is added, no record is
                            // skipped silently.
                            Logger.error(jsonError);
                            return cursor;
                        }
                    }
                }
                else {
                    if (tvMode) {
                        return cursor;
                    }
                    String networkError = Strings.get("Network error");
                    // HTTP, parse and IO failures all show the generic network message. Only a
                    // missing connection or the internet lock shows "Network not available".
                    String message = !networkAvailable ? Strings.get("Network not available") : networkError;
                    Object[] errorRow = new Object[7];
                    errorRow[0] = "0";
                    errorRow[1] = message;
                    errorRow[2] = "";
                    errorRow[3] = "error";
                    errorRow[4] = Integer.valueOf(R.drawable.ic_action_about);
                    errorRow[5] = Integer.valueOf(R.drawable.ic_yowindow_card);
                    errorRow[6] = "application/mime";
                    cursor.addRow(errorRow);
                }
                return cursor;
            }
            // This is reached for queries that are too short: the result is an empty cursor that
            // still has its columns.
            return cursor;
        }
        catch (UnsupportedEncodingException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. It does not close either stream, so the
     * caller closes them.
     */
    private void copy(InputStream is, OutputStream os) throws IOException {
        byte[] bs = new byte[4096];
        while (true) {
            int count = is.read(bs);
            if (count == -1) {
                break;
            }
            os.write(bs, 0, count);
        }
    }
}
