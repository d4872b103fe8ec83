/*
 * Binds a list of Song objects to list_item rows, showing each song's name and its duration as
 * mm:ss via Utilities.getTimeStr.
 */
package music.simple.spirit.com.simplemusic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import music.simple.spirit.com.simplemusic.model.Song;

/**
 * The adapter of one folder's songs: each row shows the song's name and its duration.
 */
public class SongListViewAdapter extends ArrayAdapter<Song> {

    public SongListViewAdapter(Context pContext, List<Song> pSongList) {
        // ArrayAdapter inflates list_item and first fills tvName from toString(). getView
        // overwrites that text with the song's name.
        super(pContext, R.layout.list_item, R.id.tvName, pSongList);
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        View view = super.getView(pPosition, pConvertView, pParent);
        // The duration is in milliseconds, and minutes do not wrap at 60: 3723000 gives 3723000 /
        // 60000 = 62 minutes and 3723 % 60 = 3 seconds, shown as "62:03".
        Song song = getItem(pPosition);
        ((TextView) view.findViewById(R.id.tvName)).setText(song.name);
        ((TextView) view.findViewById(R.id.tvInfo)).setText(Utilities.getTimeStr(song.duration));
        return view;
    }
}
