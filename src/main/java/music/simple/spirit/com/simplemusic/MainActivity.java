/*
 * Lists the device's music as folders, then the songs of a chosen folder, and plays them with one
 * MediaPlayer at a time. Loading starts only once read-storage permission is held, and MusicLoader
 * reports back through listener callbacks that fill the one shared ListView. List taps, the
 * control buttons, the end of a song and headset broadcasts all lead to playSong, playPause,
 * nextSong or prevSong, which share the current player, song and playing folder. A Handler
 * re-posts a runnable that moves the seek bar while a player exists, and onDestroy releases the
 * player, the updates and the headset receiver.
 */
package music.simple.spirit.com.simplemusic;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import music.simple.spirit.com.simplemusic.model.Folder;
import music.simple.spirit.com.simplemusic.model.Song;

public class MainActivity extends AppCompatActivity implements MusicLoader.IMusicLoaderListener, MediaPlayer.OnCompletionListener {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * storage permission answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100;
    private TextView mTvFileTitle;
    private TextView mTvLoading;
    private ListView mLv;
    /**
     * Starts empty so showFoldersList and playPause work before loading ends; replaced only by a
     * non-empty loader result.
     */
    private List<Folder> mFolderList = new ArrayList<>();
    private TextView mTvSongTitle;
    private ImageView mBtnPlayPause;
    private Song mCurrentSong;
    /**
     * Folder whose songs are shown in the list; it changes on every folder tap, even while another
     * folder is playing.
     */
    private Folder mCurrentFolder;
    /**
     * Folder that nextSong and prevSong step through; it is copied from mCurrentFolder only when a
     * song is tapped or playPause starts the first folder.
     */
    private Folder mPlayFolder;
    private SeekBar mSeekBar;
    private Handler mHandler = new Handler();
    /**
     * Null until the first song is played; playSong replaces it with a new player for each song.
     */
    private MediaPlayer mPlayer;
    private TextView mTvPlayedTime;
    private TextView mTvDuration;
    private AdView avBanner;
    private AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTvFileTitle = (TextView) findViewById(R.id.tvPath);
        mLv = (ListView) findViewById(R.id.listview);
        mTvLoading = (TextView) findViewById(R.id.tvLoading);
        mTvSongTitle = (TextView) findViewById(R.id.tvSongName);
        mBtnPlayPause = (ImageView) findViewById(R.id.playpause);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mTvPlayedTime = (TextView) findViewById(R.id.playedTime);
        mTvDuration = (TextView) findViewById(R.id.totalTime);
        avBanner = (AdView) findViewById(R.id.av_banner);

        adRequest = new AdRequest.Builder().build();
        avBanner.loadAd(adRequest);
        setAdListener();
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mPlayer != null && fromUser) {
                    // Seek bar units are whole seconds, so the progress is scaled back to
                    // milliseconds; taps are ignored until a player exists.
                    mPlayer.seekTo(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Either loads music at once or waits for the permission answer, which then loads or
        // closes the activity.
        checkPermission();

        // Paired with the unregister call in onDestroy.
        registerHeadsetPlugReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; only OK finishes the activity, while NO has no listener and
        // just dismisses the dialog.
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.str_confirm_exit)
                .setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.str_NO, null)
                .show();
    }

    public void onButtonClick(View pView) {
        Logger.d("on Button Click");
        // IDs not in this switch do nothing; home returns to the folder list without stopping
        // playback.
        switch (pView.getId()) {
            case R.id.home:
                showFoldersList();
                break;
            case R.id.previous:
                prevSong();
                break;

            case R.id.playpause:
                playPause();
                break;

            case R.id.next:

                nextSong();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped first, then pending seek bar updates are removed and the receiver
        // registered in onCreate is unregistered.
        stop();
        stopUpdateSeekbar();
        unRegisterHeadsetPlugReceiver();
    }

    private void loadMusic() {
        MusicLoader musicLoader = new MusicLoader(this, this);
        // The query runs off the main thread; onStartLoad and onFinishLoad come back on the main
        // thread.
        musicLoader.execute();
    }

    @Override
    public void onStartLoad() {
        mLv.setVisibility(View.GONE);
        mTvLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishLoad(List<Folder> pFoldersList) {
        // With a null or empty result showFoldersList is not called, so the loading text stays
        // shown and the list stays hidden.
        if (pFoldersList != null && pFoldersList.size() > 0) {
            mFolderList = pFoldersList;
            showFoldersList();
        } else {
            Logger.d("There is no data");
        }

    }

    private void showFoldersList() {
        mTvLoading.setVisibility(View.GONE);
        mLv.setVisibility(View.VISIBLE);
        // The one ListView serves both folders and songs; setting the adapter and click listener
        // together switches it into folder mode.
        FolderListViewAdapter folderAdapter = new FolderListViewAdapter(this, mFolderList);
        mLv.setAdapter(folderAdapter);
        mLv.setOnItemClickListener(mFolderListListener);
        mTvFileTitle.setText(getString(R.string.str_folder));
    }

    private AdapterView.OnItemClickListener mFolderListListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            onFolderItemClick(adapterView, view, position, id);
        }
    };

    private void onFolderItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Logger.d("Click on item : " + position);
        // The position indexes mFolderList because the folder adapter was built from that same
        // list.
        showFilesList(mFolderList.get(position));
    }

    private void showFilesList(Folder pFolder) {
        mCurrentFolder = pFolder;
        SongListViewAdapter songAdapter = new SongListViewAdapter(this, mCurrentFolder.songsList);
        mLv.setAdapter(songAdapter);
        mLv.setOnItemClickListener(mSongListListener);
        mTvFileTitle.setText(mCurrentFolder.name);
    }

    private AdapterView.OnItemClickListener mSongListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            onSongItemClick(adapterView, view, position, id);
        }
    };

    private void onSongItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Fixes the playing folder here so next and previous keep stepping through it while the
        // user browses other folders.
        mPlayFolder = mCurrentFolder;
        playSong(mPlayFolder.songsList.get(position));
    }

    private void playSong(Song pSong) {
        // Releasing the previous player first keeps only one song playing.
        stop();
        mCurrentSong = pSong;
        mTvSongTitle.setText(mCurrentSong.name);
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setDataSource(mCurrentSong.path);
            // Synchronous prepare blocks the UI thread until the file is ready; a failing file
            // releases the player below.
            mPlayer.prepare();
            mPlayer.start();
            mBtnPlayPause.setImageResource(R.drawable.ic_pause_black_48dp);
            // Duration is in milliseconds and the bar in seconds: a duration of 185000 gives a
            // maximum of 185, and dragging to 60 seeks to 60000 ms.
            mSeekBar.setMax(mCurrentSong.duration / 1000);
            startUpdateSeekbar();
            mTvDuration.setText(Utilities.getTimeStr(mCurrentSong.duration));
        } catch (IOException e) {
            e.printStackTrace();
            // Releasing and clearing the player lets playPause and nextSong treat a failed file as
            // if nothing were playing.
            mPlayer.release();
            mPlayer = null;
            mBtnPlayPause.setImageResource(R.drawable.ic_play_arrow_black_48dp);
        }
    }

    private void playPause() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mBtnPlayPause.setImageResource(R.drawable.ic_play_arrow_black_48dp);
            } else {
                mPlayer.start();
                mBtnPlayPause.setImageResource(R.drawable.ic_pause_black_48dp);
            }
        } else {
            // With no player yet, play starts the first song of the first folder; every folder
            // from MusicLoader is created together with its first song, so index 0 exists.
            if (mFolderList.size() > 0) {
                mPlayFolder = mFolderList.get(0);
                playSong(mPlayFolder.songsList.get(0));
            }
        }

    }

    private void nextSong() {
        if (mPlayer != null && mPlayFolder != null) {
            int index = mPlayFolder.songsList.indexOf(mCurrentSong);
            Logger.d("index:" + index);
            // Wraps to the start: with 5 songs, index 4 becomes (4 + 1) % 5 = 0; a song not found
            // gives -1, which becomes 0.
            index = (index + 1) % mPlayFolder.songsList.size();
            Logger.d("index:" + index);
            playSong(mPlayFolder.songsList.get(index));
        }
    }

    private void prevSong() {
        if (mPlayer != null) {
            int index = mPlayFolder.songsList.indexOf(mCurrentSong);
            // Adding the size keeps the result non-negative: with 5 songs, index 0 becomes (0 - 1
            // + 5) % 5 = 4.
            index = (index - 1 + mPlayFolder.songsList.size()) % mPlayFolder.songsList.size();
            playSong(mPlayFolder.songsList.get(index));
        }
    }

    private void stop() {
        // Called before each new song and from onDestroy; it stops and releases whatever player is
        // current.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
    }

    Runnable mSeekbarUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 500 ms while a player exists; if the player throws
            // IllegalStateException, the re-post is skipped and the chain of updates ends.
            if (mPlayer != null) {
                try {
                    Logger.d("update seek bar");
                    int currentPosition = mPlayer.getCurrentPosition() / 1000;
                    mSeekBar.setProgress(currentPosition);
                    mTvPlayedTime.setText(Utilities.getTimeStr(mPlayer.getCurrentPosition()));
                    mHandler.postDelayed(mSeekbarUpdater, 500);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void startUpdateSeekbar() {
        // The first update comes 100 ms after playback starts; later ones follow every 500 ms from
        // inside the runnable.
        mHandler.postDelayed(mSeekbarUpdater, 100);
    }

    private void stopUpdateSeekbar() {
        mHandler.removeCallbacks(mSeekbarUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When a song ends the next one in the playing folder starts, wrapping from the last song
        // back to the first.
        nextSong();
    }

    private void setAdListener() {
        avBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only load failures are logged; the other ad events are ignored.
                Logger.d("onAdFailedToLoad:" + errorCode);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    private void checkPermission() {
        // If permission is already held the music loads now; otherwise the answer arrives in
        // onRequestPermissionsResult under request code 100.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            loadMusic();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadMusic();

                } else {
                    // When permission is refused nothing can be listed, so the activity shows a
                    // message and closes.
                    Toast.makeText(MainActivity.this, getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    private void registerHeadsetPlugReceiver() {
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadsetReceiver, receiverFilter);
    }

    private void unRegisterHeadsetPlugReceiver() {
        unregisterReceiver(mHeadsetReceiver);
    }

    // Toggles playback whenever a headset is plugged in or out
    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Headset events do nothing until a song has been played.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mBtnPlayPause.setImageResource(R.drawable.ic_play_arrow_black_48dp);
                } else {
                    mPlayer.start();
                    mBtnPlayPause.setImageResource(R.drawable.ic_pause_black_48dp);
                }
            }
        }
    };
}
