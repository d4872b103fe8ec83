/*
 * Reads the media store on a background thread for audio rows flagged as music, sorted by file
 * path, and groups the songs into folders by their parent directory. The listener gets onStartLoad
 * on the main thread before the query and onFinishLoad afterwards with the folder list, which is
 * empty when the query returns null or finds no rows. Each folder is created together with its
 * first song, so no folder in the result is empty.
 */
package music.simple.spirit.com.simplemusic;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import music.simple.spirit.com.simplemusic.model.Folder;
import music.simple.spirit.com.simplemusic.model.Song;

public class MusicLoader extends AsyncTask<Void, Void, List<Folder>> {
    private Context mContext;
    private IMusicLoaderListener mListener;

    public MusicLoader(Context pContext, IMusicLoaderListener pListener) {
        this.mContext = pContext;
        this.mListener = pListener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the listener can switch its views to a
        // loading state.
        mListener.onStartLoad();
    }

    @Override
    protected List<Folder> doInBackground(Void... voids) {
        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String is_music = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String sortOrder = MediaStore.Audio.Media.DATA + " ASC";
        // The selection keeps only rows whose music flag is non-zero, and a null projection
        // returns all columns.
        Cursor cursor = mContext.getContentResolver().query(allsongsuri, null, is_music, null, sortOrder);
        List<Folder> foldersList = new ArrayList<>();
        // The query gives null when the media provider is unavailable.
        if (cursor == null)
            return foldersList;

        // Rows are sorted by path, so songs of one folder arrive in path order
        String tmpFolderPath = "";
        Folder tmpFolder = null;
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.Media._ID));
                String name = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE));
                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));
                int duration = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.Media.DURATION));

                File f = new File(path);
                // The parent directory groups the songs: a song at /sdcard/Music/a.mp3 goes to the
                // folder with path /sdcard/Music and name Music.
                String folderPath = f.getParentFile().getAbsolutePath();
                // Rows of a subfolder may come between those of its parent, so a folder already
                // listed is used again.
                for (Folder folder : foldersList) {
                    if (TextUtils.equals(folder.path, folderPath)) {
                        tmpFolder = folder;
                        tmpFolderPath = folderPath;
                    }
                }
                // A folder is created when its path is first met, so each folder appears once,
                // with its songs in path order.
                if (!TextUtils.equals(tmpFolderPath, folderPath)) {
                    Logger.d("new folder:" + folderPath);
                    tmpFolder = new Folder(f.getParentFile().getName(), folderPath, new ArrayList<Song>());
                    foldersList.add(tmpFolder);
                    tmpFolderPath = folderPath;
                }
                if (tmpFolder != null)
                    tmpFolder.songsList.add(new Song(id, name, path, duration));
            }
        } finally {
            // The finally block closes the cursor even when reading a column throws.
            cursor.close();
        }
        return foldersList;
    }

    @Override
    protected void onPostExecute(List<Folder> folders) {
        // Runs on the main thread, so the listener can update views directly.
        mListener.onFinishLoad(folders);
    }

    public interface IMusicLoaderListener {
        void onStartLoad();

        void onFinishLoad(List<Folder> pFoldersList);
    }
}
