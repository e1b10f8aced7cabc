/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a stored playlist, EXPAND
 * builds a larger playlist from the last one plus string-array resources, and SAVE writes the last
 * playlist to a private file. CANCEL is handled on arrival in onStartCommand, so it can flag
 * loader and expander work that the worker thread is running. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll it through the static
 * getStatus helpers. The static lastPlaylist passes the result of LOAD to a later EXPAND or SAVE.
 * Outcomes are reported as local broadcasts whose extras carry the filename, playlist id or status
 * name.
 */
package com.brarimex.metallica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio171054_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.brarimex.metallica.Audio171054.PlaylistManager.";

    /**
     * Preference file name; setStatus writes the status key here and getStatus reads it back, so
     * both must use this name.
     */
    static final String PREFERENCES = "com.brarimex.metallica.Audio171054.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "com.brarimex.metallica.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.brarimex.metallica.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.brarimex.metallica.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brarimex.metallica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brarimex.metallica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brarimex.metallica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brarimex.metallica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.brarimex.metallica.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.brarimex.metallica.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_PLAYLIST_LOADED = "com.brarimex.metallica.Audio171054.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.brarimex.metallica.Audio171054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.brarimex.metallica.Audio171054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.brarimex.metallica.Audio171054.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.brarimex.metallica.Audio171054.PlaylistManager.broadcast.ERROR";

    /**
     * 24 hours (24 × 60 × 60 × 1000). It is used only when a LOAD intent carries no max-age extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLSECS = 86400000;

    /**
     * Static, so it is shared by every instance of the service for the life of the process. LOAD
     * and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. Nothing resets cancelled once it is
     * set, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate. Every broadcast path needs it, so nothing may broadcast before onCreate has
     * run.
     */
    private LocalBroadcastManager broadcaster;

    public Audio171054_PlaylistManager()
    {
        super("Audio171054_PlaylistManager");
    }

    /**
     * The action string equals ACTION_PREFIX plus "action.LOAD", which is what onHandleIntent
     * matches. The max age of 0 makes loadPlaylist accept a stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.brarimex.metallica.Audio171054.PlaylistManager.action.LOAD",
                null, context, Audio171054_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null and sets no new status when the loader is cancelled or ends FAILED without
     * throwing, so the status stays LOADING. Otherwise it sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        try
        {
            // The clock is read before loading so that the time spent reading the file does not
            // count toward the playlist's age.
            long startTimestamp = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)
            {
                // Example: maxAgeMillisecs 86400000 and a playlist stamped two hours before the
                // start give an age of 7200000, so it is FRESH. A timestamp later than the start
                // gives a negative age, which counts as STALE unless the maximum is non-positive.
                long age = startTimestamp - loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so callers can check it without a
     * reference to the running service. It returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
                context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(
                    sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before it opens any
     * file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy leaves this write alone and
        // does not mark it cancelled.
        setStatus(PlaylistStatus.SAVING);

        // The loader is built around the given playlist here and is used to serialize it, not to
        // read a file.
        loader = new Playlist.PlaylistLoader(playlist);

        try
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;

            DataOutputStream dos = null;
            try
            {
                dos = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                loader.write(dos);

                loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;

            }
            catch (IOException e)
            {
                // The exception is rethrown so that the outer catch and the ERROR_SAVING tail
                // handle it. An exception from flush or close in the finally block takes the same
                // route.
                loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;

                throw e;
            }
            finally
            {
                if (dos != null)
                {
                    try
                    {
                        // Flushing happens in a nested try so that close still runs if the flush
                        // throws.
                        dos.flush();
                    }
                    finally
                    {
                        dos.close();
                    }
                }
            }

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(intent);
            // The early return keeps the success path from reaching the ERROR_SAVING tail below.
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The commit is synchronous, so the new value is on disk before any following broadcast. That
     * lets a receiver that calls getStatus see the status the broadcast reports.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPref =
                getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor preferenceEditor = sharedPref.edit();
            if (preferenceEditor != null)
            {
                preferenceEditor.putString(KEY_STATUS, status.name());
                preferenceEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first. Filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running loader only when the status is not SAVING, so a file write in
     * progress is not marked cancelled. A pending or running expander is cancelled whatever the
     * status is.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                        loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.BuildState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.BuildState.RUNNING))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            String filename;
            // Only the suffix is compared, so LOAD, EXPAND and SAVE intents must use ACTION_PREFIX
            // for their action strings.
            if (ACTION_PREFIX.concat("action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLSECS);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // This local combines the service-wide cancel flag with the flags of the
                    // loader and the expander. It shadows the field of the same name.
                    boolean cancelled = (this.cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()));
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getLastPlaylist gets this playlist.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcast);
                    }
                    else
                    {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains why no playlist was returned: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_PREFIX.concat("action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String basePlaylistId = null;
                // The static is copied into a local, so the whole expand works with one base
                // playlist even if lastPlaylist is reassigned meanwhile.
                Playlist basePlaylist = lastPlaylist;

                if (basePlaylist != null)
                {
                    basePlaylistId = basePlaylist.id;

                    Playlist expandedPlaylist = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The field is assigned before the expansion starts, so a CANCEL that
                            // arrives during the expansion can reach this expander.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            // The four resource ids come from the intent extras. A missing extra
                            // falls back to id 0.
                            String[] fileIds = res.getStringArray(
                                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                            String[] fileTitles = res.getStringArray(
                                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                            String[] fileDescriptions = res.getStringArray(
                                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                            String[] trackTypes = res.getStringArray(
                                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

                            // Metadata is copied from the base playlist, so the expanded playlist
                            // keeps its description, author, category and version.
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.category = basePlaylist.category;
                            expander.version = basePlaylist.version;

                            expandedPlaylist = expander.expand(fileIds, fileTitles, fileDescriptions, trackTypes).build();
                        }
                    }
                    // A cancel during the expansion outranks a non-null result. One before it was
                    // reported above.
                    if (!cancelled && expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);

                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the base one, so a later SAVE or EXPAND
                        // works on the expanded result.
                        lastPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(broadcast);

                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this test. If saving was requested, savePlaylist
                        // then rejects the null name with ERROR_SAVING.
                        if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_PREFIX.concat("action.SAVE").equals(action))
            {
                // Saves whatever lastPlaylist holds at this moment. With no playlist yet,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. That lets CANCEL reach
     * work that onHandleIntent is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_PREFIX.concat("action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued. It matches no branch in onHandleIntent,
        // so nothing happens when the worker reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
