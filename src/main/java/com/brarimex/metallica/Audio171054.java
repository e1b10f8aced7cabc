/*
 * Runs the app's main screen. onCreate registers for the playlist manager's broadcasts, asks for
 * the saved playlist, and starts and binds the audio cache service. The playlist receiver either
 * has a default playlist built and expanded from resource arrays, or fills the list with the
 * current playlist's titles, whose row positions then index getLastPlaylist().items for taps and
 * long presses. A long press runs trackInfo, which shows progress dialog 3 and takes one of three
 * paths; each ends by filling the trackInfo fields and showing dialog 2, or with a toast. The
 * trackInfo fields and trackInfoViews are state shared by those paths, the static helpers and the
 * dialog callbacks.
 */
package com.brarimex.metallica;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: it lists the playlist's items, downloads an item into the audio cache
 * when it is tapped and shows its track info on a long press.
 */
public class Audio171054 extends ListActivity {
    /**
     * Used both as the file name the playlist is loaded from and saved to, and as the name given
     * to the PlaylistExpander.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Handed to the cache service through setCurrentFile as soon as the binding connects.
     */
    static final String CACHE_FILE = "audio_cache";

    /** Where a stream's playlist or redirect last led. */
    String lastUrl;
    /**
     * The six values dialog 2 shows, in label order; they start empty and clearTrackInfo empties
     * them again before each fill.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * Set just before dialog 2 is shown and cleared again by that dialog's dismiss listener.
     */
    boolean showingTrackInfo;
    /** The views of dialog 2, in the order of the fields above. */
    private TextView[] trackInfoViews;
    /**
     * Null until the binding connects and again after a disconnect; trackInfo checks it, so before
     * binding a file item takes the item-only path.
     */
    AudioCacheService cacheService;

    /**
     * Gets the three actions registered in onCreate; anything that is not NOT_LOADED, which means
     * LOADED or EXPANDED, redraws the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio171054_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist: build it from the arrays in res, and save it
                Audio171054_PlaylistManager.setLastPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_FILE, getString(R.string.playlist_title)).build());
                // The action is built from the manager's prefix; the four resource ids name the
                // arrays to expand from, and FILENAME with SAVE_AFTER_EXPANDING asks for the
                // result to be saved under PLAYLIST_FILE.
                Intent expand = new Intent(Audio171054_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, Audio171054.this, Audio171054_PlaylistManager.class);
                expand.putExtra(Audio171054_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Audio171054_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Audio171054_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Audio171054_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(Audio171054_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                expand.putExtra(Audio171054_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // Titles are added in playlist order, so a row's position is the same index into
                // getLastPlaylist().items that onListItemClick and the long-press listener use.
                List<String> titles = new ArrayList<String>();
                for (AudioItem item : Audio171054_PlaylistManager.getLastPlaylist().items) {
                    titles.add(item.title);
                }
                setListAdapter(new ArrayAdapter<String>(Audio171054.this,
                        android.R.layout.simple_list_item_1, titles));
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to a ServiceBinder of AudioCacheService; the cast is unchecked,
            // hence the suppression.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Audio171054_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio171054_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio171054_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below is sent, so its result broadcast cannot arrive
        // before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                trackInfo(Audio171054_PlaylistManager.getLastPlaylist().items.get(position));
                // Returning true consumes the long press, so it is not also treated as a tap that
                // starts a download.
                return true;
            }
        });

        startService(Audio171054_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // Starting the service as well as binding it keeps it running after onDestroy unbinds; the
        // binding is what fills cacheService.
        startService(new Intent("com.example.metallica.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding before the activity goes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // Tapping an item downloads it into the cache
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The tapped row's position picks the item, and its URL goes to the cache service as
        // FROM_URI.
        Intent download = new Intent("com.example.metallica.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
        download.putExtra("com.example.metallica.extra.FROM_URI",
                Audio171054_PlaylistManager.getLastPlaylist().items.get(position).url);
        startService(download);
    }

    // Shows dialog 3 while the item's track info is fetched, then dialog 2 with it
    void trackInfo(AudioItem item) {
        // Dialog 3 stays up until one of the three paths below removes it: a stream fetches
        // metadata in the background, a cached file reads song info from its cached path, and
        // anything else shows only the item's own fields.
        showDialog(3);
        if ("stream".equals(item.trackType)) {
            new MetadataFetchTask(new StreamStatsCallback(this, item)).execute(item.url);
        } else if (cacheService != null && cacheService.containsItem(item.url)) {
            SongInfo.read(cacheService.getItemPath(item.url), new CachedSongInfoCallback(this, item));
        } else {
            // trackInfo runs from the long-press listener on the main thread, and runOnUiThread
            // runs the task at once there.
            runOnUiThread(new ShowItemInfo(this, item));
        }
    }

    // Shows a stream's track info, or the toast when it couldn't be had
    void showTrackInfo(AudioItem item, StreamStats stats) {
        // A null result means the stats couldn't be had: the error runnable removes dialog 3 and
        // shows the toast.
        if (stats == null) {
            runOnUiThread(new ShowTrackInfoError(this));
            return;
        }
        removeDialog(3);
        // Cleared first, so artist, album and year left over from an earlier item show blank for a
        // stream.
        clearTrackInfo(this);
        trackInfoTitle = stats.title != null ? stats.title : item.title;
        StringBuilder shoutcast = new StringBuilder();
        // Non-empty parts are joined with commas; for example name "N", genre "" and bitrate 128
        // give "N, 128 kbps", the empty genre being skipped.
        for (String part : new String[] {stats.name, stats.genre, stats.bitrate != null ? stats.bitrate + " kbps" : null}) {
            if (part != null && part.length() > 0) {
                shoutcast.append(shoutcast.length() > 0 ? ", " : "").append(part);
            }
        }
        trackInfoShoutcast = shoutcast.toString();
        trackInfoDescription = stats.description != null ? stats.description : item.description;
        // Fills the views only if dialog 2 already exists; onPrepareDialog fills them again
        // whenever it is shown.
        updateTrackInfoFields(this);
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Static and taking the activity so the static nested callbacks can use it.
     */
    static void clearTrackInfo(Audio171054 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // Shows the fields in dialog 2, once it is made
    static void updateTrackInfoFields(Audio171054 activity) {
        // The views are null before dialog 2 is first made and after resetTrackInfoFields; then
        // nothing is written and onPrepareDialog fills the new views. The labels array needs at
        // least six entries, in the order of values.
        if (activity.trackInfoViews != null) {
            String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
            String[] values = {activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                    activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription};
            for (int i = 0; i < values.length; i++) {
                activity.trackInfoViews[i].setText(labels[i] + ": " + values[i]);
            }
        }
    }

    // Drops dialog 2 and its views: it is made anew, with the fields, when next shown
    static void resetTrackInfoFields(Audio171054 activity) {
        // After removeDialog, the next showDialog(2) calls onCreateDialog again, which makes new
        // views, and then onPrepareDialog fills them.
        activity.removeDialog(2);
        activity.trackInfoViews = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        } else if (id == 2) {
            View view = getLayoutInflater().inflate(R.layout.track_info, null);
            // The order of these views must match the values array in updateTrackInfoFields, since
            // both are indexed together.
            trackInfoViews = new TextView[] {view.findViewById(R.id.track_info_title),
                    view.findViewById(R.id.track_info_artist), view.findViewById(R.id.track_info_album),
                    view.findViewById(R.id.track_info_year), view.findViewById(R.id.track_info_shoutcast),
                    view.findViewById(R.id.track_info_description)};
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // The only place showingTrackInfo goes back to false: closing dialog 2 by any means,
            // OK button included.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog, so a reused dialog 2 still shows the
        // current fields.
        if (id == 2) {
            updateTrackInfoFields(this);
        }
    }

    /**
     * Static, holding the activity explicitly; onStats passes even a null result on, and
     * showTrackInfo turns that into the toast.
     */
    static final class StreamStatsCallback implements MetadataFetchTask.Callback {
        final Audio171054 outer;
        final AudioItem item;

        StreamStatsCallback(Audio171054 audio171054, AudioItem audioItem) {
            this.outer = audio171054;
            this.item = audioItem;
        }

        @Override
        public final void onStats(StreamStats streamStats) {
            this.outer.showTrackInfo(this.item, streamStats);
        }

        @Override
        public final void onRedirect(String redirectedUrl, int duration) {
            // Only durations of -3 or -1 record the redirected URL in lastUrl; any other duration
            // leaves it as it was.
            if (duration == -3 || duration == -1) {
                this.outer.lastUrl = redirectedUrl;
            }
        }
    }

    /**
     * Receives the result of SongInfo.read on a cached file's path and fills the fields from it
     * and from the item.
     */
    static final class CachedSongInfoCallback implements SongInfoCallback {
        final Audio171054 outer;
        final AudioItem item;

        CachedSongInfoCallback(Audio171054 audio171054, AudioItem audioItem) {
            this.outer = audio171054;
            this.item = audioItem;
        }

        @Override
        public final void onInfo(SongInfo songInfo) {
            // Dialog 3 is removed before the fields are filled; dialog 2 is shown last, after
            // showingTrackInfo is set.
            this.outer.removeDialog(3);
            Audio171054.clearTrackInfo(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            // A null SongInfo still shows the dialog, using empty strings rather than nulls for
            // artist, album and year.
            if (songInfo != null) {
                this.outer.trackInfoArtist = songInfo.artist;
                this.outer.trackInfoAlbum = songInfo.album;
                this.outer.trackInfoYear = songInfo.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            // This path never has a Shoutcast value, so it is always blank.
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audio171054.updateTrackInfoFields(this.outer);
            this.outer.showingTrackInfo = true;
            // The views filled just above are dropped here; the values reach the new dialog 2
            // through onPrepareDialog when showDialog below makes it again.
            Audio171054.resetTrackInfoFields(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * The path for an item that is neither a stream nor cached, run through runOnUiThread.
     */
    static final class ShowItemInfo implements Runnable {
        final Audio171054 outer;
        final AudioItem item;

        ShowItemInfo(Audio171054 audio171054, AudioItem audioItem) {
            this.outer = audio171054;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // This path has only the item itself: title and description are filled and the other
            // fields are blanked.
            this.outer.removeDialog(3);
            Audio171054.clearTrackInfo(this.outer);
            // Here the reset runs before the fields are filled, not after the update.
            Audio171054.resetTrackInfoFields(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audio171054.updateTrackInfoFields(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Posted by showTrackInfo when no stats came back.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audio171054 outer;

        ShowTrackInfoError(Audio171054 audio171054) {
            this.outer = audio171054;
        }

        @Override
        public final void run() {
            // Remove dialog 3 so it isn't left open behind the toast.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
