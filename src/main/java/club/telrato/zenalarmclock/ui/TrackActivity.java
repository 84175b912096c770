/*
 * Shows the list of wake-up tracks for one alarm and plays the tapped track as a looping preview.
 * onCreate reads the alarm from the launching intent, hands it to TrackViewAdapter and paints the
 * background for the track the alarm already has. After a row is tapped and saved, the adapter
 * calls selectedItem, which asks for audio focus, swaps the background and then starts, restarts
 * or stops the preview. onAudioFocusChange and the lifecycle callbacks share mediaPlayer and
 * currentlyPlaying with it. cleanUp releases the player, so the next tap builds a new one.
 */
package club.telrato.zenalarmclock.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.entity.Alarms;
import club.telrato.zenalarmclock.utils.Utils;

import java.io.IOException;

/*
 *  This class handles the logic for the TrackActivity
 *  The options menu, and handling audio for each track selected
 * */

public class TrackActivity extends AppCompatActivity implements
        TrackViewAdapter.OnItemClickListener,
        AudioManager.OnAudioFocusChangeListener{

            // media player
            private MediaPlayer mediaPlayer;
            // audio manager
            private AudioManager audioManager;

            private RecyclerView trackRecycler;
            private LinearLayout linearLayout;
            /**
             * The alarm being edited; the same object is passed to the adapter, which writes the
             * new track into it after each successful save.
             */
            private Alarms currentAlarm;
            private TrackViewAdapter.OnItemClickListener listener;
            private TrackViewAdapter trackViewAdapter;
            /**
             * Set to this activity in onCreate; the same reference is used to request focus in
             * selectedItem and to abandon it in cleanUp.
             */
            private AudioManager.OnAudioFocusChangeListener afChangeListener;
            private static final String TAG = TrackActivity.class.getSimpleName();

            /**
             * Row position of the track loaded into the player, or -1 when none is;
             * onAudioFocusChange resumes only when it is not -1, and selectedItem compares taps
             * against it to decide when a tap stops playback.
             */
            private int currentlyPlaying = -1;

                /*
                    The onCreate method will initialize the RecyclerView
                    use the LinearLayoutManager
                    The Alarms instance is read from the "alarm" Intent Extra
                */
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Window features must be requested before setContentView, so this call has to
                // stay above it.
                supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
                setContentView(R.layout.activity_track);

                // check for ActionBar, (really shouldn't be null)
                ActionBar actionBar = getSupportActionBar();
                // set up up button
                if(actionBar != null){
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }

                Intent intent = getIntent();
                // The extra named "alarm" is expected to hold a serialized Alarms; its track and
                // id drive both the background below and the row the adapter marks as selected.
                if (intent != null) {
                    currentAlarm = (Alarms) intent.getSerializableExtra("alarm");
                } else {
                    throw new IllegalArgumentException();
                }

                linearLayout = findViewById(R.id.track_linearlayout);

                listener = this;
                trackRecycler = findViewById(R.id.track_activity);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                trackRecycler.setLayoutManager(linearLayoutManager);
                // Utils.TRACK_LIST fixes the row count, and each row's position is used as its
                // track key, which is why the switch statements here compare positions with the
                // Utils.KEY_ constants.
                trackViewAdapter = new TrackViewAdapter(Utils.TRACK_LIST, listener, currentAlarm, this);
                trackRecycler.setAdapter(trackViewAdapter);

                // The player is built once here, looping on the music stream; selectedItem
                // rebuilds it the same way once cleanUp has released it and set it to null.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setLooping(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                afChangeListener = this;

                // Paints the background for the track already saved on the alarm; shuffle and any
                // value outside the known keys fall back to the sea of mountains image, so
                // KEY_SUNLIT_FOREST gives sunlit_forest while KEY_SHUFFLE gives sea_of_mountains.
                switch (currentAlarm.getTrack()){
                    case Utils.KEY_SHUFFLE:
                        linearLayout.setBackgroundResource(R.drawable.sea_of_mountains);
                        break;
                    case Utils.KEY_SEA_OF_MOUNTAINS:
                        linearLayout.setBackgroundResource(R.drawable.sea_of_mountains);
                        break;
                    case Utils.KEY_SUNLIT_FOREST:
                        linearLayout.setBackgroundResource(R.drawable.sunlit_forest);
                        break;
                    case Utils.KEY_DRIFTING_LOTUS:
                        linearLayout.setBackgroundResource(R.drawable.drifting_lotus);
                        break;
                    case Utils.KEY_GREEN_FIELDS:
                        linearLayout.setBackgroundResource(R.drawable.green_fields);
                        break;
                    case Utils.KEY_DANCING_SUNLIGHT:
                        linearLayout.setBackgroundResource(R.drawable.dancing_sunlight);
                        break;
                    case Utils.KEY_ETERNAL_GATEWAY:
                        linearLayout.setBackgroundResource(R.drawable.eternal_gateway);
                        break;
                    case Utils.KEY_ANCIENT_RAINFOREST:
                        linearLayout.setBackgroundResource(R.drawable.ancient_forest);
                        break;
                    case Utils.KEY_PEACEFUL_SUNRISE:
                        linearLayout.setBackgroundResource(R.drawable.peaceful_sunrise);
                        break;
                    case Utils.KEY_CRYSTAL_WATERS:
                        linearLayout.setBackgroundResource(R.drawable.crystal_waters);
                        break;
                    case Utils.KEY_MORNING_OCEAN:
                        linearLayout.setBackgroundResource(R.drawable.morning_ocean);
                        break;
                    default:
                        linearLayout.setBackgroundResource(R.drawable.sea_of_mountains);
                        break;
                }
            }

            /*
                onOptionsItemSelected
                When the user taps on up button the activity will navigate up
            */

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                boolean select;
                // android.R.id.home is the id the action bar gives the up arrow enabled in
                // onCreate; navigateUpFromSameTask goes to the parent activity declared for this
                // one, and returning true marks the event as handled.
                if (item.getItemId() == android.R.id.home) {
                    NavUtils.navigateUpFromSameTask(this);

                    select = true;
                } else{
                    select = super.onOptionsItemSelected(item);
                }
                return select;
            }

            /*
                selectedItem
                Implementation of OnItemClickListener: changes the background and
                plays the selected track; selecting shuffle or the track that is
                already playing stops playback
            */

            @Override
            public void selectedItem(Alarms alarm, int position) {

                // Default resource name, kept when position is KEY_SHUFFLE; that case never plays
                // it, because shuffle only stops the player below.
                String track = getString(R.string.sea_of_mountains_track);

                // Focus is requested on every tap with this activity as the listener, so
                // onAudioFocusChange can pause, resume or stop the preview when another app takes
                // the stream.
                int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                                                        AudioManager.AUDIOFOCUS_GAIN);

                if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    // Position is the adapter row, so it maps straight to a Utils.KEY_ constant;
                    // each case sets the background and the raw resource name of the matching
                    // track, and unknown positions fall back to the sea of mountains pair.
                    switch (position) {
                        case Utils.KEY_SHUFFLE:
                            linearLayout.setBackgroundResource(R.drawable.sea_of_mountains);
                            break;
                        case Utils.KEY_SEA_OF_MOUNTAINS:
                            track = getString(R.string.sea_of_mountains_track);
                            linearLayout.setBackgroundResource(R.drawable.sea_of_mountains);
                            break;
                        case Utils.KEY_SUNLIT_FOREST:
                            track = getString(R.string.sunlit_forest_track);
                            linearLayout.setBackgroundResource(R.drawable.sunlit_forest);
                            break;
                        case Utils.KEY_DRIFTING_LOTUS:
                            linearLayout.setBackgroundResource(R.drawable.drifting_lotus);
                            track = getString(R.string.drifting_lotus_track);
                            break;
                        case Utils.KEY_GREEN_FIELDS:
                            linearLayout.setBackgroundResource(R.drawable.green_fields);
                            track = getString(R.string.green_fields_track);
                            break;
                        case Utils.KEY_DANCING_SUNLIGHT:
                            linearLayout.setBackgroundResource(R.drawable.dancing_sunlight);
                            track = getString(R.string.dancing_sunlight_track);
                            break;
                        case Utils.KEY_ETERNAL_GATEWAY:
                            linearLayout.setBackgroundResource(R.drawable.eternal_gateway);
                            track = getString(R.string.eternal_gateway_track);
                            break;
                        case Utils.KEY_ANCIENT_RAINFOREST:
                            linearLayout.setBackgroundResource(R.drawable.ancient_forest);
                            track = getString(R.string.ancient_rainforest_track);
                            break;
                        case Utils.KEY_PEACEFUL_SUNRISE:
                            linearLayout.setBackgroundResource(R.drawable.peaceful_sunrise);
                            track = getString(R.string.peaceful_sunrise_track);
                            break;
                        case Utils.KEY_CRYSTAL_WATERS:
                            linearLayout.setBackgroundResource(R.drawable.crystal_waters);
                            track = getString(R.string.crystal_waters_track);
                            break;
                        case Utils.KEY_MORNING_OCEAN:
                            linearLayout.setBackgroundResource(R.drawable.morning_ocean);
                            track = getString(R.string.morning_ocean_track);
                            break;
                        default:
                            linearLayout.setBackgroundResource(R.drawable.sea_of_mountains);
                            track = getString(R.string.sea_of_mountains_track);
                            break;
                    }

                    // create and start media player
                    if (mediaPlayer != null) {
                        // Tapping shuffle or the row that is playing acts as a stop; the row
                        // that a focus loss paused plays again. currentlyPlaying is cleared only
                        // if the player was actually running.
                        if (position == Utils.KEY_SHUFFLE || (position == currentlyPlaying && mediaPlayer.isPlaying())) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                                currentlyPlaying = -1;
                            }
                        } else {
                            Uri.Builder builder = new Uri.Builder();
                            builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                    .authority("club.telrato.zenalarmclock")
                                    .appendPath("raw")
                                    .appendPath(track);
                            Uri tone = builder.build();
                            try {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }
                                // reset returns the player to its idle state, so setDataSource can
                                // be called again after a stop or an earlier load; prepare runs
                                // synchronously before start.
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(this, tone);
                                mediaPlayer.prepare();
                            } catch (IOException e) {
                                Log.e(TAG, "playSound: ", new Throwable(e));
                                e.printStackTrace();
                            }

                            // Marks this row as loaded, so a second tap while it is playing takes
                            // the stop branch above.
                            currentlyPlaying = position;
                            mediaPlayer.start();
                        }
                    } else {
                        // Reached only after cleanUp has released the player on pause, stop, back
                        // or permanent focus loss; the new player is set up as in onCreate.
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setLooping(true);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // cleanUp also reset currentlyPlaying to -1, and a new player is not
                        // playing, so here shuffle does nothing and any other row loads and
                        // starts.
                        if (position == Utils.KEY_SHUFFLE || position == currentlyPlaying) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                                currentlyPlaying = -1;
                            }
                        } else {
                            Uri.Builder builder = new Uri.Builder();
                            builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                    .authority("club.telrato.zenalarmclock")
                                    .appendPath("raw")
                                    .appendPath(track);
                            Uri tone = builder.build();
                            try {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(this, tone);
                                mediaPlayer.prepare();
                            } catch (IOException e) {
                                Log.e(TAG, "playSound: ", new Throwable(e));
                                e.printStackTrace();
                            }

                            currentlyPlaying = position;
                            mediaPlayer.start();
                        }
                    }
                } else{
                    // Shown when the focus request is not granted; the background, player and
                    // currentlyPlaying stay as they were.
                    Toast.makeText(this, "Error, unable to play track", Toast.LENGTH_SHORT).show();
                }
            }

            /*
                Audio focus is used to determine whether the audio should be played or paused;
                on a permanent loss of focus playback stops and the player is released
            */

            @Override
            public void onAudioFocusChange(int focusChange) {
                // A transient loss pauses without touching currentlyPlaying, so the later
                // AUDIOFOCUS_GAIN can resume the same track from where it paused.
                if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
                    // Pause playback
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN){
                    // Resume playback, if a track was playing when focus went
                    if (mediaPlayer != null && currentlyPlaying != -1) {
                        mediaPlayer.start();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS){
                    // Stop playback
                    if (mediaPlayer != null) {
                        // A permanent loss stops playback and then releases through cleanUp, which
                        // also clears currentlyPlaying and gives focus back; the next tap builds a
                        // new player in selectedItem.
                        mediaPlayer.stop();
                    }
                    cleanUp();
                }
            }

            /*
                cleanUp - Releases the Media Player
            */

            private void cleanUp(){
                // The null check makes repeat calls do nothing. onPause and then onStop both call
                // this, and so can focus loss and back press. No track plays after it, and the
                // focus that the taps asked for is given up.
                if(mediaPlayer != null) {
                    // release frees the player; setting the field to null afterwards sends the
                    // next selectedItem call into its rebuild branch.
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                currentlyPlaying = -1;
                // Abandoned with the same listener that requestAudioFocus received in
                // selectedItem.
                audioManager.abandonAudioFocus(afChangeListener);
            }

            /*
                When the user presses back, any playing track is stopped
                and the player is released
            */

            @Override
            public void onBackPressed() {
                // super.onBackPressed runs first and finishes the activity; the stop and cleanUp
                // after it still run in this call, and the onPause and onStop that follow find the
                // player already null.
                super.onBackPressed();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                cleanUp();
            }

            @Override
            protected void onStop() {
                super.onStop();
                // Repeats the onPause release; with the player already null this only clears
                // currentlyPlaying and abandons focus again.
                cleanUp();
            }

            @Override
            protected void onPause() {
                super.onPause();
                // Releasing in onPause stops the preview as soon as the activity leaves the
                // foreground; after returning to the screen, the next tap rebuilds the player.
                cleanUp();
            }


}
