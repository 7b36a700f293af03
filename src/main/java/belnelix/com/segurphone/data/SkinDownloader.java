/*
 * Fetches the skin's five image URLs one after another on a background thread, saves each to a
 * file and swaps the URL in the skin for that file's path. It hands true or false to the listener
 * on completion. A non-200 reply or any exception ends the loop early with false.
 */
package belnelix.com.segurphone.data;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads each image of a skin into folderPath and writes the local path back into the skin
 * under the same key, as AppTheme.loadFromSkin opens them. The listener is called on the UI
 * thread.
 */
public class SkinDownloader extends AsyncTask<Void, Void, Boolean> {
    private static final String[] IMAGE_KEYS = {"bkDoorButton", "animOpenDoor1", "animOpenDoor2", "animOpenDoor3", "imgTopLogo"};

    public interface SkinDownloaderListener {
        void onFinishDownloads(boolean success);
    }

    private final JSONObject skin;
    private final String folderPath;
    private final SkinDownloaderListener listener;

    public SkinDownloader(JSONObject skin, String folderPath, SkinDownloaderListener listener) {
        this.skin = skin;
        this.folderPath = folderPath;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            for (String key : IMAGE_KEYS) {
                // folderPath is joined with no separator, so it must already end with one; a
                // folder ending in "/" gives ".../bkDoorButton".
                String path = folderPath + key;
                HttpURLConnection conn = (HttpURLConnection) new URL(skin.getString(key)).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // A non-200 reply ends the whole run with false. Keys already handled keep their
                // new local paths, and the keys after them keep their URLs.
                if (conn.getResponseCode() != 200) return false;
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(path);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                out.close();
                in.close();
                conn.disconnect();
                // The key is replaced only after its file is fully written, so a key holds a local
                // path only once its image is on disk.
                skin.put(key, path);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFinishDownloads(success);
    }
}
