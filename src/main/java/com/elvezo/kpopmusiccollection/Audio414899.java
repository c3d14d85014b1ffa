/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService, and offers
 * per-track actions: track info, setting a sound as ringtone, notification or alarm, sharing, and
 * cache download or delete. The playlist either comes straight from resource arrays in onCreate or
 * is loaded and expanded by Audio414899_PlaylistManager, which answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the playback and cache services and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so each start pairs with one
 * stop. Most UI decisions hinge on isPlaybackActive, which holds only while the service plays a
 * list that matches this activity's playlist. Shuffle and repeat modes live in shared preferences
 * and are pushed into both the local and the service playlist. Track info runs as progress dialog
 * 3, whose onPrepareDialog starts a background lookup, followed by dialog 2 filled from the
 * trackInfo fields.
 */
package com.elvezo.kpopmusiccollection;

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
import android.graphics.PorterDuff;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Audio414899 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  /**
   * Static, so one checker is shared by every instance; only isParentReachable consults it.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * -1 marks the colour as not yet resolved; onCreate fills it from NameResolver, and both share
   * actions pass it to getAccentName for their fallback text.
   */
  int accentColor = -1;
  /**
   * Mirrors the text last given to setTrackTitle, kept even when the label view is missing;
   * refreshPlayerUi and the service receiver compare it with the no_track string, and it survives
   * recreation under the StatusText key.
   */
  private String statusText;
  /**
   * Action code 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission; -1 means none.
   * Together with the next field it carries the request across the confirm dialog, the
   * write-settings screen and the permission callback, and every exit path resets both to -1.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist position the pending sound action applies to; -1 means none.
   */
  private int pendingPermissionTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created once and reused, so a new message replaces the text of the toast already on screen
   * instead of queueing another.
   */
  private Toast toast = null;
  /**
   * Null until playbackServiceConnection connects and again after onDestroy; nearly every method
   * checks it before use.
   */
  private AudioService audioService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Set only when onToolbarSwatchReady gets a real swatch; it paints the controls pane.
   */
  private int toolbarSwatchColor;
  private static boolean enabled = true;
  /**
   * Both colours start as the same near-white with partial alpha and are recomputed by
   * applyToolbarColors; the play colour tints active controls, the inactive colour idle shuffle
   * and repeat indicators.
   */
  private int playIconColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * True when Playlist.hasResourceTracks reports expandable tracks in the resource arrays; then
   * the list is built by the playlist manager service, read from and written to the json file, and
   * the refresh menu item is kept.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the playlist and the service are ready; cleared whenever
   * that check runs with a bound service.
   */
  private boolean autoPlayPending;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives;
   * onStart tests both so a bind is never issued twice, and onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private MenuItem refreshMenuItem;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
   * then starts it. Saved as StartProgressWhenActionReady.
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
   */
  private boolean refreshNeeded;
  /**
   * These switches gate the context menu entries and the share action; all start enabled and no
   * code in this class assigns them again.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private Playlist playlist;
  private CacheListener cacheListener;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private boolean blinkVisible = false;
  /**
   * Each run flips the current-time label between visible and invisible, giving a blink while
   * paused. A Paused state calls blinkRunnable.start, and stopBlink ends it with the label left
   * visible.
   */
  private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Built on the thread that creates the activity, the main thread, so runnables posted here by
   * track-info callbacks touch views and dialogs on that thread.
   */
  private final Handler uiHandler = new Handler();
  private View trackInfoView;
  /**
   * The trackInfo fields are the content of dialog 2: showTrackInfo writes them, onPrepareDialog
   * reads them, and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 should be up; the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched, or null; saved as GettingTrackInfo so a recreated
   * activity knows a lookup was under way.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup task, kept so cancelling dialog 3 or destroying the activity can cancel it.
   */
  BaseLoadTask pendingTrackInfoTask;
  /**
   * The value last reported by a failed live-stream lookup, which isHtmlChanged compares against.
   * Volatile because the failure callback writes it.
   */
  volatile String lastBadHtml;
  private int defaultDisplayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes precedence
   * over autoPlayPending and is consumed by whichever of onServiceConnected or refreshList first
   * runs with both a playlist and a service.
   */
  private int pendingAutoPlayTrack = -1;
  private CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Connection for AudioService. Once connected it refreshes the controls, restarts the pause
   * blink, reconciles which playlist object the activity and service share, and runs any pending
   * autoplay.
   */
  private ServiceConnection playbackServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; the null checks that follow cover a
      // reference whose get returns null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      if (audioService != null && isPlaybackActive()) {
        // A session already paused gets its blinking time label back, since the blink is not
        // running when the activity connects.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkRunnable != null) {
            blinkRunnable.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service without a list gets this one, positioned at 0 with autostart off, so binding
        // alone starts no sound.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // The activity adopts the service's equivalent list object and gives it to the adapter,
          // so both sides share one current index and playback state.
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit track wins over autoPlayPending; both requests are cleared once a track is
        // started.
        if (pendingAutoPlayTrack >= 0) {
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators are redrawn from preferences whether or not a playlist exists yet.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };
  /**
   * Connection for AudioCacheService. It names the current cache file, merges this activity's own
   * cache file into it, then starts a CacheSyncTask to reconcile cache records with the playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio414899_cache.dat");
      // A new task is created per connection; onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      // Assigned before execute because doInBackground reads the playlist and both services
      // through it.
      cacheSyncTask.outerActivity = Audio414899.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag and the listener are cleared; audioCacheService keeps its last value.
      cacheServiceBound = false;
      cacheListener = null;
    }
  };
  /**
   * Moves the seek bar and current-time label to the service position, then reposts itself every
   * 1000 ms only while the service reports playing, so it ends on its own after a pause or stop.
   * refreshPlayerUi starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          String timeText;
          // A position of -1 means the service has none to report, and the label then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(position);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text. Example: title "A", album "B", year "D", no artist gives "A (B, D)".
   * For a stream the URL is appended after a space. With no title the URL is used alone, and with
   * neither the text is empty, so that the caller shares the list's name.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Stays empty when the item has neither title nor URL; the callers then share the list name
    // instead.
    String itemText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesis is added only when at least one of album, artist or year is non-empty,
        // so a bare title gets no "()".
        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          // Album leads, then artist and year, each after a comma: album "B", artist "C", year "D"
          // give "A (B, C, D)"; with no album, artist "C" and year "D" give "A (C, D)".
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasArtist) {
            title = title + artist;
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        // Only items that report hasUrl get their uri appended; the rest are shared by title
        // alone.
        if (item.hasUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        itemText = title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          itemText = item.uri;
        }
      }
    }
    // The listening_to format string wraps the text only when it is non-empty, so an empty result
    // stays empty for the caller's length test.
    return itemText.length() == 0 ? "" : getString(R.string.listening_to, itemText);
  }

  private void applySoundWithPermission(int actionCode, int playlistPosition) {
    // Stored first so the dialog buttons and onRequestPermissionsResult can still find the action
    // and track after the asynchronous request.
    pendingRequestCode = actionCode;
    pendingPermissionTrack = playlistPosition;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, the user first sees the explanation; OK requests
      // the permission with the pending action as request code, so onRequestPermissionsResult
      // routes the answer to the same case 1, 2 or 3.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio414899.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      // Cancel or any other button drops the pending action.
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                  }
                });
      } else {
        // No rationale is needed, so the request goes out at once with actionCode as request code.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionCode);
      }
    } else {
      // With the permission already granted the action runs now. Codes outside 1 to 3 do nothing,
      // and the pending state is cleared either way.
      switch (actionCode) {
        case 1:
          startSetRingtoneService(playlistPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtoneService(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtoneService(playlistPosition, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingPermissionTrack = -1;
    }
  }

  private void loadPlaylistFromFile(long maxAgeMilliSecs) {
    // Asks the playlist manager service to read the json file, passing the age limit as an extra.
    // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
    // receiver expand the list from resources. onCreate passes a day, or 0 while track info is
    // shown or fetched; onRestart passes a day.
    Intent playlistIntent = new Intent("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.action.LOAD",
        null, this, Audio414899_PlaylistManager.class);
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.FILENAME", "Audio414899_playlist.json");
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(playlistIntent);
  }

  void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
    // Clearing the pending pair first marks the lookup done, so a state saved after this point no
    // longer reports a lookup in progress.
    pendingTrackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null) {
      // The callers are background load callbacks, so all view and dialog work is posted to the
      // main thread.
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed, not only dismissed, so it is built fresh the next time
          // it is shown.
          removeDialog(3);
          String status = "";
          // ResolvedTrack.empty() is compared by identity; only a real result adds the stream
          // status lines and the track description.
          if (track != null && track != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            String trackDesc = track.getDescription();
            if (trackDesc.length() > 0) {
              // Two separators put a blank line between the item title and the track description.
              trackInfoTitle += lineSeparator + lineSeparator + trackDesc;
            }
            int resID = R.string.metadata_status_offline;
            // Any non-zero online value counts as online.
            if (track.online != 0) {
              resID = R.string.metadata_status_online;
            }
            // Five status lines result: online state, current and total listeners, peak, maximum
            // and bitrate, joined by the platform line separator with none after the last.
            status += getString(resID) + lineSeparator;
            status += getString(R.string.metadata_current_listeners, track.currentListeners, track.totalListeners) + lineSeparator;
            status += getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSeparator;
            status += getString(R.string.metadata_max_listeners, track.maxListeners) + lineSeparator;
            status += getString(R.string.metadata_bitrate, track.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = status;
          // Artist, album and year are emptied so onPrepareDialog hides those sections; the
          // description is the item's own.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A fresh result always opens scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isHtmlChanged(item.uri);
        }
      });
    }
  }

  private boolean isHtmlChanged(String html) {
    // While lastBadHtml is null any non-null value counts as changed, and a null value never does.
    // onPrepareDialog uses this to skip refetching a live stream whose last lookup failed with the
    // same value.
    return html != null && !html.equals(lastBadHtml);
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons and tells them apart by button id; back or a touch outside
    // reaches only the cancel listener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when the caller says playing and the service is playing this playlist;
    // afterwards exactly one of the two buttons is visible, provided both views exist.
    boolean playActive = playing && isPlaybackActive();
    // Looked up lazily and cached; onCreate usually fills both fields already.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playActive ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playActive ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * SHUFFLE keeps whatever drawable is set and only tints it with the play icon colour; unknown
   * modes reset to the inactive colour and return early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        // Sequential restores the plain shuffle icon and greys it with the inactive colour.
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = playIconColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The local list is updated first; turning shuffle on reorders it at once, while switching to
    // sequential only changes the mode field.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // The service list receives the mode even when the activity has no list of its own.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // the service's playlist is shuffled separately unless it is the same object
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first; commit writes
    // before returning.
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // A null or empty message, as the options menu passes, changes the mode without a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ALL_TRACKS sets a primary-colour filter that the play icon filter after the switch then
   * replaces, so the play icon colour is what finally shows.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          // OFF shows the plain repeat icon in the inactive colour, and ONE_TRACK swaps in the
          // repeat-one icon in the play colour.
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = playIconColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
          color = playIconColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service gets the mode through its setter even when no local playlist exists, while the
    // local list gets it as a field. The value is stored under REPEAT_MODE, which getRepeatMode
    // reads first.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void requestWriteSettingsPermission(final int actionCode, int playlistPosition) {
    // Stored before the dialog so onActivityResult can resume the action after the settings
    // screen.
    pendingRequestCode = actionCode;
    pendingPermissionTrack = playlistPosition;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int buttonId) {
            switch (buttonId) {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system screen where the user lets this package modify system settings;
                // request code 50 routes the return to onActivityResult, which checks
                // canWriteSettings again.
                Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writePermissionIntent.setData(Uri.parse("package:com.elvezo.kpopmusiccollection"));
                startActivityForResult(writePermissionIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands a newly loaded or expanded list to the service while keeping the track the service is
    // on. Callers store the new list in playlist before calling, so the comparisons below see the
    // new object on both sides.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.initialize();
        // When the service list is not equal to the new list but is the same list, the service's
        // current track is located in the new list.
        if (!serviceList.isEqual(playlist)) {
          // A service playing some other list is left alone: the method returns before
          // setPlaylist.
          if (!serviceList.isSameAs(newPlaylist)) {
            return;
          }
          int servicePosition = serviceList.getCurrentIndex();
          // The service's own index is trusted only if it is set and its item is still the track
          // the service plays; otherwise the track is looked up in the new list by item, then by
          // uri. Example: index 4 while the service plays the item found at 2 in the new list
          // gives 2.
          if (servicePosition == -1
              || !AudioItem.isSameTrack(serviceList.getItem(servicePosition), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              servicePosition = newPlaylist.indexOf(serviceItem);
              if (servicePosition == -1) {
                servicePosition = newPlaylist.indexOf(serviceItem.uri);
              }
            } else {
              servicePosition = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(servicePosition)) {
            newPlaylist.setCurrentIndex(servicePosition);
          }
        }
        // The new list takes the service's playback state.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service holds no list at all; the new list is handed over with start
      // position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * 0xFFFFFFFF means no title colour is known. In that case the play icon colour comes from the
   * toolbar theme's primary text colour, if there is such a theme. The inactive colour is derived
   * from it through the theme, or equals it when no theme is found.
   */
  private void applyToolbarColors(int textColor) {
    // With the 0xFFFFFFFF marker and no toolbar theme, the play colour keeps its previous value,
    // initially 0xDFFFFFFF.
    if (textColor == 0xFFFFFFFF) {
      int themeRes = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        textColor = ThemeAttrs.getToolbarColor(ThemeAttrs.resolveTheme(this, themeRes));
        playIconColor = textColor;
      }
    } else {
      playIconColor = textColor;
    }
    // Inactive starts equal to the play colour and is replaced by the theme's adjusted colour when
    // a toolbar theme exists.
    inactiveColor = playIconColor;
    int themeRes = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      inactiveColor = ThemeAttrs.getAdjustedColor(ThemeAttrs.resolveTheme(this, themeRes), playIconColor);
    }
    // Play, pause, prev, next, the title and both time labels take the play colour; shuffle and
    // repeat take the inactive colour until the indicator update methods re-tint them for the
    // current mode.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(playIconColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(playIconColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(playIconColor);
    }
  }

  /**
   * position is a playlist position, and type is a RingtoneManager TYPE_* constant. Live streams
   * cannot be saved as a sound. A ringtone is refused on devices without telephony, while
   * notification and alarm sounds are still allowed there.
   */
  private void startSetRingtoneService(int position, int type) {
    String state = Environment.getExternalStorageState();
    // Checks run in order: storage mounted, a playlist, a valid position, then live stream and
    // telephony; each failure shows a long toast naming the problem.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService receives the item, the playlist's folder and the sound type, and
            // reports back through the RINGTONE_SET and ERROR broadcasts.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.elvezo.kpopmusiccollection.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.elvezo.kpopmusiccollection.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.elvezo.kpopmusiccollection.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The current-time label is also the view the pause blinker toggles.
   */
  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * The item comes from the adapter, so position must be an adapter position. Nothing plays if
   * the adapter or service is missing. The service gets this playlist and autoplay off, and the
   * explicit TRACK_INDEX extra selects the track.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      // The local index is set before the adapter lookup, so the row shows as current even if
      // nothing can play.
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);
      // Built from the service's own play action and class, so it reaches the bound service
      // instance.
      Intent playIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Clearing the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // Starting the service does not connect it; while unbound the same intent is used to bind,
      // and onServiceConnected then refreshes the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }

  private String getSoundTypeName(int type) {
    int resId;
    // Maps a RingtoneManager type to its display name; any other value throws
    // IllegalArgumentException. Every caller in this class passes one of the three types.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  private void setTrackTitle(String text) {
    // statusText changes even when the label cannot be found, so the saved state and the no_track
    // tests stay in step with the intended title.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void expandPlaylist() {
    Intent playlistIntent = new Intent("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio414899_PlaylistManager.class);
    // This expander carries only settings; the track arrays travel by resource id in the intent,
    // the list is published through setCurrentPlaylist before the service starts, and
    // SAVE_AFTER_EXPANDING asks for the result to be written to the json file.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.cacheKey = "Audio414899/playlist_849964_731979_414899";
    expander.expandMode = Playlist.ExpandType.AUTOMATIC;
    // The current shuffle and repeat modes come from preferences.
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerName = getClass().getName();
    Audio414899_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio414899_track_files);
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio414899_track_titles);
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio414899_track_descriptions);
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio414899_track_types);
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.FILENAME", "Audio414899_playlist.json");
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    // The refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides
    // it.
    showRefreshMenu();
  }

  private void refreshList() {
    // Nothing happens before onCreate has found the recycler.
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once, with this activity as all three listeners, and afterwards only
    // receives the new list.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414899));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // The top row saved by savePlaybackState is restored, defaulting to 0.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null) {
      // Autoplay is decided only with a bound service; without it both pending requests stay for
      // onServiceConnected.
      if (audioService != null) {
        boolean playNeeded;
        if (pendingAutoPlayTrack >= 0) {
          // Playback starts when the service is active, or when it is paused on a different list.
          // Example: pendingAutoPlayTrack 3 with the service paused on another list plays track 3;
          // paused on this same list, nothing starts but the request is still consumed.
          boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
          playNeeded = audioService.isActive()
              || audioService.isPaused() && playlistChanged;
          if (playNeeded) {
            playTrack(pendingAutoPlayTrack);
          }
          pendingAutoPlayTrack = -1;
        } else if (autoPlayPending) {
          boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
          playNeeded = audioService.isActive()
              || audioService.isPaused() && playlistChanged;
          if (playNeeded) {
            playTrack(0);
          }
        } else {
          // With no pending request there is nothing more to do.
          return;
        }
        autoPlayPending = false;
      }
    }
  }

  private SharedPreferences getPrefs() {
    // A fixed file name shared by every reader of it, so the stored shuffle and repeat modes are
    // not specific to this list.
    return getSharedPreferences("com.elvezo.kpopmusiccollection.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // The OFF default keeps the mode non-null whenever preferences exist, so the fallbacks below
      // run only without preferences. valueOf throws IllegalArgumentException if the stored text
      // is not a constant name.
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      // Fallback order is the local playlist, then the service, then OFF.
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is the scroll position refreshList restores; NO_POSITION, as
      // with an empty list, becomes 0.
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == RecyclerView.NO_POSITION) {
        i = 0;
      }
      // Activity-private preferences, separate from the shared mode file of getPrefs. Player state
      // and current track are written only when a playlist exists.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", i);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlaybackActive() {
    // True only when both exist and the service plays a list that isSameAs this one; the controls,
    // the service receiver and the prev and next routing all depend on it.
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // From Android 6.0 writing system settings needs the user's grant, read through
    // Settings.System.canWrite; earlier versions need none, so the result is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands this playlist to the service and starts its current index, or index 0 with no
        // playlist, with player type 0.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int i = 0;
          if (playlist != null) {
            i = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.TRACK_INDEX", i);
          playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // With this list playing, prev and next go to the service; otherwise only the highlighted
        // row moves and the list is redrawn, with no sound.
        if (isPlaybackActive()) {
          Intent prevIntent = new Intent(audioService.getPrevAction(),
              null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaybackActive()) {
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle; any mode other than sequential counts as on.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  private void refreshPlayerUi() {
    // Looked up on each call because onStop drops the cached bar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Idle state: disabled bar at 0, both labels at 0:00, the no_track title, blink stopped and
      // the list redrawn.
      if (audioService == null || !isPlaybackActive()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        // Until the service reports a loaded track the bar is enabled but stays at 0.
        if (audioService.isLoaded()) {
          seekBar.setMax(audioService.getDuration());
          // The now-playing text is written only when no title is set or the title shows no_track,
          // so a title set by a broadcast is kept.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlaying());
          }
          String timeText;
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = audioService.getDuration();
          if (duration != -1) {
            timeText = TimeFormatter.format(duration);
          } else {
            timeText = "0:00";
          }
          setTotalTimeText(timeText);
          // The progress updater starts only during playback and then keeps itself going.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each refresh. A user drag seeks the service only while this
        // list plays, but the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser && audioService != null) {
                  if (isPlaybackActive()) {
                    audioService.seekTo(progressValue);
                  }
                  setCurrentTimeText(TimeFormatter.format(progressValue));
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            });
        // Button state follows the service's playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private void savePlaylist() {
    // The list travels through the manager's static current playlist, set just before the SAVE
    // intent is started.
    Intent playlistIntent = new Intent("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.action.SAVE",
        null, this, Audio414899_PlaylistManager.class);
    playlistIntent.putExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.FILENAME", "Audio414899_playlist.json");
    Audio414899_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  void stopBlink() {
    // Without the label the runnable is left alone; otherwise it stops and the label is left
    // visible, whichever phase the blink was in.
    if (blinkRunnable != null) {
      if (timeCurrentView != null) {
        blinkRunnable.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  // For the track-info callbacks ($17, $18): the fields just set are the lookup's result, so the
  // pending lookup is cleared and they start unscrolled; onPrepareDialog copies them into the view
  // when showDialog(2) rebuilds the dialog that refreshTrackInfoView removed.
  void applyTrackInfoFields() {
    pendingTrackInfoTask = null;
    pendingTrackInfoItem = null;
    trackInfoScrollY = 0;
  }

  void refreshTrackInfoView() {
    // Removing dialog 2 makes the next showDialog(2) call onCreateDialog again with a fresh view.
    removeDialog(2);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
  }

  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses its action as group id and the playlist position as item id, and
    // onContextItemSelected switches on the group: 6 track info, 1 ringtone, 2 notification, 3
    // alarm, 4 share.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony; notification and alarm entries do not.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio414899_activity_title);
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
    // Code 50 is the return from the write-settings screen. If the grant is now present and an
    // action is pending, it moves on to the storage permission step; otherwise the pending action
    // is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
          applySoundWithPermission(pendingRequestCode, pendingPermissionTrack);
        }
      } else {
        pendingRequestCode = -1;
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
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem audioItem;
    Intent optionsIntent;
    // The item id is the playlist position set in onItemContextMenu; -1 means no position.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Track info records the item and shows progress dialog 3, whose onPrepareDialog starts the
      // lookup.
      case 6:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.source.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Sound actions first need the grant to write system settings, then storage permission
      // inside applySoundWithPermission; the group id doubles as the action code.
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            applySoundWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            applySoundWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        // Share builds its text with buildNowPlayingText and falls back to the list name, as the
        // share menu item does.
        if (shareMenuEnabled) {
          optionsIntent = null;
          if (playlist != null) {
            AudioItem sharedItem = playlist.getItem(position);
            if (sharedItem != null) {
              String textToShare = buildNowPlayingText(sharedItem);
              if (textToShare.length() == 0) {
                String listName = NameResolver.getAccentName(this, accentColor);
                textToShare = getString(R.string.listening_to, listName);
              }
              optionsIntent = new Intent(Intent.ACTION_SEND);
              optionsIntent.setType("text/plain");
              optionsIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (optionsIntent != null) {
            startActivity(optionsIntent);
          }
        }
        break;
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            applySoundWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      // Groups 14 and 15 both start the track at this position.
      case 14:
      case 15:
        playTrack(position);
        return true;
      case 16:
        // Pause and stop act only when this row is the current track of the list the service
        // plays.
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
          if (playing) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            optionsIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(optionsIntent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
          if (playing) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            optionsIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(optionsIntent);
          }
        }
        break;
      case 18: {
        // For the playing row, playback seeks to 0; with the cache service bound, the stored value
        // for the track's key is set to 0. The list is redrawn when either applied.
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
          if (playing) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
          }
          boolean updateUi = playing;
          if (audioCacheService != null) {
            audioCacheService.setItemValue(playlist.getItemKey(position), 0);
            updateUi = true;
          }
          if (updateUi) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 12:
        // Queues a download for a cacheable, non-live track, directly through the bound cache
        // service or else by a DOWNLOAD intent with autoplay off.
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(track.uri);
            } else {
              Intent downloadIntent = new Intent("com.elvezo.kpopmusiccollection.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.elvezo.kpopmusiccollection.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.elvezo.kpopmusiccollection.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 11:
        // Download then play: a PLAY intent for this position, wrapped in a PendingIntent, is
        // given to the cache service to fire after the download. It carries the playlist id, the
        // manager's action prefix, the title when present and a nested PendingIntent that reloads
        // the playlist json.
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
            // Fresh request codes from PendingIdGenerator keep both PendingIntents distinct, since
            // getService with an equal request code and an equal intent returns the existing
            // PendingIntent.
            int requestId = PendingIdGenerator.nextId();
            String trackTitle = track.title;
            Intent playIntent = new Intent("com.elvezo.kpopmusiccollection.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYLIST_MANAGER_PREFIX",
                Audio414899_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.TITLE", trackTitle);
            }
            Intent playlistIntent = Audio414899_PlaylistManager.createLoadIntent(this, "Audio414899_playlist.json");
            PendingIntent loadIntent = PendingIntent.getService(this, PendingIdGenerator.nextId(),
                playlistIntent, 0);
            playIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYLIST_LOAD_INTENT", loadIntent);
            PendingIntent pendingAction = PendingIntent.getService(this, requestId, playIntent, 0);
            if (pendingAction != null) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true, pendingAction);
              } else {
                Intent downloadIntent = new Intent("com.elvezo.kpopmusiccollection.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.elvezo.kpopmusiccollection.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.elvezo.kpopmusiccollection.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.elvezo.kpopmusiccollection.extra.AUTOPLAY_INTENT", pendingAction);
                startService(downloadIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 19:
        // Deleting goes through the bound cache service, or a DELETE intent when it is not bound.
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(track.uri);
            } else {
              Intent deleteIntent = new Intent("com.elvezo.kpopmusiccollection.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.elvezo.kpopmusiccollection.extra.FROM_URI", track.uri);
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
    super.onCreate(savedInstanceState);
    // Kept for registering and unregistering the receivers in onStart and onStop.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio414899_activity_title);
    // The music controls layout is inflated into the stub; setInflatedId(NO_ID) leaves the
    // inflated root with the id from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes never alter the recycler's own size, so fixed size is declared.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = NameResolver.getAccentColor(this);
    }
    boolean pendingTrackInfo;
    // Restores the dialog and menu state written by onSaveInstanceState; a saved pending item
    // means a lookup was running, so it counts like a shown dialog when the load age is chosen
    // below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        pendingTrackInfo = true;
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
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      pendingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is already loading or expanding, no new request is sent and its broadcast
    // supplies the list. On a fresh start expandability is computed here; after recreation the
    // restored value is kept.
    if (Audio414899_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasResourceTracks(this,
            R.array.Audio414899_track_types, R.array.Audio414899_track_files);
        refreshNeeded = playlistExpandable;
      }
      // An expansion in progress restarts the spinner, deferred through refreshPending when the
      // menu is not built yet.
      if (Audio414899_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    } else {
      playlistExpandable = Playlist.hasResourceTracks(this,
          R.array.Audio414899_track_types, R.array.Audio414899_track_files);
      // Expandable lists come from the json file.
      if (playlistExpandable) {
        refreshNeeded = true;
        // reload at once while track info is being shown or fetched
        long maxAgeMilliSecs = !showingTrackInfo && !pendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylistFromFile(maxAgeMilliSecs);
      } else {
        // Otherwise the list is built in place from the four resource arrays and shown at once,
        // using the same cache key as expandPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio414899/playlist_849964_731979_414899";
        expander = expander.withTracks(this,
            R.array.Audio414899_track_files,
            R.array.Audio414899_track_titles,
            R.array.Audio414899_track_descriptions,
            R.array.Audio414899_track_types);
        expander.expandMode = Playlist.ExpandType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadInto(this, adContentLayout);
    // The display rotation at creation is recorded.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      defaultDisplayRotation = display.getRotation();
    }
    // The marker value makes applyToolbarColors take its colours from the toolbar theme until
    // onToolbarSwatchReady supplies a title colour.
    applyToolbarColors(0xFFFFFFFF);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
      // onSaveInstanceState; OK and cancel clear showingTrackInfo so a recreated activity does not
      // show it again.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog aborts the running lookup and forgets the item; with no
        // task running the dialog just closes.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTrackInfoTask != null) {
              pendingTrackInfoTask.cancel(true);
              pendingTrackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is pinned to the toolbar with its icon; with share disabled the item is removed.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only when refreshNeeded; a spinner requested before the menu existed
    // starts now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshMenu();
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
    LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadInto(this, adContentLayout);
  }

  @Override
  protected void onDestroy() {
    // The lookup is cancelled, and the pending item and service reference are dropped.
    if (pendingTrackInfoTask != null) {
      pendingTrackInfoTask.cancel(true);
      pendingTrackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean consumed = false;
    if (id == R.id.goto_current_track) {
      // Scrolls to the current track only while this list plays and the service is not stopped.
      if (isPlaybackActive() && audioService.getState() != AudioService.PlaybackState.Stopped) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      consumed = true;
    } else if (id == R.id.refresh) {
      // Scroll position and current track are saved before the list is rebuilt.
      savePlaybackState();
      expandPlaylist();
      consumed = true;
    } else if (id == R.id.shuffle_mode_on) {
      // The shuffle entries leave consumed false, so the superclass also sees them and decides the
      // return value.
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.repeat_mode_off) {
      // Repeat entries need a playlist; without one they fall through to the superclass.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(stopIntent);
      }
      consumed = true;
    } else if (id == R.id.share) {
      // The share text comes from the service's now-playing text plus the URL when a track is
      // loaded, otherwise from the playlist's current item, and finally from the list name.
      String textToShare = "";
      if (audioService != null && audioService.isLoaded()) {
        String trackTitle = audioService.getNowPlaying();
        // The no_track placeholder is never shared as a title.
        if (trackTitle != null && trackTitle.length() > 0
            && !trackTitle.equals(getString(R.string.no_track))) {
          textToShare = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null) {
          if (currentItem.hasUrl()) {
            if (textToShare.length() > 0) {
              textToShare += " ";
            }
            textToShare += currentItem.uri;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        textToShare = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (textToShare.length() == 0) {
        String listName = NameResolver.getAccentName(this, accentColor);
        textToShare = getString(R.string.listening_to, listName);
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
      startActivity(shareIntent);
      consumed = true;
    }
    if (!consumed) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves scroll position, player state and current track each time the activity leaves the
    // foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section's heading, divider and text are shown or hidden together, depending on
      // whether its value is empty; a missing title shows track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The saved scroll offset is applied in a posted runnable, so it runs after the text
              // has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts a lookup each time it is prepared; with no pending item it closes with an
      // error toast.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // Live streams are read by HtmlMetadataTask unless the uri equals the value whose last
        // lookup failed, in which case the dialog shows only title and description at once.
        if (item.source.isLiveStream()) {
          if (isHtmlChanged(item.uri)) {
            pendingTrackInfoItem = item;
            LoadListener<String, ResolvedTrack> loadListener =
                new LoadListener<String, ResolvedTrack>() {
                  @Override
                  public void onBackgroundLoadError(String html) {
                    // On failure the fetched text is remembered in lastBadHtml; if TemplateHandler
                    // extracts a message, it is shown as the description with an error track,
                    // otherwise a toast reports the failure.
                    pendingTrackInfoTask = null;
                    lastBadHtml = html;
                    String status = null;
                    if (html != null) {
                      TemplateHandler handler = new TemplateHandler(Audio414899.this);
                      status = handler.getTemplateText(html);
                    }
                    if (status != null) {
                      pendingTrackInfoItem = null;
                      item.description = status;
                      ResolvedTrack track = ResolvedTrack.forError();
                      showTrackInfo(item, track);
                    } else {
                      pendingTrackInfoItem = null;
                      if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                          @Override
                          public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio414899.this,
                                R.string.unable_to_retrieve_track_info, Toast.LENGTH_LONG).show();
                          }
                        });
                      }
                    }
                  }

                  @Override
                  public void onLoad(ResolvedTrack resolved) {
                    // On success the resolved track goes to showTrackInfo, which also closes the
                    // progress dialog.
                    pendingTrackInfoTask = null;
                    showTrackInfo(item, resolved);
                  }
                };
            HtmlMetadataTask task = new HtmlMetadataTask(loadListener);
            pendingTrackInfoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            ResolvedTrack track = ResolvedTrack.empty();
            showTrackInfo(item, track);
          }
        } else {
          // Other items are resolved as a playlist: assets by AssetInfoTask on an opened file
          // descriptor, anything else by ItemInfoLoader on the uri.
          pendingTrackInfoItem = item;
          LoadListener<ResolvedPlaylist, List<ResolvedTrack>> loadListener =
              new LoadListener<ResolvedPlaylist, List<ResolvedTrack>>() {
                @Override
                public void onBackgroundLoadError(ResolvedPlaylist rPlaylist) {
                  String status = null;
                  pendingTrackInfoTask = null;
                  if (rPlaylist != null && rPlaylist.data != null) {
                    TemplateHandler handler = new TemplateHandler(Audio414899.this);
                    status = handler.getTemplateText(rPlaylist.data);
                  }
                  // A template message is shown only when the resolved playlist contains some item
                  // with a non-empty uri; otherwise the failure toast appears.
                  if (status != null) {
                    String url = null;
                    for (AudioItem audioItem : rPlaylist.content) {
                      if (audioItem != null && audioItem.uri != null
                          && audioItem.uri.length() > 0) {
                        url = audioItem.uri;
                        break;
                      }
                    }
                    if (url != null) {
                      pendingTrackInfoItem = null;
                      item.description = status;
                      ResolvedTrack track = ResolvedTrack.forError();
                      showTrackInfo(item, track);
                    } else {
                      pendingTrackInfoItem = null;
                      if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                          @Override
                          public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio414899.this,
                                R.string.unable_to_retrieve_track_info, Toast.LENGTH_LONG).show();
                          }
                        });
                      }
                    }
                  } else {
                    pendingTrackInfoItem = null;
                    if (uiHandler != null) {
                      uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                          removeDialog(3);
                          Toast.makeText(Audio414899.this,
                              R.string.unable_to_retrieve_track_info, Toast.LENGTH_LONG).show();
                        }
                      });
                    }
                  }
                }

                @Override
                public void onLoad(List<ResolvedTrack> resolved) {
                  pendingTrackInfoTask = null;
                  int count = 0;
                  // The first non-empty track with audio or video wins. Example: results [empty,
                  // text-only, audio] show the audio track; [empty, text-only] count 1 and show
                  // the basic info; an empty list or only empties give the failure toast.
                  for (ResolvedTrack track : resolved) {
                    if (track != null && track != ResolvedTrack.empty()) {
                      ++count;
                      if (track.audio || track.video) {
                        showTrackInfo(item, track);
                        return;
                      }
                    }
                  }
                  if (count != 0) {
                    ResolvedTrack track = ResolvedTrack.empty();
                    showTrackInfo(item, track);
                    return;
                  }
                  pendingTrackInfoItem = null;
                  if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio414899.this,
                            R.string.unable_to_retrieve_track_info, Toast.LENGTH_LONG).show();
                      }
                    });
                  }
                }
              };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(loadListener);
            pendingTrackInfoTask = task;
            try {
              String url = item.uri;
              // Before a restored screen has its list back, the assets folder of a built list is used.
              String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
              if (folder != null && !"".equals(folder)) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens the uri as it is.
                url = folder + "/" + url;
              }
              AssetFileDescriptor assetFd = getAssets().openFd(url);
              task.execute(new AssetFileDescriptor[]{assetFd});
            } catch (IOException e) {
              // A missing or unreadable asset ends the lookup with the same toast as the other
              // failures.
              e.printStackTrace();
              pendingTrackInfoTask = null;
              pendingTrackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    Toast.makeText(Audio414899.this, R.string.unable_to_retrieve_track_info, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            ItemInfoLoader loader = new ItemInfoLoader(loadListener);
            pendingTrackInfoTask = loader;
            loader.execute(new String[]{item.uri});
          }
        }
      } else {
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Audio414899.this, R.string.unable_to_retrieve_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu item matching the stored mode each time the menu opens; any shuffle mode
    // other than sequential checks the shuffle-on item.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        int checkedId = 0;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_off;
        } else {
          checkedId = R.id.shuffle_mode_on;
        }
        MenuItem modeItem = shuffleSubMenu.findItem(checkedId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        int checkedId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
        }
        MenuItem modeItem = repeatSubMenu.findItem(checkedId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Request codes 1 to 3 are the action codes from applySoundWithPermission; a grant runs the
      // action for the stored position, and a denial does nothing. Pending state is cleared for
      // every code, including those passed to the superclass.
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    AdLoader.resume();
    // Expandable lists are refreshed on return: an expanded list is expanded again, a saved one is
    // reloaded with a one-day age limit, and any other status leaves the list as it is.
    if (playlistExpandable) {
      PlaylistStatus status = Audio414899_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
        loadPlaylistFromFile(maxAgeMilliSecs);
      }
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
    // Keys match those read in onCreate. The scroll offset is read from the live view and written
    // only while dialog 2 is shown.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Player type is read from preferences again on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // The playback service is bound with its START action and player type 0; serviceBinding blocks
    // a second bind until onStop.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent bindIntent = new Intent("com.elvezo.kpopmusiccollection.audio.action.START",
          null, this, AudioService.class);
      bindIntent.putExtra("com.elvezo.kpopmusiccollection.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // bindService returns whether the bind began, so cacheServiceBound is true before the
      // connection arrives and onStop unbinds even then.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered once per start; onStop unregisters it and nulls the field, so
    // the next start registers it again.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.elvezo.kpopmusiccollection.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.elvezo.kpopmusiccollection.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // The controls are drawn now with whatever state exists; when the service connects,
    // onServiceConnected draws them again.
    refreshPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio414899_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // A running cache sync is cancelled; its loop checks isCancelled before each track.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding resets both flags, so the next onStart binds again. A bind still pending is undone
    // too.
    if (serviceBound || serviceBinding) {
      unbindService(playbackServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped and found again on next use; hideRefreshMenu also clears
    // refreshPending.
    trackTitleView = null;
    seekBar = null;
    hideRefreshMenu();
  }

  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
    // 0xFFFFFFFF means no swatch: the pane keeps its background, but the colours are still
    // recomputed from the title colour.
    if (swatchColor != 0xFFFFFFFF) {
      toolbarSwatchColor = swatchColor;
      LinearLayout bottomPane = (LinearLayout) findViewById(R.id.music_controls);
      if (bottomPane != null) {
        bottomPane.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColors(swatchTitleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void showRefreshMenu() {
    // With the menu item present the spinner starts now and nothing is deferred; without it
    // refreshPending records the request for onCreateOptionsMenu.
    boolean starting = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      starting = false;
    }
    refreshPending = starting;
  }

  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on devices without
    // a phone radio, counts as none.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Runs in the background to bring each playlist track's cache record in line with the files on
   * disk and with playback, then redraws the list when anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio414899 outerActivity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      // Without both a playlist and the cache service there is nothing to reconcile, and the
      // result is false.
      if (outerActivity.playlist != null && outerActivity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.keepCachedFiles();
        boolean downloadEnabled = CacheSettings.shouldAutoQueue();
        if (outerActivity.audioService != null) {
          boolean playingPlaylist = outerActivity.playlist.isSameAs(outerActivity.audioService.getPlaylist());
          // When the service plays another list, tracks are compared against AudioItem.empty()
          // instead of the service's item.
          AudioItem currentItem = playingPlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
          int n = outerActivity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem track = outerActivity.playlist.getItem(i);
            if (track != null) {
              String url = track.uri;
              boolean isCurrentItem = track.sameTrackAs(currentItem);
              if (outerActivity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(url);
                // A pinned record keeps its pin only if caching is enabled and its file exists;
                // otherwise it is unpinned.
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  if (cacheEnabled) {
                    if (outerActivity.audioCacheService != null) {
                      if (cacheItem.path != null && cacheItem.path.length() > 0) {
                        File file = new File(outerActivity.audioCacheService.getCachePath(cacheItem.path));
                        fileExists = file.exists();
                      }
                    }
                  }
                  if (!fileExists) {
                    outerActivity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                  // A downloaded record with its file present is pinned; with the file missing or
                  // caching disabled it falls back to NONE. Either way the list counts as changed.
                  boolean fileExists = false;
                  if (cacheEnabled) {
                    if (outerActivity.audioCacheService != null) {
                      if (cacheItem.path != null && cacheItem.path.length() > 0) {
                        File file = new File(outerActivity.audioCacheService.getCachePath(cacheItem.path));
                        fileExists = file.exists();
                      }
                    }
                  }
                  if (!fileExists) {
                    outerActivity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                  } else {
                    outerActivity.audioCacheService.setItemFlag(url, true);
                  }
                  changed = true;
                }
                CacheItem.CacheItemState state = cacheItem.state;
                // Queued records are queued again when auto-queue is on and the track is cacheable
                // and not live; a PLAYING or STREAMING record that is not the current track of the
                // playing list becomes STOPPED.
                if (downloadEnabled && state == CacheItem.CacheItemState.QUEUED) {
                  if (track.isCacheable() && !track.source.isLiveStream()) {
                    outerActivity.audioCacheService.queueDownload(track.uri);
                  }
                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                  if (!playingPlaylist || !isCurrentItem) {
                    outerActivity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's record then follows the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused.
              if (playingPlaylist && isCurrentItem) {
                if (outerActivity.audioService.isPlaying()) {
                  CacheItem.CacheItemState state;
                  if (outerActivity.audioService.isStreaming()) {
                    state = CacheItem.CacheItemState.STREAMING;
                  } else {
                    state = CacheItem.CacheItemState.PLAYING;
                  }
                  outerActivity.audioCacheService.setItemStatus(url, state);
                  changed = true;
                } else if (outerActivity.audioService.isPaused()) {
                  outerActivity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the playback service only the file checks run.
          int n = outerActivity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem track = outerActivity.playlist.getItem(i);
            if (track != null) {
              String url = track.uri;
              if (outerActivity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(url);
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  if (cacheEnabled) {
                    if (outerActivity.audioCacheService != null) {
                      if (cacheItem.path != null && cacheItem.path.length() > 0) {
                        File file = new File(outerActivity.audioCacheService.getCachePath(cacheItem.path));
                        fileExists = file.exists();
                      }
                    }
                  }
                  if (!fileExists) {
                    outerActivity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (cacheEnabled) {
                    if (outerActivity.audioCacheService != null) {
                      if (cacheItem.path != null && cacheItem.path.length() > 0) {
                        File file = new File(outerActivity.audioCacheService.getCachePath(cacheItem.path));
                        fileExists = file.exists();
                      }
                    }
                  }
                  if (!fileExists) {
                    outerActivity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                  } else {
                    outerActivity.audioCacheService.setItemFlag(url, true);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (outerActivity.playlist != null) {
        if (outerActivity.audioCacheService == null) {
        }
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The list is redrawn only if some record changed and the task was not cancelled.
      boolean changed = ((Boolean) result).booleanValue();
      if (!isCancelled() && changed) {
        if (outerActivity.recyclerView != null) {
          RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays some other list, so its state never reaches
      // these controls.
      if (!isPlaybackActive()) {
        return;
      }
      if ("com.elvezo.kpopmusiccollection.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.elvezo.kpopmusiccollection.extra.STATE");
        intent.getIntExtra("com.elvezo.kpopmusiccollection.extra.PLAYER_TYPE", 0);
        // The state name must be a PlaybackState constant for valueOf to succeed.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the new title and the pause button, with the position reset to 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlaying());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            // A stop blanks the title unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing redraws everything, which also restarts the progress updater.
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          // Paused shows the play button and starts the time label blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkRunnable != null) {
              blinkRunnable.start();
            }
            break;
        }
        // Every state change redraws the rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.elvezo.kpopmusiccollection.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.elvezo.kpopmusiccollection.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.elvezo.kpopmusiccollection.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.elvezo.kpopmusiccollection.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track; a non-empty one is blanked when the service is stopped
        // and the label already shows something other than no_track.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
      } else if ("com.elvezo.kpopmusiccollection.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.elvezo.kpopmusiccollection.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.elvezo.kpopmusiccollection.extra.ERROR_MESSAGE");
        // An error message replaces the title.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvezo.kpopmusiccollection.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.elvezo.kpopmusiccollection.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced, so it compares against the old list; a service
        // with no list also counts.
        boolean wasPlaying = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Modes from preferences override whatever the loaded list carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio414899_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order: service sync, list view, indicators, save back to file, then the service gets
          // the new object if it was on the old list.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // The controls are redrawn and the pause blink restarted for the new object.
          refreshPlayerUi();
          if (audioService != null && isPlaybackActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkRunnable != null) {
                blinkRunnable.start();
              }
            }
          }
        }
      } else if ("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable file the list is expanded from resources instead.
        expandPlaylist();
      } else if ("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, without saving back and without the control refresh; the
        // spinner stops whether or not a list arrived.
        boolean wasPlaying = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio414899_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshMenu();
      } else if ("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.elvezo.kpopmusiccollection.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only an expansion error stops the spinner; load and save errors change nothing here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
