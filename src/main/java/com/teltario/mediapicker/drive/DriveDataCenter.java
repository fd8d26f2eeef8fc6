/*
 * Loads and caches the image albums of one Drive account. getDriveManager hands out one instance
 * per account name. updateData reports cached albums at once or starts an AlbumTask, which on a
 * background thread queries all folders, then all image files, and groups images by their first
 * parent folder. Back on the main thread the task stores the albums and reports files and albums
 * to the listener, and each onPostExecute ends with albumDataUpdateFinished.
 */
package com.teltario.mediapicker.drive;

import android.content.Context;
import android.os.AsyncTask;

import com.teltario.mediapicker.Tool;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The image folders of one Google account's Drive, read with the Drive REST API and the access
 * token the picker stored for the account. One data center per account; albums load once until
 * forceUpdateData.
 */
public class DriveDataCenter {

    /**
     * The task calls these on the main thread: startUpdatingImageData first, then googleAuthError,
     * getNewImageFail, or getNewImageData followed by getAlbumData, and last
     * albumDataUpdateFinished.
     */
    public interface DriveDataCenterListenetr {
        void startUpdatingImageData(String account);

        /** No valid token for the account: it must sign in again. */
        void googleAuthError(String account);

        void getNewImageData(List<HashMap<String, String>> result);

        void getNewImageFail(String account);

        void getAlbumData(ArrayList<DriveAlbum> albums, String account);

        void albumDataUpdateFinished(String account);
    }

    /**
     * The URL-encoded query is appended to this prefix; maxResults asks for up to 1000 items per
     * page, and later pages follow nextPageToken.
     */
    private static final String FILES = "https://www.googleapis.com/drive/v2/files?maxResults=1000&q=";
    /**
     * Read and written only inside the synchronized getDriveManager.
     */
    private static final Map<String, DriveDataCenter> managers = new HashMap<String, DriveDataCenter>();

    private final String account;
    private Context context;
    /**
     * Null until the first successful load, and kept across later failed loads.
     */
    private ArrayList<DriveAlbum> albums;
    /**
     * The running load, or null; getIsLoading reports whether it is set.
     */
    private AlbumTask task;

    private DriveDataCenter(String account) {
        this.account = account;
    }

    /** Null without an account. */
    public static synchronized DriveDataCenter getDriveManager(String account) {
        if (account == null) {
            return null;
        }
        // The same account string returns the same instance on every later call, so its cached
        // albums are reused.
        DriveDataCenter manager = managers.get(account);
        if (manager == null) {
            manager = new DriveDataCenter(account);
            managers.put(account, manager);
        }
        return manager;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean getIsLoading() {
        return task != null;
    }

    /** Reports the loaded albums, or loads them first. */
    public void updateData(Context context, DriveDataCenterListenetr listener) {
        this.context = context;
        // With cached albums both callbacks run synchronously on the caller's thread, and
        // startUpdatingImageData is skipped. While a load is running this listener is told
        // nothing; only the running task's listener is.
        if (albums != null) {
            listener.getAlbumData(albums, account);
            listener.albumDataUpdateFinished(account);
        } else if (task == null) {
            forceUpdateData(context, listener);
        }
    }

    public void forceUpdateData(Context context, DriveDataCenterListenetr listener) {
        this.context = context;
        // Cancelling first keeps task pointing only at the newest load.
        forceStopTask();
        task = new AlbumTask(listener);
        task.execute();
    }

    public void forceStopTask() {
        if (task != null) {
            // cancel(true) may interrupt the background thread. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so its listener never receives
            // albumDataUpdateFinished.
            task.cancel(true);
            task = null;
        }
    }

    private class AlbumTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Result codes passed from doInBackground to onPostExecute.
         */
        private static final int OK = 0, AUTH_ERROR = 1, FAIL = 2;
        private final DriveDataCenterListenetr listener;
        /**
         * Filled on the background thread and read only in onPostExecute, after doInBackground has
         * returned.
         */
        private final List<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
        private final ArrayList<DriveAlbum> result = new ArrayList<DriveAlbum>();

        AlbumTask(DriveDataCenterListenetr listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            listener.startUpdatingImageData(account);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A missing token ends the load as an auth error before any network call.
            String token = Tool.restoreAccessToken(context);
            if (token == null) {
                return AUTH_ERROR;
            }
            try {
                Map<String, String> folderNames = new HashMap<String, String>();
                // First pass: maps every non-trashed folder id to its title so image albums can be
                // named.
                JSONArray folders = query("mimeType='application/vnd.google-apps.folder' and trashed=false", token);
                for (int i = 0; i < folders.length(); i++) {
                    folderNames.put(folders.getJSONObject(i).getString("id"), folders.getJSONObject(i).optString("title"));
                }
                Map<String, DriveAlbum> byFolder = new LinkedHashMap<String, DriveAlbum>();
                // Second pass: each non-trashed image, in query order, goes into the album of its
                // first parent. LinkedHashMap keeps the albums in the order their first images
                // appeared.
                JSONArray items = query("mimeType contains 'image/' and trashed=false", token);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONArray parents = item.optJSONArray("parents");
                    // An image with no parents goes to the "root" album. For example, parents
                    // [{"id":"A"}] puts the image in album A.
                    String folder = parents != null && parents.length() > 0 ? parents.getJSONObject(0).getString("id") : "root";
                    DriveAlbum album = byFolder.get(folder);
                    if (album == null) {
                        String name = folderNames.get(folder);
                        // A folder missing from the first pass, such as root, gets the name
                        // "Google Drive".
                        album = new DriveAlbum(folder, name != null ? name : "Google Drive");
                        byFolder.put(folder, album);
                    }
                    // optString yields an empty string when Drive sends no thumbnailLink.
                    DriveImage image = new DriveImage(item.getString("id"), item.optString("thumbnailLink"));
                    album.getImages().add(image);
                    // Each image also becomes a flat map of id, thumbnail, source url and folder
                    // id, reported through getNewImageData.
                    HashMap<String, String> file = new HashMap<String, String>();
                    file.put("id", image.getId());
                    file.put("thumbnail", image.getThumbnailUrl());
                    file.put("source", image.getSourceUrl());
                    file.put("album", folder);
                    files.add(file);
                }
                result.addAll(byFolder.values());
                return OK;
            } catch (SecurityException e) {
                return AUTH_ERROR;
            } catch (Exception e) {
                Tool.log("Drive query failed: " + e);
                return FAIL;
            }
        }

        /** The items of a files query, all pages; SecurityException when the token is refused. */
        private JSONArray query(String q, String token) throws Exception {
            JSONArray items = new JSONArray();
            String page = null;
            do {
                // Once a page token is known, it is appended so the same query continues where the
                // previous page stopped.
                String url = FILES + URLEncoder.encode(q, "UTF-8") + (page != null ? "&pageToken=" + page : "");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + token);
                try {
                    // 401 is checked before the body is read. Other error codes make
                    // getInputStream throw, which doInBackground turns into FAIL.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw new SecurityException("token refused");
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the stream, which ends the loop.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    JSONObject answer = new JSONObject(out.toString("UTF-8"));
                    JSONArray pageItems = answer.optJSONArray("items");
                    // A page without items adds nothing.
                    for (int i = 0; pageItems != null && i < pageItems.length(); i++) {
                        items.put(pageItems.get(i));
                    }
                    // Null when the answer has no nextPageToken, which ends the loop after the
                    // last page.
                    page = answer.optString("nextPageToken", null);
                } finally {
                    // Also runs when the 401 exception is thrown.
                    connection.disconnect();
                }
            } while (page != null);
            return items;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Cleared first, so getIsLoading is false while the callbacks run and a listener may
            // start a new load.
            task = null;
            if (status == AUTH_ERROR) {
                // On an auth error, Tool.clearAccountData runs before googleAuthError is reported.
                Tool.clearAccountData(context);
                listener.googleAuthError(account);
            } else if (status == FAIL) {
                listener.getNewImageFail(account);
            } else {
                // Albums are replaced only on success, so a failed reload keeps the previous ones.
                albums = result;
                listener.getNewImageData(files);
                listener.getAlbumData(albums, account);
            }
            listener.albumDataUpdateFinished(account);
        }
    }
}
