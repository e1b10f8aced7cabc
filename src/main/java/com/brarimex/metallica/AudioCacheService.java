/*
 * Runs as an Android service that owns the audio cache map of the current cache file and drives
 * four worker services by intents: a loader, a saver, an updater and a file downloader. Requests
 * arrive through onStartCommand or through direct calls on the bound service (download,
 * deleteCachedFile, the item getters). The workers answer with local broadcasts, which four inner
 * receivers turn into cache status changes and this service's own AudioCache broadcasts. Shared
 * state includes currentFile, the loadingFile, savingFile and pendingFile names that keep loads
 * and saves from clashing, the pendingDownloads set with the activeDownloads counter, and the
 * change and save timestamps that decide whether a save is needed. The service goes foreground
 * when a download starts, and leaves it, after saving if anything changed, once the counter drops
 * to zero.
 */
package com.brarimex.metallica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brarimex.metallica.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*

    AudioCacheService

    Foreground service that keeps the audio cache of the current file
    and tracks the downloads it started.

*/
public class AudioCacheService extends Service implements CacheStateLoader {

    /**
     * Name of the cache file in use, empty when there is none. SAVE_CACHE and LOAD_CACHE fall back
     * to it when no name is given, and download() sends it as AUDIO_CACHE_FILENAME so the
     * receivers can tell whether a later event belongs to the cache now in use.
     */
    String currentFile = "";
    /**
     * Set in onCreate. Every broadcast this service sends or listens to goes through this
     * process-local manager, so none of them leave the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * When non-null, it is told of each item status change after the STATUS_CHANGE broadcast has
     * gone out (see itemListener).
     */
    private CacheStateLoader.Listener downloadListener;
    // Caches recently used, by their file name
    private static Map<String,AudioCacheMap> caches;
    // List of pending download URLs, we need to keep track of remaining jobs
    private Set<String> pendingDownloads;
    // Number of currently active downloads
    private int activeDownloads;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and the
     * field goes back to null when onDestroy unregisters it. This keeps a receiver from being
     * registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Holds the name handed to the loader. It goes back to empty on LOADED for the current file,
     * on CANCELLED, or on a non-merge error. load() drops a request for this same name, so
     * repeated load requests start only one loader.
     */
    private String loadingFile; // Currently being loaded
    /**
     * While this holds a name, load() parks requests in pendingFile instead of starting the
     * loader, and startSaver() refuses to start a second save of the same name. It is cleared by
     * the SAVED, CANCELLED or ERROR broadcast that matches it.
     */
    private String savingFile; // Currently being saved
    /**
     * Holds at most one name: a later load request made during a save replaces an earlier one. The
     * saver receiver loads it once the save ends, whatever the outcome.
     */
    private String pendingFile = ""; // Will be loaded ASAP
    /**
     * These are wall-clock millis. lastChangeTime is set by status changes and cache switches, and
     * lastSaveTime by confirmed saves, as the time the save started (savingTime).
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Captured when the saver starts, and copied to lastSaveTime only on SAVED. Example: a change
     * at 1000, a save starting at 1005, then another change at 1010. After SAVED, lastSaveTime is
     * 1005, which is below 1010, so the later change still counts as unsaved.
     */
    private long savingTime;

    // Reports the results of file deletions done by the cache
    private final AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener() {
        // Called by the cache map after it tries to delete a file. On success it sends the DELETED
        // broadcast, and on failure an ERROR broadcast with a localized message naming the path.
        @Override
        public void onFileDeleteResult(String sourceUrl, String destinationPath, boolean result) {
            if (result) {
                // OK
                AudioCacheService.this.broadcastDeleted(sourceUrl,destinationPath);
            } else {
                // Fail
                AudioCacheService.this.broadcastErrorMessage(sourceUrl,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, destinationPath));
            }
        }
    };
    /**
     * Initial cache, replaced in onCreate if it is null or the EMPTY sentinel, and set to null in
     * onDestroy. That is why most methods below check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    // Maps cache file names to their caches, a null cache removes the entry
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored. The map is static, so it is shared by every instance of
        // this service and is created on first use. It is a ConcurrentHashMap because worker
        // services may look caches up by name.
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }
    // Tells if a not found flag was stored for a given filename
    static boolean isNotFound(Context context, String filename) {
        // A null filename is not checked here, so callers must pass a non-null name. An empty name
        // returns false without reading preferences.
        boolean notFound = false;
        if (filename.length() > 0) {
            // Uses the same preferences file and "notfound_" key prefix that markNotFound writes.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }
    /**
     * Called from onDestroy and whenever the active download count reaches zero. It saves the
     * current file's cache only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFile,this.cacheMap);
        }
    }
    // Saves a cache in the background unless it is already being saved
    private void startSaver(String filename, AudioCacheMap cache) {
        // Skips a null or empty name, a null cache, or a name that is already being saved. A save
        // of a different name can still start, and it replaces savingFile.
        if (filename != null && filename.length() > 0 && cache != null && (!filename.equals(savingFile))) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

            // The saver looks the cache up by its filename
            AudioCacheService.registerCache(filename,cache);
            serviceIntent.putExtra("com.example.metallica.extra.FILENAME",filename);

            // Both values are recorded before the saver starts, so the SAVED broadcast can be
            // matched to this name and can stamp lastSaveTime with the start time.
            savingFile = filename;
            savingTime = System.currentTimeMillis();

            // Uses the compat helper because, on API 26 and later, starting a service from the
            // background needs startForegroundService.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }
    // Returns the cache registered for a filename, if any
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, or when no cache has been registered yet.
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        } else {
            return null;
        }
    }
    // Mark a file as not found, stored as a flag in SharedPreferences
    // (see AudioCacheLoaderReceiver)
    private static void markNotFound(Context context, String filename) {
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously. isNotFound sees the flag immediately.
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * The comparison is strict. A change stamped in the same millisecond as the save start counts
     * as saved; for example, with both at 2000 this returns false.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }
    // Tracks a download started or reported for this service
    private void addPendingDownload(String url) {
        // Created on demand. The receivers set it back to null when it becomes empty, so a null
        // set means no download is tracked. Adding a URL twice leaves one entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(url);
    }

    /* SERVICE CODE */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this instance, which lets callers use the
        // public delegate methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }
    /**
     * Built once and reused, so every progress update and every startForeground call edits and
     * rebuilds the same ongoing notification. The channel id "audio_cache" must match the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Set in onCreate. It is used to create the channel and to post progress updates under the
     * foreground notification's id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any receiver is registered, because all four registrations below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one is low importance, has no
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing cache or the EMPTY sentinel with a real one, so the receivers and
        // delegate methods can write to it.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
        }
        // Status changes of the cache are broadcast by this service
        cacheMap.statusListener = this.itemListener;

        // Listen to the broadcasts of the worker services
        if (downloaderReceiver == null) {
            // These action strings must match the ones the downloader broadcasts. The filter lists
            // CATEGORY_DEFAULT, so intents that carry that category still match.
            IntentFilter filter = new IntentFilter("com.example.metallica.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.metallica.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.metallica.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.metallica.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.metallica.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }


        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.metallica.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.metallica.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.metallica.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // No save can be tracked when the receiver is new, so the save guard starts out empty.
            savingFile = "";
        }


        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.metallica.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.metallica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.metallica.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.metallica.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // In the same way, no load is tracked yet, which lets the first load() go through.
            loadingFile = "";
        }

        // Updater broadcasts report downloads written into a cache file other than the current one
        // (see the DOWNLOADED branch of FileDownloaderReceiver).
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.metallica.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.metallica.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.metallica.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent that has an action. Because START_NOT_STICKY is returned
        // below, the system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.example.metallica.AudioCache.action.START")) {
            // Nothing to do, starting the service is enough
        }
        else if (action.equals("com.example.metallica.AudioCache.action.SAVE_CACHE")) {
            // Saves the cache named in the filename extra, or the current one
            String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
            // If both the extra and currentFile are empty, an empty name reaches save(), and
            // startSaver ignores it.
            if ((filename == null || filename.length() == 0) &&
                    (this.currentFile != null && this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED set and nothing newer than the last confirmed save, no save is
            // started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.metallica.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                this.save(filename);
            }
        }
        else if (action.equals("com.example.metallica.AudioCache.action.LOAD_CACHE")) {
            // Loads the cache named in the filename extra, or the current one
            String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (this.currentFile != null && this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            // load() ignores an empty name and a name already being loaded, and waits for a
            // running save.
            this.load(filename);
        }
        else if (action.equals("com.example.metallica.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.example.metallica.AudioCache.action.DOWNLOAD")) {
            // Reads the URL, the overwrite flag and the optional autoplay intent. download() works
            // out whether a download is needed at all.
            String from = intent.getStringExtra("com.example.metallica.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.metallica.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.example.metallica.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.metallica.extra.AUTOPLAY_INTENT");

            this.download(from,overwrite,autoplay,autoplayIntent);
        }
        else if (action.equals("com.example.metallica.AudioCache.action.DELETE")) {
            // DELETE ITEM
            String from = intent.getStringExtra("com.example.metallica.extra.FROM_URI");
            // Deletion runs asynchronously, and its outcome arrives as a DELETED or ERROR
            // broadcast.
            this.deleteCachedFile(from);
        }
        // The service is not recreated after being killed, so the state held in its fields does
        // not outlive the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the default behaviour; closing the task does not stop downloads here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true; // (Re)bind support
    }

    /* WORKER CODE */
    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers
        if (downloaderReceiver != null) {
            // The receivers are unregistered first, so worker broadcasts that arrive after this
            // point no longer reach this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile first means the final saveIfChanged below is not skipped as a
            // duplicate of a save still running under the same name.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Notice that save only updates when needed
        saveIfChanged();
        // Unset everything
        if (cacheMap != null) {
            // The cache object may still sit in the static registry, so its listeners are detached
            // to stop it from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on the delegate methods treat the service as having no cache and return
        // defaults.
        cacheMap = null;

        super.onDestroy();
    }
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles loader results. A merge-and-delete load folds another cache file into the
            // current one, while a plain load switches to the cache that was just loaded.
            String action = intent.getAction();
            if ("com.example.metallica.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE set, the loaded file is not meant to become current:
                    // its entries are merged into the cache in use, and then the file is removed.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.metallica.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete) {
                        // MERGE INTO current cache
                        if (!filename.equals(AudioCacheService.this.currentFile)) {
                            // The loaded cache is looked up by name in the static registry. If
                            // nothing is registered under that name, the broadcast is ignored.
                            AudioCacheMap otherCache = AudioCacheService.getCache(filename);
                            if (otherCache != null) {
                                otherCache.deleteListener = AudioCacheService.this.cacheMapListener;
                                otherCache.statusListener = AudioCacheService.this.itemListener;
                                // merge is called on the loaded cache with the cache in use as its
                                // argument, and the loaded object then becomes cacheMap. The merge
                                // is skipped when they are the same object or there is no cache in
                                // use.
                                if (otherCache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    otherCache.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = otherCache;
                                // Register the merged cache under the current filename
                                AudioCacheService.registerCache(AudioCacheService.this.currentFile,AudioCacheService.this.cacheMap);

                                // Delete the merged cache file in the background
                                File savedFile = AudioCacheService.this.getFileStreamPath(filename);
                                String savedPath = savedFile.getAbsolutePath();
                                if (savedFile.exists()) {
                                    // The delete runs in the background, and its result is not
                                    // used.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Nothing to do after deleting
                                        }
                                    }).execute(savedPath);
                                }

                                // Flags the merged file so that isNotFound reports it as gone,
                                // which keeps it from being merged again.
                                AudioCacheService.markNotFound(AudioCacheService.this,filename);
                                // Forget the merged cache
                                if (filename.length() > 0 && AudioCacheService.caches != null) {
                                    // The name is already known to be non-empty here. The entry is
                                    // removed so the old name no longer resolves to the merged
                                    // cache.
                                    AudioCacheService.caches.remove(filename);
                                }

                                // Stamping a change makes the next saveIfChanged write the merged
                                // cache under currentFile.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // Switch to the loaded cache, merging the one in use into it
                        AudioCacheService.this.setCurrentFile(filename, true);
                        // A load that was parked for this same name is no longer needed.
                        if (filename.equals(AudioCacheService.this.pendingFile)) {
                            AudioCacheService.this.pendingFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, after the LOADED broadcast, so a new load of this name can
                        // start again.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.example.metallica.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
                // A cancel for a name other than the one being loaded is stale and is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.example.metallica.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
                // With MERGE_AND_DELETE set, a missing file is not reported as an error. The flag
                // only stops further merge attempts of it.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.metallica.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete) {
                    // Mark as not found so it is not merged again
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    // Only a missing file for the tracked load is reported. broadcastError sends
                    // an empty FILE extra.
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.example.metallica.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
                // Errors while merging are not reported
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.metallica.extra.MERGE_AND_DELETE",false);
                // An error for another name, or during a merge, leaves loadingFile untouched.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles saver results. Each outcome that matches savingFile releases the save guard,
            // then starts any load that was parked during the save.
            if ("com.example.metallica.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
                // A SAVED broadcast for a name other than savingFile is stale, and it does not
                // change lastSaveTime.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A change made while the save ran stays marked as unsaved
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.metallica.extra.FILENAME",filename);
                    // Re-sent under this service's own action, so listeners only need to follow
                    // AudioCache broadcasts.
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFile = "";

                    // Trigger Load of pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.example.metallica.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                // changed and a later saveIfChanged retries it.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";

                    // Trigger Load of pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.example.metallica.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged. It is reported with an empty
                // FILE extra.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";

                    // Trigger Load of pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles downloader events. An event counts for this service if its download was
            // tagged with the current cache file, or if the current cache has an entry for the
            // URL.
            String action = intent.getAction();
            String currentFilename = intent.getStringExtra("com.example.metallica.extra.AUDIO_CACHE_FILENAME");

            // Compares against currentFile at the time the broadcast is received. After a cache
            // switch, downloads started earlier stop counting as current.
            boolean isCurrent = (currentFilename != null && currentFilename.equals(currentFile));

            if ("com.example.metallica.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.example.metallica.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // For a URL known to the cache, the item is marked DOWNLOADING, the URL is
                    // tracked, and the event is re-sent as an AudioCache broadcast.
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        String path = intent.getStringExtra("com.example.metallica.extra.TO_PATH");

                        cacheMap.setStatus(from, CacheState.DOWNLOADING);
                        // Tracking here covers downloads that download() did not just add itself.
                        // The set keeps a single entry per URL.
                        addPendingDownload(from);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.metallica.extra.FROM_URI", from);
                        broadcastIntent.putExtra("com.example.metallica.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // Success path. It updates the cache if the event counts, and separately hands
            // downloads tagged with another cache file to the updater.
            if ("com.example.metallica.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.example.metallica.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        String path = intent.getStringExtra("com.example.metallica.extra.TO_PATH");

                        // The file is marked available before the status changes, so listeners
                        // reacting to DOWNLOADED find the file in place.
                        cacheMap.setFileAvailable(from, true);
                        cacheMap.setStatus(from, CacheState.DOWNLOADED);

                        // AUTOPLAY
                        boolean autoplay = intent.getBooleanExtra("com.example.metallica.extra.AUTOPLAY", false);
                        // The autoplay intent travels in the downloader's broadcast. A cancelled
                        // PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.metallica.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // NOOP!!
                                }
                            }
                        }
                        // After a pending went downloaded, we decrease counter
                        boolean wasActive = isCurrent || AudioCacheService.this.isPending(from);
                        // Remove from pending list of jobs
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            // An empty set is dropped to null, which isPending treats as "nothing
                            // pending".
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, path);

                        // Example: two downloads raise activeDownloads to 2. The first finishing
                        // brings it to 1, and the second to 0, which saves the cache if it changed
                        // and removes the foreground notification.
                        if (wasActive) {
                            AudioCacheService.this.activeDownloads--;
                            // Clamped at zero so extra terminal events cannot drive the counter
                            // negative.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // No downloads left: save and leave the foreground
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads of another cache file are written to it by AudioCacheUpdater
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.example.metallica.extra.TO_PATH");
                        if (currentFilename != null && currentFilename.length() > 0) {
                            if (path != null && path.length() > 0) {

                                Intent newUpdateIntent = new Intent("com.example.metallica.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                                // All downloader extras are copied, including autoplay, then the
                                // cache name, key and path are set under the updater's own extra
                                // names.
                                newUpdateIntent.putExtras(intent.getExtras());
                                newUpdateIntent.putExtra("com.example.metallica.extra.AUDIO_CACHE_FILENAME", currentFilename);
                                newUpdateIntent.putExtra("com.example.metallica.extra.KEY", from);
                                newUpdateIntent.putExtra("com.example.metallica.extra.PATH", path);

                                // Only starts when both the tagged cache name and the destination
                                // path are non-empty.
                                ContextCompat.startForegroundService(AudioCacheService.this, newUpdateIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.example.metallica.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.example.metallica.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        // Both values default to 0 when the downloader leaves them out.
                        long progressBytes = intent.getLongExtra("com.example.metallica.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.metallica.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.metallica.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Keeps only the last path segment, for example "/data/cache/song.mp3"
                            // becomes "song.mp3". A backslash is looked for only when there is no
                            // slash, and a path without separators is used as it is.
                            int offset = path.lastIndexOf('/');
                            if (offset < 0) offset = path.lastIndexOf('\\');
                            if (offset >= 0) path = path.substring(offset + 1);
                            filename = path;
                        }

                        // UPDATE NOTIFICATION
                        Notification notification =
                                AudioCacheService.this.getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int) totalBytes,(int) progressBytes,false)
                                        .build();

                        // Reuses the foreground notification's id, so each progress event updates
                        // the notification posted by startForeground.
                        AudioCacheService.this.notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            else if ("com.example.metallica.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.example.metallica.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        // A cancelled download follows the same counter and foreground rules as a
                        // finished one, but it is not broadcast as downloaded.
                        cacheMap.setStatus(from, CacheState.CANCELLED);

                        // After a pending went cancelled, we decrease counter
                        boolean wasActive = isCurrent || AudioCacheService.this.isPending(from);
                        // Remove from pending list of jobs
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        if (wasActive) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // No downloads left: save and leave the foreground
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.metallica.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.example.metallica.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        // The item is marked ERROR before the broadcast, so listeners see the new
                        // status when the error arrives.
                        cacheMap.setStatus(from, CacheState.ERROR);

                        // Inform error, error broadcast
                        String error = intent.getStringExtra("com.example.metallica.extra.ERROR_MESSAGE");
                        // A downloader message is sent under the ERROR_MESSAGE extra. Without
                        // one, broadcastError sends an empty FILE.
                        if (error != null && error.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.metallica.extra.ERROR_MESSAGE", error);
                            broadcastIntent.putExtra("com.example.metallica.extra.FILE", from);
                            AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // After a pending went error, we decrease counter
                        boolean wasActive = isCurrent || AudioCacheService.this.isPending(from);
                        // Remove from pending list of jobs
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        if (wasActive) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;

                                // No downloads left: save and leave the foreground
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The updater reports downloads it wrote into a non-current cache file. The same KEY
            // and PATH extras that were handed to it identify the item.
            if ("com.example.metallica.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.example.metallica.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.example.metallica.extra.PATH");

                    // AUTOPLAY
                    boolean autoplay = intent.getBooleanExtra("com.example.metallica.extra.AUTOPLAY", false);
                    // The autoplay extras are read from the updater's broadcast, which is why the
                    // downloader's extras were copied into the update request.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.metallica.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // NOOP!!
                            }
                        }
                    }

                    // Only URLs this service tracks lower the counter. For an untracked URL the
                    // DOWNLOADED broadcast is still sent, but the counter is left alone.
                    if (AudioCacheService.this.isPending(from)) {
                        // After a pending went downloaded, we decrease counter
                        // Remove from pending list of jobs
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, path);
                        // Here isPending alone decides, since an updater result never belongs to
                        // the current cache.
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // No downloads left: save and leave the foreground
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, path);
                    }
                }
            } else if ("com.example.metallica.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.example.metallica.extra.KEY");
                if (from != null && from.length() > 0) {
                    // A cancelled update releases a tracked URL without any broadcast.
                    if (AudioCacheService.this.isPending(from)) {
                        // After a pending went cancelled, we decrease counter
                        // Remove from pending list of jobs
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // No downloads left: save and leave the foreground
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.metallica.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.example.metallica.extra.KEY");
                if (from != null && from.length() > 0) {
                    // An updater error releases a tracked URL the same way, also without an error
                    // broadcast.
                    if (AudioCacheService.this.isPending(from)) {
                        // After a pending went error, we decrease counter
                        // Remove from pending list of jobs
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // No downloads left: save and leave the foreground
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /* WORKER PROXIES */
    final void save(String filename) {
        // Saves the cache in use under the given name. The guards in startSaver apply.
        this.startSaver(filename,this.cacheMap);
    }
    // Starts downloading a file into the cache, unless it is already there
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the URL is already pending, when its file is already cached (sending
        // ALREADY_IN_CACHE), or when a download was started. It returns false with no cache, an
        // empty URL, or when NetworkPolicy refuses.
        boolean success = false;
        // A repeated request for a tracked URL does not start a second download.
        if (isPending(url)) {
            success = true;
        } else {
            if (this.cacheMap != null) {
                if (url != null && url.length() > 0) {
                    // Without overwrite, an entry whose file still exists on disk is reused. If
                    // the file is missing, the code goes on to download it again.
                    if (!overwrite && cacheMap.contains(url)) {
                        // This file doesn't need downloading UNLESS it's missing
                        String path = cacheMap.getPath(url);
                        File file = new File(path);
                        if (file.exists()) {
                            // File is already available, we can refresh status to "ready" and stop here
                            cacheMap.setStatus(url, CacheState.READY);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.ALREADY_IN_CACHE");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.metallica.extra.FROM_URI", url);
                            broadcastIntent.putExtra("com.example.metallica.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return true;
                        } // else I'll keep on downloading
                    }
                    // When the policy refuses, nothing is queued, and the item's status is left as
                    // it was.
                    if (NetworkPolicy.isAllowed()) {
                        success = true;
                        cacheMap.setStatus(url, CacheState.QUEUED);

                        // if file does not exist, download it:
                        new File(cacheMap.getDirectory()).mkdirs();
                        // A fresh path is created and recorded in the cache, replacing any earlier
                        // path, so TO_PATH below reads back the new one.
                        String path = cacheMap.createPath(url);
                        cacheMap.replace(url, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.example.metallica.extra.FROM_URI", url);
                        intent.putExtra("com.example.metallica.extra.TO_PATH", cacheMap.getPath(url));
                        intent.putExtra("com.example.metallica.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.metallica.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current cache file. The receivers compare
                        // this tag to decide whether events still belong to the cache in use.
                        intent.putExtra("com.example.metallica.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                        // Gives the downloader the time the request was made.
                        intent.putExtra("com.example.metallica.extra.TIMESTAMP", System.currentTimeMillis());
                        // Sent once the download is done, when autoplay is set
                        if (autoplayIntent != null) {
                            intent.putExtra("com.example.metallica.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // Never overwrite an existing file
                        intent.putExtra("com.example.metallica.extra.OVERWRITE", false);
                        // Reject HTML responses
                        ArrayList<String> unacceptable = new ArrayList<String>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.example.metallica.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        // Empty content text until the first PROGRESS event fills in the file
                        // name.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();

                        // The counter is raised and foreground started for each download started.
                        // Each terminal event for a tracked URL lowers the counter again.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);

                        // A plain startService is enough here, since this service has just entered
                        // the foreground.
                        this.startService(intent);

                        // Added after the downloader is started. The DOWNLOADING broadcast may add
                        // the same URL again, and the set ignores the duplicate.
                        this.addPendingDownload(url);
                    }
                }
            }
        }

        return success;
    }
    // Loads a cache file in the background unless it is already being loaded
    final void load(String filename) {
        // Ignores a null or empty name and a name whose load is already running.
        if (filename != null && filename.length() > 0 && (!filename.equals(loadingFile))) {
            // A load asked for during a save waits for it (see AudioCacheSaverReceiver)
            if (savingFile != null && savingFile.length() > 0) {
                // Only one name waits: a later request made during the save replaces an earlier
                // one.
                this.pendingFile = filename;
                return;
            }
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

            serviceIntent.putExtra("com.example.metallica.extra.FILENAME",filename);

            // Recorded before starting the loader, so its broadcasts can be matched to this name.
            loadingFile = filename;

            this.startService(serviceIntent);

            // A load started directly for the parked name means the parked request is done.
            if (filename.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }
    // Sets the current cache file, using its registered cache or loading a new one
    final void setCurrentFile(String filename, boolean saveIfPending) {

        // A cache already registered under the name is reused. Otherwise an empty cache is
        // registered and loaded, and when LOADED arrives for this name the loader receiver calls
        // this again with saveIfPending true and takes whatever cache is registered then.
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(this.cacheMapListener);
            newCache.statusListener = this.itemListener;
            // The empty cache becomes current at once, so items can be queried and downloads
            // queued while the file loads.
            this.cacheMap = newCache;
            // Register and load the new cache
            AudioCacheService.registerCache(filename, newCache);
            this.load(filename); // Trigger automatic load
        } else {
            newCache.deleteListener = this.cacheMapListener;
            newCache.statusListener = this.itemListener;
            // Merging happens only when asked for and only between different objects, so switching
            // to the cache already in use does nothing.
            if (saveIfPending && this.cacheMap != null && newCache != this.cacheMap) {
                newCache.merge(this.cacheMap);
            }
            this.cacheMap = newCache;

        }
        // The name is set after load() is called. load() does not read currentFile, and the
        // loader's reply arrives later as a broadcast.
        this.currentFile = filename;
    }
    /**
     * False when nothing is tracked or the URL is null.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /* CALLBACKS TO CacheStateLoader AND BROADCASTS */
    // Broadcasts status changes of the cache items
    private CacheStateLoader.Listener itemListener = new CacheStateLoader.Listener() {
        // Attached to every cache this service adopts. Each status change stamps lastChangeTime,
        // which is what makes saveIfChanged write the cache later.
        @Override
        public void onStatusChanged(String file, CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // INTENT: Broadcasts that the status has changed for XXX
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name, so receivers convert it back with
            // CacheState.valueOf.
            broadcastIntent.putExtra("com.example.metallica.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.example.metallica.extra.FILE", file);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);

            if (AudioCacheService.this.downloadListener != null) {
                AudioCacheService.this.downloadListener.onStatusChanged(file,status);
            }
        }
    };

    /* BROADCASTS */

    final void broadcastLoaded(String filename) {
        // Tells listeners that the named cache file is now in use, or that it has been merged into
        // the one in use.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.metallica.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastCancelled(String filename) {
        // Sent when a load or save that this service was tracking is cancelled.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.metallica.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Generic failure with an empty FILE extra and no message. broadcastErrorMessage is the
     * variant that names an item and carries a message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.metallica.extra.FILE","");
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastDownloaded(String key, String path) {
        // Announces a finished download, by source URI and local path.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.metallica.extra.FROM_URI",key);
        broadcastIntent.putExtra("com.example.metallica.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastDeleted(String key, String path) {
        // Announces that an item's local file was removed, by source URI and local path.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.metallica.extra.FROM_URI",key);
        broadcastIntent.putExtra("com.example.metallica.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastErrorMessage(String file, String error) {
        // Uses the same ERROR action as broadcastError, but carries the item and a readable
        // message.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.metallica.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.metallica.extra.ERROR_MESSAGE",error);
        broadcastIntent.putExtra("com.example.metallica.extra.FILE",file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /* CACHE DELEGATE INTERFACE METHODS */

    public void setItemStatus(String key, CacheState status) {
        // This and the other delegate methods act on the cache in use and do nothing when there is
        // none, as after onDestroy.
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key,status);
        }
    }
    /**
     * The progress value is passed to the cache unchanged.
     */
    public void setItemProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key,progress);
        }
    }
    public void setFileAvailable(String key, boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setFileAvailable(key,available);
        }
    }
    /**
     * A plain enqueue: it never overwrites, never autoplays, and the result follows download().
     */
    public boolean enqueueDownload(String key) {
        return this.download(key,false,false,null);
    }
    // Deletes the downloaded file of a cached entry in the background
    public boolean deleteCachedFile(final String key) {
        // Returns true when the key is in the cache and the policy allows it, even if the path is
        // empty or the delete is still running. The real outcome arrives as a DELETED or ERROR
        // broadcast.
        boolean status = false;
        if (this.cacheMap != null && key != null && key.length() > 0) {
            // Deletion passes through the same NetworkPolicy gate as downloads. When it refuses,
            // nothing is deleted and false is returned.
            if (NetworkPolicy.isAllowed()) {
                if (cacheMap.contains(key)) {
                    final String path = this.cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The delete runs in the background, and the callback later updates
                            // the item and broadcasts the result.
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean result) {
                                    // On success the entry stays in the cache, marked unavailable
                                    // and READY, so it can be downloaded again.
                                    if (result) {
                                        // OK. The cache is gone if the service was destroyed
                                        // meanwhile.
                                        if (cacheMap != null) {
                                            cacheMap.setFileAvailable(key, false);
                                            cacheMap.setStatus(key, CacheState.READY);
                                        }
                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    } else {
                                        // Fail
                                        AudioCacheService.this.broadcastErrorMessage(key,
                                                AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone
                            cacheMap.setFileAvailable(key, false);
                            cacheMap.setStatus(key, CacheState.READY);
                        }
                    }
                    status = true;
                }
            }
        }
        return status;
    }
    /**
     * Falls back to CacheItem.empty() when there is no cache, so callers always get an item.
     */
    public CacheItem getItem(String file) {
        CacheItem item;
        if (this.cacheMap != null) {
            item = this.cacheMap.getItem(file);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }
    /**
     * False when there is no cache; otherwise the answer is the cache's hasEntry for the key.
     */
    public boolean hasEntry(String file) {
        boolean has = false;
        if (this.cacheMap != null) {
            has = this.cacheMap.hasEntry(file);
        }
        return has;
    }
    /**
     * Uses the cache's contains, the same check download() and deleteCachedFile() use. It is false
     * when there is no cache.
     */
    public boolean containsItem(String file) {
        boolean has = false;
        if (this.cacheMap != null) {
            has = this.cacheMap.contains(file);
        }
        return has;
    }
    /**
     * Returns an empty string when there is no cache; otherwise whatever path the cache holds for
     * the key.
     */
    public String getItemPath(String file) {
        String path = "";
        if (this.cacheMap != null) {
            path = this.cacheMap.getPath(file);
        }
        return path;
    }
}
