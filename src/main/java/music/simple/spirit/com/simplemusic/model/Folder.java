package music.simple.spirit.com.simplemusic.model;

import java.util.List;

/**
 * This class represents a music folder, which contains many songs.
 */
public class Folder {
    //The name of this folder.
    public String name;
    //The path of this folder.
    public String path;
    //The songs of this folder.
    public List<Song> songsList;

    /**
     * The list is stored as given, not copied, so later changes to the caller's list show up in
     * this folder; null is kept as is.
     */
    public Folder(String pName, String pPath, List<Song> pSongsList){
        this.name = pName;
        this.path = pPath;
        this.songsList = pSongsList;
    }
}
