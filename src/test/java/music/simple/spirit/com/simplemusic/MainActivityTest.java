/*
 * Drives MainActivity under Robolectric against an in-memory media provider and ShadowMediaPlayer.
 * It checks permission handling, folder loading, navigation, playback buttons, the seek bar,
 * headset broadcasts, the exit dialog, ad failure logging and teardown. setUp registers a fresh
 * provider, makes AsyncTask background work run inline and captures each new MediaPlayer in
 * mPlayer. Each test fills the library through addLibrary or addSong before start, because start
 * builds the activity that reads it. Time-driven behaviour such as a song ending or the seek bar
 * refreshing is reached by advancing the paused main looper with idle.
 */
package music.simple.spirit.com.simplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import music.simple.spirit.com.simplemusic.model.Folder;

/**
 * The jobs of SimpleMusic, each through MainActivity on a MediaStore library that the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Granted before the activity is built when start(true) is used; with start(false) the
     * activity has to request it itself.
     */
    private static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private Application mApp;
    /**
     * Always the most recently created MediaPlayer, set by the create listener in setUp;
     * assertPlaying and the teardown test read it.
     */
    private MediaPlayer mPlayer;
    /**
     * Replaced on every start, so a test that starts twice checks the second activity from then
     * on.
     */
    private MainActivity mActivity;

    /** The device's music library: an in-memory table under the authority media. */
    public static class MusicProvider extends ContentProvider {
        /**
         * Each provider instance owns its own database, and setUp registers a new instance per
         * test, so every test starts with an empty audio table.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // create with a null cursor factory opens a memory-only database. The column names
            // match the MediaStore.Audio.Media constants that addSong writes.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT,"
                    + " duration INTEGER, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pArgs, String pSortOrder) {
            // The Uri is not used: every query reads the one audio table, passing the caller's
            // projection, selection and sort order straight to SQLite.
            return mDb.query("audio", pProjection, pSelection, pArgs, null, null, pSortOrder);
        }

        @Override
        public Uri insert(Uri pUri, ContentValues pValues) {
            // Appends the new rowid to the caller's URI, giving back a per-row content URI as
            // ContentResolver.insert callers expect.
            return ContentUris.withAppendedId(pUri, mDb.insert("audio", null, pValues));
        }

        @Override
        public String getType(Uri pUri) {
            return null;
        }

        @Override
        public int delete(Uri pUri, String pSelection, String[] pArgs) {
            return 0;
        }

        @Override
        public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The authority media is the one behind MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, so
        // addSong's inserts and the activity's library reads both reach this provider.
        Robolectric.setupContentProvider(MusicProvider.class, "media");
        // doInBackground runs at once; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each new player overwrites the field, so after a song change the assertions look at
        // whichever player was created last.
        ShadowMediaPlayer.setCreateListener((pPlayer, pShadow) -> mPlayer = pPlayer);
    }

    /**
     * Inserts one library row and registers the same path with ShadowMediaPlayer, with pDuration
     * and a zero preparation delay. Opening that path then succeeds, and playback completes after
     * pDuration ms of looper time. pIsMusic 0 marks a row the tests expect the app to leave out.
     */
    private void addSong(String pPath, String pTitle, int pDuration, int pIsMusic) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, pPath);
        values.put(MediaStore.Audio.Media.TITLE, pTitle);
        values.put(MediaStore.Audio.Media.DURATION, pDuration);
        values.put(MediaStore.Audio.Media.IS_MUSIC, pIsMusic);
        mApp.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pPath), new ShadowMediaPlayer.MediaInfo(pDuration, 0));
    }

    /** Two folders given out of path order, and a ringtone not flagged as music. */
    private void addLibrary() {
        // Rows go in as rock, jazz, alarm, jazz, so the tests' expected order (jazz before rock,
        // Jazz A before Jazz B) has to come from sorting. 3723000 ms is over an hour, which checks
        // that minutes do not wrap.
        addSong("/sdcard/Music/rock/c.mp3", "Rock C", 3723000, 1);
        addSong("/sdcard/Music/jazz/b.mp3", "Jazz B", 60000, 1);
        // The only row with is_music 0; the tests expect two folders, not three, so /sdcard/Alarms
        // never appears.
        addSong("/sdcard/Alarms/beep.ogg", "Beep", 1000, 0);
        addSong("/sdcard/Music/jazz/a.mp3", "Jazz A", 185500, 1);
    }

    /**
     * Grants storage permission first when asked. setup() then takes the activity through create,
     * start, resume and visible.
     */
    private ActivityController<MainActivity> start(boolean pGranted) {
        if (pGranted)
            shadowOf(mApp).grantPermissions(PERMISSION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = controller.get();
        // Runs work already due without moving the clock, which delivers the loader result that
        // setUp's inline executor left queued on the main looper.
        idle(0);
        return controller;
    }

    private void idle(long pMillis) {
        // Moves the paused looper's clock forward by pMillis and runs every task that falls due,
        // including delayed ones such as a song's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int pId) {
        return (T) mActivity.findViewById(pId);
    }

    private String text(int pId) {
        return ((TextView) view(pId)).getText().toString();
    }

    private ListView list() {
        return view(R.id.listview);
    }

    private String row(int pPosition, int pId) {
        // Builds the row through the adapter with no convertView, so the text read is exactly what
        // getView sets for that position, on screen or not.
        return ((TextView) list().getAdapter().getView(pPosition, null, list()).findViewById(pId)).getText().toString();
    }

    private void tap(int pPosition) {
        // A null view is enough here: the list's item click listener receives position and id,
        // both set to pPosition.
        list().performItemClick(null, pPosition, pPosition);
    }

    private void back() {
        // A down and up pair is sent because back handling reacts to the up event of a tracked
        // down, so a lone down would do nothing.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void click(int pId) {
        view(pId).performClick();
    }

    private int image() {
        // The resource id the play/pause drawable was inflated from, which tells the play icon
        // from the pause icon.
        return shadowOf(((ImageView) view(R.id.playpause)).getDrawable()).getCreatedFromResId();
    }

    private void assertPlaying(String pPath, boolean pPlaying) {
        // The player must hold pPath, its playing state must match, and the button must show pause
        // while playing and play otherwise.
        assertEquals(DataSource.toDataSource(pPath), shadowOf(mPlayer).getDataSource());
        assertEquals(pPlaying, mPlayer.isPlaying());
        assertEquals(pPlaying ? R.drawable.ic_pause_black_48dp : R.drawable.ic_play_arrow_black_48dp, image());
    }

    @Test
    public void startOpensActivityMainWithEveryView() {
        addLibrary();
        start(true);
        // Every id must exist in the inflated layout. Before any playback the button must show the
        // play icon.
        for (int id : new int[]{R.id.tvPath, R.id.listview, R.id.tvLoading, R.id.tvSongName, R.id.seekbar,
                R.id.playedTime, R.id.totalTime, R.id.home, R.id.previous, R.id.playpause, R.id.next, R.id.av_banner})
            assertNotNull(view(id));
        assertEquals(R.drawable.ic_play_arrow_black_48dp, image());
    }

    @Test
    public void storagePermissionIsAskedForThenLoadsOrCloses() {
        addLibrary();
        start(false);
        // Without permission the activity requests it with code 100 and sets no adapter. A granted
        // result then loads two folders, since Beep is not music.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(PERMISSION, request.requestedPermissions[0]);
        assertNull(list().getAdapter());
        mActivity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals(2, list().getCount());

        // A second activity, again without permission, reusing the first request's arrays. A
        // denial must show the no-permission toast and finish the activity.
        start(false);
        mActivity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(mActivity.getString(R.string.str_no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void musicLoadsAsOneRowPerFolderInPathOrder() {
        addLibrary();
        // ab lies inside jazz, yet the test expects its own row: one row per parent directory in
        // path order, giving /sdcard/Music/jazz, then jazz/ab, then /sdcard/Music/rock.
        addSong("/sdcard/Music/jazz/ab/d.mp3", "Ab D", 1000, 1);
        start(true);
        assertEquals(View.GONE, view(R.id.tvLoading).getVisibility());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(mActivity.getString(R.string.str_folder), text(R.id.tvPath));
        assertEquals(3, list().getCount());
        Folder jazz = (Folder) list().getItemAtPosition(0);
        assertEquals("jazz", jazz.name);
        // Jazz A comes before Jazz B although b.mp3 was inserted first, so songs within a folder
        // are expected sorted too.
        assertEquals("Jazz A", jazz.songsList.get(0).name);
        assertEquals("Jazz B", jazz.songsList.get(1).name);
        assertEquals("ab", row(1, R.id.tvName));
        assertEquals("/sdcard/Music/rock", row(2, R.id.tvInfo));
        assertEquals("rock", row(2, R.id.tvName));
    }

    @Test
    public void emptyLibraryLeavesLoadingTextShowing() {
        // With no rows, the loading text must stay visible and the list hidden.
        start(true);
        assertEquals(View.VISIBLE, view(R.id.tvLoading).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        // No media provider: the query gives null.
        ShadowContentResolver.registerProviderInternal("media", null);
        // A new activity after the media authority is unregistered must also leave the loading
        // text up rather than fail.
        start(true);
        assertEquals(View.VISIBLE, view(R.id.tvLoading).getVisibility());
    }

    @Test
    public void folderShowsItsSongsAndHomeGoesBack() {
        addLibrary();
        start(true);
        // Position 1 is rock. Its single song of 3723000 ms shows as 62:03, and home must restore
        // the folder list with jazz at the top.
        tap(1);
        assertEquals("rock", text(R.id.tvPath));
        assertEquals(1, list().getCount());
        assertEquals("Rock C", row(0, R.id.tvName));
        assertEquals("62:03", row(0, R.id.tvInfo));
        click(R.id.home);
        assertEquals(mActivity.getString(R.string.str_folder), text(R.id.tvPath));
        assertEquals("jazz", row(0, R.id.tvName));
    }

    @Test
    public void tappedSongPlaysWithItsNameAndTime() {
        addLibrary();
        start(true);
        // The first tap opens jazz and the second plays its first song, Jazz A. Its 185500 ms
        // gives a total of 03:05 and a seek bar max of 185, so the bar counts whole seconds.
        tap(0);
        tap(0);
        assertPlaying("/sdcard/Music/jazz/a.mp3", true);
        assertEquals("Jazz A", text(R.id.tvSongName));
        assertEquals("03:05", text(R.id.totalTime));
        assertEquals(185, ((SeekBar) view(R.id.seekbar)).getMax());
        // A file that cannot be opened leaves no player; play/pause starts the first song again.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/jazz/b.mp3"), new IOException());
        tap(1);
        click(R.id.playpause);
        assertPlaying("/sdcard/Music/jazz/a.mp3", true);
    }

    @Test
    public void playPauseStartsTheFirstSongThenToggles() {
        addLibrary();
        start(true);
        // With nothing chosen yet, play/pause must start Jazz A, the first song of the first
        // folder. Later presses pause and resume the same source.
        click(R.id.playpause);
        assertPlaying("/sdcard/Music/jazz/a.mp3", true);
        click(R.id.playpause);
        assertPlaying("/sdcard/Music/jazz/a.mp3", false);
        click(R.id.playpause);
        assertPlaying("/sdcard/Music/jazz/a.mp3", true);
    }

    @Test
    public void nextAndPreviousWrapInThePlayedFolderAndASongsEndPlaysTheNext() {
        addLibrary();
        start(true);
        // Jazz B is played from the jazz folder, then rock is opened. next and previous must still
        // move within jazz, wrapping B to A and A back to B.
        tap(0);
        tap(1);
        click(R.id.home);
        tap(1);
        click(R.id.next);
        assertPlaying("/sdcard/Music/jazz/a.mp3", true);
        click(R.id.previous);
        assertPlaying("/sdcard/Music/jazz/b.mp3", true);
        click(R.id.previous);
        assertPlaying("/sdcard/Music/jazz/a.mp3", true);
        // Advancing by Jazz A's full 185500 ms lets the player complete it, and the completion
        // must start Jazz B and update the song name.
        idle(185500);
        assertPlaying("/sdcard/Music/jazz/b.mp3", true);
        assertEquals("Jazz B", text(R.id.tvSongName));
    }

    @Test
    public void seekBarFollowsThePlayerAndADragSeeksIt() {
        addLibrary();
        start(true);
        click(R.id.playpause);
        // After 10400 ms of play the bar must read 10, whole seconds rounded down, and the played
        // time 00:10.
        idle(10400);
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(10, seekBar.getProgress());
        assertEquals("00:10", text(R.id.playedTime));
        // A user drag to 100 must seek to 100 s. After 500 ms more the player sits within that
        // second and the label reads 01:40.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        idle(500);
        assertEquals(100, mPlayer.getCurrentPosition() / 1000);
        assertEquals("01:40", text(R.id.playedTime));
    }

    @Test
    public void headsetPlugTogglesPlayback() {
        addLibrary();
        start(true);
        click(R.id.playpause);
        // The intents carry no extras, yet each must flip playback: the first pauses and the
        // second resumes. idle(0) delivers each broadcast.
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        idle(0);
        assertPlaying("/sdcard/Music/jazz/a.mp3", false);
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        idle(0);
        assertPlaying("/sdcard/Music/jazz/a.mp3", true);
    }

    @Test
    public void backAsksBeforeExiting() {
        start(true);
        // Back must open a dialog with the confirm-exit message. Its negative button keeps the
        // activity open, and a second back with the positive button finishes it.
        back();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.str_confirm_exit),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(mActivity.isFinishing());
        back();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void adBannerFailureReachesTheListener() {
        start(true);
        // The ad view reports a failed load with code 2 from a posted task that start's idle(0)
        // runs. The activity's listener is expected to log it under the SimpleMusic tag.
        assertTrue(ShadowLog.getLogsForTag("SimpleMusic").stream().anyMatch(l -> l.msg.equals("onAdFailedToLoad:2")));
    }

    @Test
    public void closingReleasesThePlayerAndStopsUpdates() {
        addLibrary();
        ActivityController<MainActivity> controller = start(true);
        click(R.id.playpause);
        // Pausing, stopping and destroying must release the player to END and unregister the
        // headset receiver.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayer).getState());
        assertTrue(shadowOf(mApp).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
        // The log count is taken after destroy. Two more seconds of looper time must add no
        // entries under the tag, so periodic updates must have stopped.
        int updates = ShadowLog.getLogsForTag("SimpleMusic").size();
        idle(2000);
        assertEquals(updates, ShadowLog.getLogsForTag("SimpleMusic").size());
    }
}
