/*
 * Runs the audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView,
 * mirrors the AudioService playback state in a control bar, and routes per-track actions such as
 * ringtone, share, cache download and track info. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop undoes all of this. Playlist data
 * comes either from a synchronous build out of resource arrays or from
 * Audio414896_PlaylistManager's LOADED and EXPANDED broadcasts, after which syncServicePlaylist
 * and refreshPlaylistAdapter reconcile the activity's list with the service's list. Shuffle and
 * repeat modes are kept in a shared-preferences file and pushed to both lists, while permission
 * flows carry a pending type and track index across dialogs and system results.
 */
package com.elvezo.kpopmusiccollection;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvezo.kpopmusiccollection.Playlist.AdvanceType;
import com.elvezo.kpopmusiccollection.Playlist.ExpandType;
import com.elvezo.kpopmusiccollection.Playlist.PlaylistExpander;
import com.elvezo.kpopmusiccollection.Playlist.RepeatMode;
import com.elvezo.kpopmusiccollection.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and context-menu listener. refreshPlaylistAdapter passes
 * this instance to the PlaylistAdapter for every listener argument, and onCreate attaches it to
 * each control-bar button that exists in the inflated layout.
 */
public class Audio414896
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
     * matched in onActivityResult. The three codes below do two jobs: they are the
     * runtime-permission request codes and the stored pending permission type. Both
     * onRequestPermissionsResult and requestStoragePermission map each one to a single
     * RingtoneManager type.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing. It is saved
     * across recreation and compared with the no_track placeholder to decide whether service text
     * may replace it.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private CacheUpdateTask cacheTask;
    private static boolean flag = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable queries
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from NameResolver, and it feeds the fallback
     * share text built from NameResolver.getAccentName.
     */
    int accentColor = -1;
    /**
     * Set true when the system asks for a retained non-configuration instance, and reset to false
     * by the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action from the options menu. It is null before the menu exists or when the menu
     * dropped the refresh item, and then startActionProgress only records a request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resource arrays hold entries that Playlist.hasResourceTracks reports as
     * needing expansion. It switches the screen from a synchronous build to the load, expand and
     * save path through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. It is saved across recreation so a rebuilt
     * menu matches the playlist mode.
     */
    private boolean needRefreshAction;
    /**
     * When true and the service is connected, refreshPlaylistAdapter or onServiceConnected starts
     * track 0. onCreate clears it, and both places reset it after acting.
     */
    private boolean needsRefresh;
    /**
     * Set when a progress animation was asked for before the refresh item existed.
     * onCreateOptionsMenu consumes it by expanding the action view once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Pending ringtone request, as one of the permission codes plus a list index; -1 means none.
     * Both fields are set and cleared together so that a result arriving later from a dialog, the
     * settings screen or the permission prompt still knows which track and ringtone type to apply.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tint for the active controls. The default is white with alpha 0xdf, and
     * applyToolbarTheme replaces it with a theme or swatch text color.
     */
    private int playIconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyToolbarTheme derives
     * it from playIconColor, or leaves it equal to playIconColor when no toolbar theme resolves.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Each use checks it for
     * null first, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * The running track-info lookup started from onPrepareDialog for dialog 3. It is cancelled
     * when the progress dialog is cancelled and in onDestroy, and cleared by every result path.
     */
    BaseLoadTask metadataTask;
    /**
     * audioServiceBound records a completed connection and audioBindPending a bindService call
     * still waiting for one. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindPending = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheListener cacheListener;
    /**
     * These cached views are looked up lazily by the setter helpers. onStop and playTrack null
     * some of them so the next access looks them up again in the current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list shown by the adapter. It can be replaced by the service's instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, and it is compared
     * with the service list through isSameAs to decide whether the control bar reflects this
     * screen.
     */
    private Playlist playlist;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Content and state of dialog 2. The strings are filled just before showDialog(2), rendered by
     * onPrepareDialog, and saved in onSaveInstanceState so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info lookup is in progress. While it is non-null the progress dialog 3 belongs to
     * it. It is saved as a parcelable, and in onCreate a restored value forces a fresh playlist
     * load.
     */
    AudioItem pendingItem;
    /**
     * URI that isNewHtml compares against. A live stream with this exact URI skips the HTML lookup
     * and gets an empty ResolvedTrack instead.
     */
    volatile String lastBadHtml;
    /**
     * Created during field initialisation, so it uses the looper of the thread that builds the
     * activity. Runnables posted here change dialogs and fields on that thread, one at a time.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either in refreshPlaylistAdapter or in onServiceConnected, whichever has both a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414896_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1) {
                    if (pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.play:
                // Play hands this screen's list to the service and restarts from position 0 at the
                // list's current index, or index 0 with no list. The service plays whatever it was
                // given, so the local list wins over any list it had before.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service plays another list, or none, only the local cursor moves.
                // notifyDataSetChanged redraws the rows so the highlighted current track follows
                // the cursor.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one
                // of the two modes and shows the matching toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows
                // its own toast through setRepeatMode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the list position and the group id the action. onItemContextMenu
        // adds groups 1 to 4 and 6; the other groups are handled here too. An id of -1 and unknown
        // groups fall through to super. Every handled group returns true, even when its feature
        // flag is off and nothing is done.
        int trackNum = item.getItemId();
        if (trackNum == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Setting a ringtone needs two grants in order: system write-settings first, from
                // Android M on, then storage. Without write-settings the user is sent to the
                // settings screen and the flow resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_PERMISSION_REQUEST, trackNum);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, trackNum);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, trackNum);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, trackNum);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_PERMISSION_REQUEST, trackNum);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, trackNum);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // callBackResId picks the toast text when no share intent could be built. It
                    // stays 0 only on the path where an intent is created.
                    int callBackResId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // describeItem returns an empty string for a track with neither
                            // title nor URI; the list's name is shared then.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, NameResolver.getAccentName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            callBackResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        callBackResId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, callBackResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                // Only stores the item and opens the progress dialog. The actual lookup starts in
                // onPrepareDialog for id 3, which reads pendingItem.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackNum);
                    if (currentItem != null) {
                        currentItem.source.isLiveStream();
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download, then play. A PLAY intent for this track, carrying this list's id, the
                // manager's action prefix, the title and a PendingIntent that reloads the saved
                // playlist file, is wrapped in a PendingIntent and handed to the cache service
                // with the download. Live streams and items that are not cacheable are skipped.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackNum);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from PendingIdGenerator.
                        // PendingIntent.getService with flag 0 would otherwise return an earlier
                        // matching PendingIntent that still holds the old extras.
                        int id = PendingIdGenerator.nextId();
                        Intent playIntent = new Intent("com.elvezo.kpopmusiccollection.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.TRACK_INDEX", trackNum);
                        playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYLIST_MANAGER_PREFIX", Audio414896_PlaylistManager.getActionPrefix());
                        String title = currentItem.title;
                        if (title != null) {
                            if (!title.isEmpty()) {
                                playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.TITLE", title);
                            }
                        }
                        String playlistFile = "Audio414896_playlist.json";
                        Intent loadIntent = Audio414896_PlaylistManager.createLoadIntent(this, playlistFile);
                        int loadId = PendingIdGenerator.nextId();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadId, loadIntent, 0);
                        playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the call goes straight to it.
                            // Otherwise the same request is sent as a DOWNLOAD intent with
                            // autoplay on, which also starts the service if it is not running.
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elvezo.kpopmusiccollection.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elvezo.kpopmusiccollection.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.elvezo.kpopmusiccollection.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elvezo.kpopmusiccollection.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queues the download without autoplay, under the same cacheable and non-live
                // checks as the download-and-play action.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackNum);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(currentItem.uri);
                        } else {
                            Intent queueIntent = new Intent("com.elvezo.kpopmusiccollection.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.elvezo.kpopmusiccollection.extra.FROM_URI", currentItem.uri);
                            queueIntent.putExtra("com.elvezo.kpopmusiccollection.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem currentItem = playlist.getItem(trackNum);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackNum);
                break;
            case 16:
                // Pauses only when the chosen row is the current track of the list the service is
                // playing. startPosition and autoStart are reset first so that a later start does
                // not resume automatically.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean isActive = isSame && playlist.isCurrentTrack(trackNum);
                        if (isActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean isActive = isSame && playlist.isCurrentTrack(trackNum);
                        if (isActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 18:
                // Resets saved progress. The active track is sought to 0 and its stored cache
                // value set to 0. Another track only has its stored value cleared, and only when
                // the cache service is bound. The rows are redrawn only when something was reset.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean reset = false;
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean isActive = isSame && playlist.isCurrentTrack(trackNum);
                        if (isActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            reset = true;
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(trackNum), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(trackNum), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file for the item, directly through the bound service or
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackNum);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(currentItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.elvezo.kpopmusiccollection.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elvezo.kpopmusiccollection.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio414896_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub replaced by the music_controls layout. If inflation yields
        // no view, the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with a new one.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields are null on first creation; the checks let them be found here once and reused
        // by updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = NameResolver.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog contents, title text and menu flags saved by onSaveInstanceState. A
        // saved pendingItem counts as a lookup in progress, just like a visible dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // A non-negative AutoPlayTrack is kept until both a playlist and the bound service exist.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsRefresh = false;
        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its saved file and a plain list is built at once from the resource arrays. When the
        // manager is busy, its pending broadcast will deliver the list, so only the flags are set
        // up.
        if (!Audio414896_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio414896_track_types, R.array.Audio414896_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the age limit passed with the load request.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // While track info is shown or being fetched, the load uses an age limit of 0
                // instead of a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable lists are built synchronously with the stored shuffle and repeat
                // modes and shown at once. No manager broadcast is needed, so playlistExpandable
                // stays false and onRestart and onStop skip the manager.
                PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheKey = "Audio414896/playlist_849964_731979_414896";
                playlistExpander = playlistExpander.withTracks(this, R.array.Audio414896_track_files, R.array.Audio414896_track_titles, R.array.Audio414896_track_descriptions, R.array.Audio414896_track_types);
                playlistExpander.expandMode = ExpandType.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerName = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the restored flags are kept. They are recomputed only on a fresh start
            // while the manager is busy, and the refresh spinner resumes if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio414896_track_types, R.array.Audio414896_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio414896_PlaylistManager.isExpanding(this)) {
                startActionProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the tint from the toolbar theme. A later swatch
        // replaces it through onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d2) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the lookup and removes the dialog so
                    // onPrepareDialog runs again on the next showDialog(3). It acts only while a
                    // task is recorded.
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Keeps share in the toolbar instead of the overflow menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startActionProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, layout);
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolling needs the service to hold this list in a non-stopped state. Otherwise
                // there is no current track to show and a toast says so.
                if (isPlayingCurrentPlaylist() && audioService.getState() != AudioService.PlaybackState.Stopped) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus the current item's
                // URI. For example "Song" with URI <uri> gives listening_to("Song") + " <uri>".
                // Without a loaded track the local current item is described, and an empty result
                // falls back to listening_to with the accent name.
                String text = "";
                if (audioService == null || !audioService.isLoaded()) {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            text = describeItem(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String nowPlaying = audioService.getNowPlaying();
                    // The no_track placeholder counts as empty, so it never appears inside the
                    // shared sentence.
                    text = ((nowPlaying != null) && (nowPlaying.length() > 0)) && !nowPlaying.equals(getString(R.string.no_track)) ? getString(R.string.listening_to, nowPlaying) : "";
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, NameResolver.getAccentName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText = null;
        View heading = null;
        TextView text = null;
        View line = null;
        super.onPrepareDialog(id, dialog);
        // Each of the five sections, artist, album, year, stream stats and description, follows
        // the same rule. A non-empty value shows its heading, divider line and text; an empty or
        // null value hides all three with GONE so no blank row is left.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        boolean hasTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
                        titleText.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    if (hasYear) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDesc = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    if (hasDesc) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The restored scroll offset is applied in a posted runnable, because
                            // the ScrollView has no laid-out content to scroll yet while the
                            // dialog is being prepared.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get HTML metadata, but only for a URI different from lastBadHtml; a
                // matching URI goes straight to an empty result. Both paths end in showTrackInfo.
                boolean isLiveStream = item.source.isLiveStream();
                if (isLiveStream) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final ResultListener<ResolvedTrack> listener = new ResultListener<ResolvedTrack>() {
                            @Override
                            public final void onResult(ResolvedTrack track) {
                                showTrackInfo(item, track);
                            }
                        };
                        HtmlMetadataTask task = new HtmlMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        ResolvedTrack track = ResolvedTrack.empty();
                        showTrackInfo(item, track);
                    }
                } else {
                    // Non-live items read tag info, from an asset file descriptor for bundled
                    // items and through ItemInfoLoader otherwise. The listener clears the task and
                    // posts the dialog swap, filling album, artist and year with "" when no info
                    // came back.
                    pendingItem = item;
                    final ResultListener<ITrackInfo> listener = new ResultListener<ITrackInfo>() {
                        @Override
                        public final void onResult(final ITrackInfo info) {
                            metadataTask = null;
                            pendingItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = info != null ? info.getAlbum() : "";
                                    trackInfoArtist = info != null ? info.getArtist() : "";
                                    trackInfoYear = info != null ? info.getYear() : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String uri = item.uri;
                            // Before a restored screen has its list back, the assets folder of
                            // a built list is used.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                            }
                            // AssetManager.openFd throws for a missing asset and for an asset
                            // stored compressed. The catch then shows the dialog with only the
                            // title and description, the same as an empty lookup result.
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        ItemInfoLoader task = new ItemInfoLoader(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int subItemId = 0;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                } else {
                    subItemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the permission types. The second argument to setRingtone is the
     * RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as on a cancelled prompt, or a denial leaves the ringtone
        // unchanged. A grant applies the pending track with the matching RingtoneManager type. The
        // pending fields are cleared afterwards whatever the outcome.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdLoader.resume();
        if (!playlistExpandable) {
            return;
        }
        PlaylistStatus status = Audio414896_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        Intent bindIntent;
        super.onStart();
        // The player type is read from preferences here, so a change made while the screen was
        // stopped takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound) {
            if (!audioBindPending) {
                // The pending flag is set before bindService, so a second onStart before the
                // connection arrives does not bind again. The START intent with player type 0 is
                // the bind intent.
                audioBindPending = true;
                bindIntent = new Intent("com.elvezo.kpopmusiccollection.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so the two stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.kpopmusiccollection.broadcast.STATE_CHANGED");
            filter.addAction("com.elvezo.kpopmusiccollection.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvezo.kpopmusiccollection.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvezo.kpopmusiccollection.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvezo.kpopmusiccollection.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.kpopmusiccollection.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvezo.kpopmusiccollection.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes the result of bindService. A failed bind leaves it false,
            // and onStop then skips the unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio414896_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The bind flags are reset together, so the next onStart binds again. A bind still on its
        // way is undone too.
        if (audioServiceBound || audioBindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopActionProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int itemPosition) {
        if (itemPosition >= 0) {
            playTrack(itemPosition);
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemPosition)) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    int groupId = 6;
                    menu.add(groupId, itemPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    boolean hasTelephony = hasTelephony();
                    if (hasTelephony) {
                        int groupId = 1;
                        menu.add(groupId, itemPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    int groupId = 2;
                    menu.add(groupId, itemPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    int groupId = 3;
                    menu.add(groupId, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    int groupId = 4;
                    menu.add(groupId, itemPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // Sets the manager's current list to a freshly built playlist with this screen's cache
        // key, modes and owner, then asks the manager to expand the track resource arrays and save
        // the result to the JSON file. The new list comes back through the PLAYLIST_EXPANDED
        // broadcast, and the spinner runs until then.
        Intent intent = new Intent("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio414896_PlaylistManager.class);
        PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.cacheKey = "Audio414896/playlist_849964_731979_414896";
        playlistExpander.expandMode = ExpandType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        Audio414896_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414896_track_files);
        intent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414896_track_titles);
        intent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414896_track_descriptions);
        intent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414896_track_types);
        intent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.FILENAME", "Audio414896_playlist.json");
        intent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startActionProgress();
    }

    private void requestPlaylistSave() {
        // The list goes to the manager through its static current-playlist slot, set just before
        // the SAVE intent that reads it.
        Intent intent = new Intent("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.action.SAVE", null, this, Audio414896_PlaylistManager.class);
        intent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.FILENAME", "Audio414896_playlist.json");
        Audio414896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service exists and holds a list that isSameAs this screen's list, whether
        // that list is playing, paused or stopped. It does not check the playback state.
        boolean playing;
        playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    playing = true;
                } else {
                    playing = false;
                }
            } else {
                playing = false;
            }
        } else {
            playing = false;
        }
        return playing;
    }

    private void refreshPlaylistAdapter() {
        // Gives the adapter the current list, scrolls to the saved first-visible row, and then
        // handles pending autoplay. Both autoplay and needsRefresh wait until the service is
        // bound.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio414896);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The position comes from the activity-private preferences that savePlaybackState writes,
        // and defaults to the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay decision. An active service plays the requested track. A paused service
                // plays it only when it holds another list, so a paused track of this same list is
                // not restarted. A stopped service does nothing. For example, autoPlayTrack 3 with
                // the service paused on another list plays track 3.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean autoPlay = false;
                    if (audioService.isActive()) {
                        autoPlay = true;
                    } else if (audioService.isPaused()) {
                        autoPlay = !samePlaylist;
                    }
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (needsRefresh) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean autoPlay = false;
                    if (audioService.isActive()) {
                        autoPlay = true;
                    } else if (audioService.isPaused()) {
                        autoPlay = !samePlaylist;
                    }
                    if (autoPlay) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to autoplay the method returns early, leaving needsRefresh
                    // unchanged.
                    return;
                }
                needsRefresh = false;
            }
        }
    }

    private void applyToolbarTheme(int textColor) {
        // A textColor of -1 means the toolbar theme supplies the tint. The inactive tint is the
        // theme's adjusted variant of the active one, used for the shuffle and repeat indicators
        // when their mode is off. All control icons are tinted with SRC_IN so only their alpha
        // shape stays.
        if (textColor == -1) {
            int resolvedThemeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resolvedThemeResId != 0) {
                Resources.Theme resolvedTheme = ThemeAttrs.resolveTheme(this, resolvedThemeResId);
                playIconColor = ThemeAttrs.getToolbarColor(resolvedTheme);
            }
        } else {
            playIconColor = textColor;
        }
        this.inactiveColor = this.playIconColor;
        int resolvedThemeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resolvedThemeResId != 0) {
            Resources.Theme resolvedTheme = ThemeAttrs.resolveTheme(this, resolvedThemeResId);
            this.inactiveColor = ThemeAttrs.getAdjustedColor(resolvedTheme, playIconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(playIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(playIconColor);
        }
        ImageView ctlButton = (ImageView) findViewById(R.id.prev);
        if (ctlButton != null) {
            ctlButton.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
        }
        ctlButton = (ImageView) findViewById(R.id.next);
        if (ctlButton != null) {
            ctlButton.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
        }
        ctlButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ctlButton != null) {
            ctlButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ctlButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (ctlButton != null) {
            ctlButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(playIconColor);
        }
    }

    private SharedPreferences getPrefs() {
        // A named file shared by every audio screen, which holds the shuffle and repeat modes. The
        // list scroll position lives instead in getPreferences, which is private to this activity.
        int mode = android.content.Context.MODE_PRIVATE;
        return getSharedPreferences("com.elvezo.kpopmusiccollection.AudioActivity", mode);
    }

    private RepeatMode getRepeatMode() {
        // The stored name is turned back into the enum, defaulting to OFF. Enum.valueOf throws
        // IllegalArgumentException for a name that is not a constant. The playlist, service and
        // OFF fallbacks are reached only when the preferences object is null.
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(valueStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(valueStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        // Stores the first completely visible row, with -1 (no row fully visible) saved as 0, plus
        // the player state and current index when a list exists. commit writes synchronously, so
        // the values are on disk before the activity goes further.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String msg) {
        // Applies the mode to the local list and to the service's list, reshuffling for SHUFFLE.
        // The service's list is reshuffled only when it does not match the local one, or when
        // there is no local list. The mode is then stored by name and a non-empty message is
        // toasted.
        Playlist svcList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcList.matches(playlist)) {
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String msg) {
        // Pushes the mode to the service and the local list, updates the indicator, stores it by
        // name, and toasts a non-empty message. The menu passes null to stay silent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        // Off resets the plain shuffle icon with the inactive tint. SHUFFLE keeps the current
        // drawable and only switches to the active tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Resources resources;
            Drawable drawable;
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    resources = getResources();
                    drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = playIconColor;
                    break;
                default:
                    resources = getResources();
                    drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        // OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon
        // and ALL_TRACKS the plain icon, both with the active tint, so the icon shape tells the
        // two on states apart.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Resources resources;
            Drawable drawable;
            int color;
            switch (mode) {
                case OFF:
                    resources = getResources();
                    drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    resources = getResources();
                    drawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = playIconColor;
                    break;
                case ALL_TRACKS:
                    resources = getResources();
                    drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = playIconColor;
                    break;
                default:
                    resources = getResources();
                    drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the title view cannot be found, so the text survives into
        // the saved state and is shown when the view returns.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play and pause occupy the same slot and exactly one of them is visible. Pause shows only
        // when playback is running and the service holds this screen's list.
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void resetProgress() {
        // Zeroes the seek bar and the elapsed-time label without touching the total time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void refreshPlayerUi() {
        // Redraws the control bar from the service. The seek bar is looked up again on every call
        // because onStop drops it. When the service holds this list the bar is enabled and filled;
        // otherwise every field resets to the no-track state and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached yet or the title is still the no_track placeholder, so a message such as
                // an error stays visible.
                if ((trackTitleView == null) || (statusText == null)) {
                    setTrackTitle(audioService.getNowPlaying());
                } else {
                    boolean equals = statusText.equals(getString(R.string.no_track));
                    if (equals) {
                        setTrackTitle(audioService.getNowPlaying());
                    }
                }
                int position = audioService.getPosition();
                String p;
                // getPosition returns -1 when no position is known, and the bar then shows 0 and
                // "0:00". For example, position 65000 ms is shown as TimeFormatter.format(65000)
                // next to the bar.
                if (position != -1) {
                    seekBar.setProgress(position);
                    p = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    p = "0:00";
                }
                setTimeCurrent(p);
                int duration = audioService.getDuration();
                setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts one-second polling through progressRunnable, which keeps rescheduling
                    // itself while the service reports playing.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service is on this list. Progress
                    // set from code arrives with fromUser false and is ignored here.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playingCurrent = isPlayingCurrentPlaylist();
                            if (playingCurrent) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setTimeCurrent(time);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void startActionProgress() {
        // With the refresh item present its action view is expanded at once. Otherwise the request
        // waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopActionProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlink() {
        // Blinking marks the paused state on the elapsed-time label. stopBlink also forces the
        // label visible, so it never stays hidden by a blink that stopped in its off phase.
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private void stopBlink() {
        if (blinkRunnable != null) {
            if (timeCurrentView != null) {
                blinkRunnable.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIndicators() {
        // Redraws both indicators from the stored modes, after the service connects or a new list
        // arrives.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // reports false.
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            available = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so the answer is
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument. A
        // back-press or outside-tap cancel goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestStoragePermission(int permissionType, int listIndex) {
        // The pending type and track are stored first, because a grant arrives later in
        // onRequestPermissionsResult under the permission type as the request code. When a
        // rationale is due, a confirm dialog comes before the prompt. With storage already
        // granted, the ringtone is set at once and the pending state cleared.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String reasonText = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio414896.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(reasonText, handler, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(int permissionType, int listIndex) {
        // Explains the need, then sends the user to the system write-settings screen for this
        // package. The answer comes back in onActivityResult under SETTINGS_PERMISSION_REQUEST.
        // Declining or cancelling clears the pending request.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = listIndex;
        String reasonText = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elvezo.kpopmusiccollection"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(reasonText, handler, cancelListener);
    }

    private boolean isNewHtml(String html) {
        // Null is never new. Any other value is new unless it equals lastBadHtml, so with
        // lastBadHtml null every non-null URI counts as new.
        boolean isNew = false;
        if (html != null) {
            boolean isSame = html.equals(lastBadHtml);
            if (!isSame) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Example: title "A", artist "B", year "2", with a URL gives "A (B, 2) <url>" inside the
     * listening_to format. With no title, only the URI is used; with neither, the text is empty.
     */
    private String describeItem(AudioItem item) {
        // With no item the result is the empty string, not a listening_to sentence.
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if (artist != null) {
                    int artistLen = artist.length();
                    if (artistLen > 0) {
                        haveArtist = true;
                    } else {
                        haveArtist = false;
                    }
                }
                if (album != null) {
                    int albumLen = album.length();
                    if (albumLen > 0) {
                        haveAlbum = true;
                    } else {
                        haveAlbum = false;
                    }
                }
                if (year != null) {
                    int yearLen = year.length();
                    if (yearLen > 0) {
                        haveYear = true;
                    } else {
                        haveYear = false;
                    }
                }
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty, joined by ", " in that order. For example title "T" with artist "X",
                // an empty album and year "Y" gives "T (X, Y)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    // add the URL, formatting with a space if we have anything
                    // in the title
                    int resultLen = title.length();
                    if (resultLen > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // no title; just show the URI; if none, then settle for
                // empty string
                title = item.uri;
                if (title != null) {
                    int uriLen = title.length();
                    if (uriLen > 0) {
                        title = item.uri;
                    } else {
                        title = "";
                    }
                } else {
                    title = "";
                }
            }
        }
        // An empty description stays empty so callers can pick their own fallback; anything else
        // is wrapped in the listening_to format.
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    private void showToast(String message) {
        // One Toast is reused, so quick repeated mode toggles change the text of one toast instead
        // of queueing several. Null or empty messages are ignored.
        if (message != null) {
            int messageLen = message.length();
            if (messageLen > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // The track-info callbacks ($17, $18) end the lookup and open dialog 2 afresh with these.
    void cancelFetchHtmlMetadata() {
        // Stops any running lookup and forgets its item, so later lookup results find no pending
        // item and the progress dialog is not tied to a finished task.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
    }

    void cancelDownloadDialogIfShowing() {
        // Removing the managed dialog, not just dismissing it, makes onCreateDialog and
        // onPrepareDialog run again the next time id 3 is shown.
        removeDialog(3);
    }

    void prepareTrackInfoDialog() {
        // Resets the scroll offset and drops dialog 2, so the next showDialog(2) builds fresh
        // views and scrolls to the top.
        trackInfoScrollY = 0;
        removeDialog(2);
    }

    void showTrackInfo(AudioItem item, ResolvedTrack track) {
        // The task and pending item are cleared at once, and the dialog swap is posted to the
        // handler so it runs as a separate step on the handler's thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // With a real result the title gains the stream description after a blank
                    // line, and the stats text lists online status, current/total listeners, peak,
                    // max and bitrate, one per line using the system line separator. For example
                    // online nonzero, 5 of 10 listeners, peak 8, max 50 and bitrate 128 fill five
                    // lines. Without a result only the title and description remain.
                    if ((track != null) && track != ResolvedTrack.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (track.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + track.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int stringResId;
                        boolean online = track.online != 0;
                        if (online) {
                            stringResId = R.string.metadata_status_online;
                        } else {
                            stringResId = R.string.metadata_status_offline;
                        }
                        shoutcast = getString(stringResId);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.totalListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                track.peakListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                track.maxListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_bitrate,
                                track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void syncServicePlaylist(Playlist newList) {
        // Hands newList to the service while keeping its position on the playing track. When the
        // service list differs from the old local list, the index is carried over only if the
        // service list isSameAs newList; otherwise the method returns and the service keeps its
        // own list.
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.initialize();
                if (!svcList.isEqual(playlist)) {
                    if (!svcList.isSameAs(newList)) {
                        return;
                    }
                    // The service list's index is trusted only when it points at the service's
                    // current item. Otherwise that item is searched in newList, first as an item
                    // and then by URI. For example, a playing track moved from index 2 to 5 in the
                    // new list is found at 5 and set as current.
                    int currentIndex = svcList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(svcList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            currentIndex = newList.indexOf(savedItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOf(savedItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // newList takes the service's playback state before the hand-over, so rows and
                // controls drawn from it match what is playing.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void startPlaylistLoad(final long maxAgeMilliSecs) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable file is
        // found, which PlaylistManagerReceiver turns into an expansion. maxAgeMilliSecs goes to
        // the manager as the age limit.
        Intent loadIntent = new Intent("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.action.LOAD",
                null, this, Audio414896_PlaylistManager.class);
        final String playlistFile = "Audio414896_playlist.json";
        loadIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.FILENAME", playlistFile);
        loadIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    private void setRingtone(final int listIndex, final int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and a phone radio when the type is a ringtone. The first failure shows its
        // toast. Otherwise SetRingtoneService gets the item, the list's folder and the type, and
        // reports back through the receiver registered in onStart.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    boolean isLiveStream = item.source.isLiveStream();
                    if (isLiveStream) {
                        String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
                        String formatString = getString(R.string.unable_to_set_live_stream, ringtoneTypeString);
                        Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.elvezo.kpopmusiccollection.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.elvezo.kpopmusiccollection.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.elvezo.kpopmusiccollection.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
            String formatString = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeString);
            Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value. The callers here pass only those three.
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private boolean blinkOn = false;
    /**
     * Each run flips the elapsed-time label between visible and invisible. blinkOn holds the phase
     * the next run will apply, and runs are skipped while the label has not been looked up.
     */
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself one second later
     * only while the service reports playing, so a pause or stop ends the polling. A position of
     * -1 is passed to the bar, which clamps it to its minimum, and the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeCurrent(time);
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * On connect the service reference is taken from the binder, the bar is redrawn, and a paused
     * track of this list starts the blink. The activity then adopts the service's non-empty list
     * when it isSameAs the local one, or otherwise gives its own list to the service. Pending
     * autoplay runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder svc) {
            ServiceBinder binder = (ServiceBinder) svc;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // Adopting the service's instance keeps one shared object for cursor and state, so
                // rows and controls agree with playback. An empty or missing service list is
                // replaced by the local one with autostart off.
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy, and
            // each caller still null-checks it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is pointed at the shared cache file, the per-screen file
        // "Audio414896_cache.dat" is merged into it, and CacheUpdateTask is started to align cache
        // states with the files and the player.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder svc) {
            ServiceBinder binder = (ServiceBinder) svc;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            String cacheFileName = "audio_cache.dat";
            cacheService.setCurrentFile(cacheFileName);
            String newCacheFile = "Audio414896" + "_cache.dat";
            cacheService.mergeCache(newCacheFile);
            cacheTask = new CacheUpdateTask();
            // The task reads the activity through this field, so it must be set before execute.
            cacheTask.activity = Audio414896.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * The cursor moves first so the adapter returns the chosen row. The service then gets this
     * list and a PLAY intent for the index. When the service is not bound yet, the same intent is
     * used to bind; otherwise the bar is redrawn at once. Clearing trackTitleView forces a fresh
     * lookup of the title view.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                String playAction = audioService.getPlayAction();
                Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
                playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.TRACK_INDEX", index);
                startService(playIntent);

                trackTitleView = null;
                if (!audioServiceBound) {
                    audioBindPending = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elvezo.kpopmusiccollection.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvezo.kpopmusiccollection.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list becomes the screen's
     * list with the stored modes, a missing file starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isNew is computed before the local list is replaced. It is true when the service
                // has no list or still holds the old local one, and in that case the service is
                // given the new list afterwards.
                boolean isNew = false;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    if (svcList == null) {
                        isNew = true;
                    } else {
                        if (svcList.isSameAs(playlist)) {
                            isNew = true;
                        }
                    }
                }
                RepeatMode newRepeat = getRepeatMode();
                ShuffleMode newShuffle = getShuffleMode();
                Playlist newList = Audio414896_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is saved straight back, so the file's age starts over. The
                    // expanded branch below does not save here, because expandPlaylist asked the
                    // manager to save after expanding.
                    requestPlaylistSave();
                    if (isNew) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isNew = false;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    if (svcList == null) {
                        isNew = true;
                    } else {
                        if (svcList.isSameAs(playlist)) {
                            isNew = true;
                        }
                    }
                }
                RepeatMode newRepeat = getRepeatMode();
                ShuffleMode newShuffle = getShuffleMode();
                Playlist newList = Audio414896_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isNew) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopActionProgress();
            } else if ("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned back into PlaylistStatus with valueOf, which throws
                // for an unknown name. Only ERROR_EXPANDING has visible effect, stopping the
                // refresh spinner.
                String statusStr = intent.getStringExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopActionProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this screen's list, so another screen's
         * playback never changes this control bar. A state change updates the buttons, blink and
         * title and then redraws the rows so the active row shows the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elvezo.kpopmusiccollection.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elvezo.kpopmusiccollection.extra.STATE");
                intent.getIntExtra("com.elvezo.kpopmusiccollection.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlaying());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop clears a real title but leaves the no_track placeholder as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elvezo.kpopmusiccollection.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elvezo.kpopmusiccollection.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.elvezo.kpopmusiccollection.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elvezo.kpopmusiccollection.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder. Non-empty text sent while
                // the service is stopped and a real title is shown clears the title instead,
                // matching the Stopped handling above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.elvezo.kpopmusiccollection.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elvezo.kpopmusiccollection.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title slot; a missing message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.elvezo.kpopmusiccollection.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The activity to read and update; it must be assigned before execute, as cacheConnection
         * does.
         */
        Audio414896 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean availableOffline = CacheSettings.keepCachedFiles();
                boolean automatic = CacheSettings.shouldAutoQueue();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = null;
                    if (isSame) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, an empty item stands in, so no row
                        // of this list matches as current.
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlaying =
                                item.sameTrackAs(current);
                        if (!activity.cacheService.hasItem(uri)) {
                        } else {
                            CacheItem itemCache = activity.cacheService.getCacheItem(uri);
                            boolean isOffline = false;
                            // A pinned item stays pinned only when offline keeping is on and its
                            // cache path names an existing file; otherwise it is unpinned.
                            if (itemCache.pinned) {

                                isOffline = false;
                                if (availableOffline) {
                                    if (activity.cacheService != null) {
                                        if (itemCache.path != null) {
                                            if (itemCache.path.length() > 0) {
                                                File offlineFile = new File(
                                                        activity.cacheService.getCachePath(itemCache.path));
                                                isOffline = offlineFile.exists();
                                            }
                                        }
                                    }
                                }
                                if (!isOffline) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    refresh = true;
                                }
                            } else {

                                // An unpinned downloaded item is pinned when its file exists and
                                // offline keeping is on, and reset to NONE otherwise. Both
                                // outcomes count as a change.
                                if (itemCache.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    isOffline = false;
                                    if (availableOffline) {
                                        if (activity.cacheService != null) {
                                            if (itemCache.path != null) {
                                                if (itemCache.path.length() > 0) {
                                                    File offlineFile = new File(
                                                            activity.cacheService.getCachePath(itemCache.path));
                                                    isOffline = offlineFile.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (isOffline) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                            CacheItem.CacheItemState stat = itemCache.state;
                            // With automatic queueing on, an item still marked QUEUED is handed to
                            // the download queue again. A PLAYING or STREAMING mark left on a row
                            // that is not the current track of this list is turned into STOPPED.
                            if (automatic && (stat == CacheItem.CacheItemState.QUEUED)) {
                                if (item.isCacheable()) {
                                    if (!item.source.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if (((stat ==
                                    CacheItem.CacheItemState.PLAYING) ||
                                    (stat ==
                                            CacheItem.CacheItemState.STREAMING)) &&
                                    (!isSame || !isPlaying)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                refresh = true;
                            }
                        }
                        // The current track gets its live state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and no change otherwise.
                        if (isSame && isPlaying) {
                            CacheItem.CacheItemState cacheState = null;
                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheItemState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheItemState.PLAYING;
                                }
                            } else {
                                if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheItemState.PAUSED;
                                }
                            }
                            if (cacheState != null) {
                                activity.cacheService.setItemStatus(uri, cacheState);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run; queueing and
                    // playback marks are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!activity.cacheService.hasItem(uri)) {
                        } else {
                            CacheItem itemCache = activity.cacheService.getCacheItem(uri);
                            boolean isOffline = false;
                            if (itemCache.pinned) {

                                isOffline = false;
                                if (availableOffline) {
                                    if (activity.cacheService != null) {
                                        if (itemCache.path != null) {
                                            if (itemCache.path.length() > 0) {
                                                File offlineFile = new File(
                                                        activity.cacheService.getCachePath(itemCache.path));
                                                isOffline = offlineFile.exists();
                                            }
                                        }
                                    }
                                }
                                if (!isOffline) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    refresh = true;
                                }
                            } else {

                                if (itemCache.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    isOffline = false;
                                    if (availableOffline) {
                                        if (activity.cacheService != null) {
                                            if (itemCache.path != null) {
                                                if (itemCache.path.length() > 0) {
                                                    File offlineFile = new File(
                                                            activity.cacheService.getCachePath(itemCache.path));
                                                    isOffline = offlineFile.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (isOffline) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground decides the redraw; a cancelled task changes
            // nothing on screen.
            Boolean refresh = (Boolean) result;
            if (!isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
