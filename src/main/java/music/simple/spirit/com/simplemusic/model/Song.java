package music.simple.spirit.com.simplemusic.model;

/**
 * A plain holder for one song; every field is public and mutable, and no value is checked.
 */
public class Song {
    public int id;
    //The name of this song.
    public String name;
    //The path of this song.
    public String path;
    //The duration of this song.
    public int duration;

    /**
     * The duration is stored as given, with no unit conversion or range check.
     */
    public Song(int pId, String pName, String pPath, int pDuration){
        this.id = pId;
        this.name = pName;
        this.path = pPath;
        this.duration = pDuration;
    }
}
