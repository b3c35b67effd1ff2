/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, while a
 * bound AudioCacheService keeps downloaded copies. The playlist is either built from resource
 * arrays in onCreate or loaded and expanded by Audio449042_PlaylistManager. The manager's local
 * broadcasts install that playlist here, and syncPlaylistWithService hands it to the service.
 * onStart binds both services and registers three local receivers, and onStop unbinds and
 * unregisters them again, so every use of a service must cope with a null or stale reference.
 * Shuffle and repeat modes live in shared preferences, and setting a track as a sound passes
 * through a write-settings step and then a storage permission step.
 */
package com.BrimeVik.munroe;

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
import java.util.ArrayList;

/**
 * Audio playlist activity: lists the tracks, controls the audio service and lets tracks be shared,
 * cached or set as ringtone, notification or alarm sound.
 */
public class Audio449042 extends AndromoActivity implements View.OnClickListener,
													   PlaylistAdapter.ItemListener,
													   PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	/** The parent resolver shared by the audio activities. */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/** Background color of the music controls. */
	private int controlsColor;

	/** Text last shown as track title. */
	private String statusText;

	/**
	 * Filled from the binder in playbackConnection and cleared in onDestroy. It stays null until
	 * binding completes, so each caller checks it before use.
	 */
	private AudioService audioService;
	/**
	 * The three receivers are created and registered in onStart, then unregistered and nulled in
	 * onStop, so a non-null value means the receiver is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from the cache connection's onServiceConnected until onStop unbinds. onStart binds the
	 * cache service only while this is false.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service, possibly null. When it is null, the context menu download and delete
	 * actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started once per cache connection and cancelled in onStop, so it stops walking the playlist
	 * when the activity stops.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Inflated each time onCreateDialog builds the track info dialog. updateTrackInfoViews reads
	 * it, and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;

	/** The scroll Y used when showing the description. */
	int trackInfoScrollY;

	/** Title used in track info dialog. */
	String trackInfoTitle;

	/** Album info used in track info dialog. */
	String trackInfoAlbum;

	/** Artist info used in track info dialog. */
	String trackInfoArtist;

	/** Year info used in track info dialog. */
	String trackInfoYear;

	/** Shoutcast info used in track info dialog. */
	String trackInfoShoutcast;

	/** Description used in track info dialog. */
	String trackInfoDescription;

	/** Item whose info is being retrieved. */
	AudioItem pendingInfoItem;
	/**
	 * Background metadata fetch started in onPrepareDialog for dialog 3. showTrackInfo clears it,
	 * while the progress dialog's cancel and onDestroy cancel it.
	 */
	InfoTask infoTask;
	/**
	 * Saved and restored under the key LastBad7Html. isNewHtml compares an item's url with it, and
	 * a stream whose url equals it gets TrackResult.none() at once instead of a new
	 * StreamInfoTask.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than being built in onCreate.
	 * It turns on saving in onStop and reloading in onRestart, and it survives recreation through
	 * the saved state.
	 */
	private boolean playlistExpandable;

	/** Play the first track once the service and playlist are ready. */
	private boolean autoPlayPending;

	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * The list of tracks. Its adapter is a PlaylistAdapter, set only by refreshAdapter, and
	 * several methods cast to that type.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Restores the scroll position from listIndex in refreshAdapter and reports the first fully
	 * visible row to savePreferences.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action, present only when onCreateOptionsMenu kept it. While it is null,
	 * showRefreshItem only records the request.
	 */
	private MenuItem refreshItem;
	/**
	 * Means refresh progress should be shown once the refresh item exists. onCreateOptionsMenu
	 * acts on it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is set true whenever the playlist is
	 * found to be expandable.
	 */
	private boolean needRefresh;

	/** Show track info dialog when recreation finishes. */
	boolean showingTrackInfo;

	/** The current playlist. */
	private Playlist playlist;
	private FileDownloadTask sourceTask;

	/** Shows the position within the current track. */
	private SeekBar progressBar;
	/**
	 * Looked up lazily by setCurrentTime and also shown and hidden by the blink task.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled in onStop and playTrack so setTrackTitle looks it up again. updateServiceUi also
	 * treats a null value as leave to overwrite the title.
	 */
	private TextView titleView;
	/**
	 * updatePlayPauseButtons shows one of the play and pause buttons and hides the other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** App id used for the share text. */
	int appId = -1;

	/** Request code of the pending permission request. */
	private int permissionRequestCode = -1;

	/** The item index for the pending permission request. */
	private int permissionItemIndex = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Toast used by showToast. */
	private Toast toast = null;

	/** Color of the player controls. */
	private int primaryColor = -536870913;

	/** Color of the repeat and shuffle indicators when off. */
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
	 * marks a bind request in flight, so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each flag gates one context menu entry (ringtone, notification, alarm, share) or the share
	 * action of the options menu. All start true.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

	/** Used by blinkTask. */
	private boolean blinkVisible = false;

	/** The UI handler. */
	private final Handler uiHandler = new Handler();

	/** Last display rotation. */
	private int lastRotation = -1;

	/** Track to play when the playlist is opened. */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs on each connection. It adopts the bound service, refreshes the controls and
		// reconciles the two playlists before any pending auto play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// serviceReference.get() may give null, and each later step checks audioService before
			// using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateServiceUi();
			// When the service is already paused on this playlist, the current time starts
			// blinking just as a Paused broadcast would make it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches ours replaces the activity's copy, so
				// the list and the service share one object and its current index. A non-empty
				// playlist that does not match is left untouched in the service.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						// Use the service's instance of the same playlist
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					// An absent or empty service playlist is replaced by ours without auto start,
					// so nothing plays until a play request arrives.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit AutoPlayTrack from the launching intent wins over the pending
				// first-track play. For example, AutoPlayTrack 3 plays track 3, and both requests
				// are then cleared so each fires once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Repaints shuffle and repeat from the stored modes, since applyThemeColors gave both
			// indicators the secondary color.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here. audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the shared cache service at this activity's cache file, merges the activity's own
		// cache file into it, then starts the cache sync.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			AudioCacheService instance = cacheService;
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				// If a cache is already in memory under another name, there are two cases. With no
				// current name it is adopted as is; otherwise it is registered and saved under its
				// old name before the switch, so its entries are written out before the file
				// changes.
				if (instance.cache != null) {
					if (!cacheFilename.equals(instance.currentFilename)) {
						if (instance.currentFilename == null || instance.currentFilename.length() <= 0) {
							instance.setCurrentFile(cacheFilename, true);
						}
						// Swap files
						else {
							AudioCacheService.registerCache(instance.currentFilename, instance.cache);
							instance.saveCache(instance.currentFilename);
							instance.setCurrentFile(cacheFilename, false);
						}
					}
				}
				else {
					// With no cache in memory the file is simply selected, passing false instead
					// of the true used when adopting an unnamed cache.
					instance.setCurrentFile(cacheFilename, false);
				}
			}

			// Merge in this activity's cache file, if any
			String activityCacheFilename = "Audio449042_cache.dat";
			// The merge runs in AudioCacheLoader only when the file is not marked as not found and
			// differs from the current cache file. The MERGE_AND_DELETE extra is set to true for
			// it.
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(instance, activityCacheFilename)
					&& !activityCacheFilename.equals(instance.currentFilename)) {
				Intent intent = new Intent(instance, AudioCacheLoader.class);
				intent.putExtra("com.BrimeVik.munroe.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.BrimeVik.munroe.extra.MERGE_AND_DELETE", true);
				instance.startService(intent);
			}
			// The sync task needs cacheService, so it starts only here, once the connection is up.
			// Its activity field must be set before execute.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio449042.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clearing cacheBound makes the next onStart bind the cache service again.
			cacheBound = false;
			sourceTask = null;
		}
	};

	/** Blinks the current time while paused. */
	private BlinkTask blinkTask = new BlinkTask(
			new Runnable() {
				@Override
				public final void run() {
					// Each run flips the current time between visible and invisible, with
					// blinkVisible holding the state to apply next. stopBlink forces the label
					// back to visible.
					if (Audio449042.this.currentTimeView != null) {
						if (Audio449042.this.blinkVisible) {
							Audio449042.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						else {
							Audio449042.this.currentTimeView.setVisibility(View.INVISIBLE);
						}
						Audio449042.this.blinkVisible = !Audio449042.this.blinkVisible;
					}
				}
			}
	);

	/** Monitors the service position and updates the seek bar accordingly. */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Moves the seek bar and time label to the service position once a second while audio
			// plays.
			if (Audio449042.this.audioService != null) {
				if (Audio449042.this.progressBar != null) {
					int position = Audio449042.this.audioService.getPosition();
					// A position of -1 means no position, so the label shows 0:00 instead of a
					// formatted time.
					if (position != -1) {
						Audio449042.this.progressBar.setProgress(position);
						Audio449042.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio449042.this.progressBar.setProgress(position);
						Audio449042.this.setCurrentTime("0:00");
					}
					// Reposts itself only while playing, so the loop ends on pause or stop and
					// updateServiceUi restarts it.
					if (Audio449042.this.audioService.isPlaying()) {
						Audio449042.this.progressBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses
	 * where present, then the url if showsUrl. The result is wrapped in the listening_to string.
	 * For title Song, artist Ann and year 1999, the inner text is Song (Ann, 1999).
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String itemTitle = "";
		if (currentItem != null) {
			String currentTitle = currentItem.title;
			if (currentTitle != null && currentTitle.length() > 0) {
				String artist = currentItem.artist, album = currentItem.album, year = currentItem.year;
				boolean hasArtist = artist != null && artist.length() > 0,
						hasAlbum = album != null && album.length() > 0, hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty. With album Blue and year 2001 but no artist the text is Song (Blue,
				// 2001); with year alone it is Song (2001).
				if (hasArtist || hasAlbum || hasYear) {
					String info = currentTitle + " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							info += year;
						}
					}
					else {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					}
					currentTitle = info + ")";
				}
				// When the item shows its url, the url follows the built title after one space.
				if (currentItem.showsUrl()) {
					itemTitle = (currentTitle.length() > 0 ? currentTitle + " " : currentTitle) + currentItem.url;
				}
				else {
					itemTitle = currentTitle;
				}
			}
			else {
				// Without a title the url alone is used. With neither a title nor a url the result
				// stays empty.
				String url = currentItem.url;
				if (url != null && url.length() > 0) {
					itemTitle = currentItem.url;
				}
			}
		}
		// The caller treats an empty result as missing, so an item with neither title nor url gives "".
		return itemTitle.length() == 0 ? "" : this.getString(R.string.listening_to, itemTitle);
	}

	/**
	 * Stores the request type and item index first, so the dialog, permission and activity result
	 * callbacks can finish the job later. Types 1, 2 and 3 map to ringtone, notification and alarm
	 * in the switch below.
	 */
	private void requestSoundPermission(int type, int itemIndex) {
		this.permissionRequestCode = type;
		this.permissionItemIndex = itemIndex;
		// Without storage permission the method only asks. It shows a rationale dialog when
		// Android says one should be shown; otherwise it requests directly, with the type as the
		// request code that onRequestPermissionsResult maps back to a sound type.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio449042.this.permissionRequestCode = -1;
								Audio449042.this.permissionItemIndex = -1;
								break;

							// OK requests the permission with the stored type as the request code.
							// Cancel, any other button and a dialog cancel all clear the pending
							// request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio449042.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio449042.this.permissionRequestCode);
								break;

							default:
								Audio449042.this.permissionRequestCode = -1;
								Audio449042.this.permissionItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio449042.this.permissionRequestCode = -1;
						Audio449042.this.permissionItemIndex = -1;
					}
				};
				this.showConfirmDialog(message, onClick, onCancel);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// With permission already granted the item is set at once, and the pending request is
		// cleared afterwards whatever the type was.
		switch (type) {
			case 1:
				this.setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				this.setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				this.setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is in
	 * milliseconds, for example 86400000 for one day.
	 */
	private void loadPlaylist(long maxAge) {
		String filename = "Audio449042_playlist.json";
		Intent intent = new Intent("com.BrimeVik.munroe.Audio449042.PlaylistManager.action.LOAD", null, this, Audio449042_PlaylistManager.class);
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/** Fills the track info dialog fields from the item and the retrieved metadata. */
	private void fillTrackInfo(AudioItem item, TrackResult trackResult) {
		// A real metadata result puts its description under the title after a blank line. It also
		// builds a five-line status: online state, current and unique listeners, peak, maximum and
		// bitrate.
		String status;
		// TrackResult.none() is compared by identity, so only that instance counts as having no
		// result.
		if (trackResult != null && trackResult != TrackResult.none()) {
			String lineBreak = System.getProperty("line.separator");
			this.trackInfoTitle = trackResult.getDescription().length() > 0 ? item.title + lineBreak + lineBreak + trackResult.getDescription() : item.title;
			status = new StringBuilder()
					.append(this.getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))).append(lineBreak)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners))).append(lineBreak)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners))).append(lineBreak)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate)))
					.toString();
		}
		else {
			this.trackInfoTitle = item.title;
			status = "";
		}
		// Artist, album and year are always emptied here, so updateTrackInfoViews hides those
		// rows. Only the title, shoutcast status and description rows can show.
		this.trackInfoShoutcast = status;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Completion callback of every info task. The task fields are cleared at once, and the dialog
	 * work is posted to the UI handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
		this.infoTask = null;
		this.pendingInfoItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio449042.this.removeDialog(3);
					Audio449042.this.fillTrackInfo(item, trackResult);
					Audio449042.this.trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the views through updateTrackInfoViews only while it is set. The
					// progress dialog 3 is removed before this.
					Audio449042.this.showingTrackInfo = true;
					Audio449042.this.showDialog(2);
					Audio449042.this.isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Shuffle draws the indicator in the primary color and keeps its current image. Sequential and
	 * any other mode show the plain shuffle icon in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;

				case SHUFFLE:
					color = this.primaryColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's and the service's playlist, repaints the
	 * indicator, persists the mode as PLAYLIST_MODE and toasts a non-empty message. Menu callers
	 * pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean orderCopied = false;
				// The service copies the activity's shuffle order when the sizes agree, so the
				// list and playback follow one order. For 10 shuffled tracks against 10 service
				// items the order is copied; against 12 items the service shuffles on its own.
				if (this.playlist != null) {
					// Keep the service in the same shuffle order as the list
					if (this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
							|| this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
						orderCopied = true;
					}
				}
				if (!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference before returning, so a later getShuffleMode reads
				// the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Off uses the plain repeat icon in the secondary color. One track uses the repeat-one icon
	 * and all tracks the plain icon, both ending in the primary color through the filter applied
	 * after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.primaryColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = this.primaryColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, repaints the indicator and
	 * stores it as REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. A back
	 * press or outside touch reaches onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Shows play unless the service is playing this activity's playlist. For example, while the
	 * service plays another playlist, isPlaying true still leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean paused = !(isPlaying && this.isPlayingThisPlaylist());

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (paused) {
				this.playButton.setVisibility(View.VISIBLE);
			}
			else {
				this.playButton.setVisibility(View.GONE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (paused) {
				this.pauseButton.setVisibility(View.GONE);
			}
			else {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise it checks
	 * the file at the path the service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/** Empties the track info fields. */
	void clearTrackInfo() {
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
	}

	/** Shows newly set track info fields with the description scrolled to the top. */
	void applyTrackInfoFields() {
		this.trackInfoScrollY = 0;
	}

	/** Returns true if the url differs from the last one that gave bad HTML. */
	private boolean isNewHtml(String url) {
		// A null url never counts as new, so such a stream item gets an empty result instead of a
		// stream info task.
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Asks first in a dialog, then opens the system write-settings screen for this package with
	 * request code 50. onActivityResult continues to the storage permission step if writing is now
	 * allowed.
	 */
	private void requestSettingsPermission(int type, int itemIndex) {
		this.permissionRequestCode = type;
		this.permissionItemIndex = itemIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio449042.this.permissionRequestCode = -1;
						Audio449042.this.permissionItemIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.BrimeVik.munroe");
						intent.setData(uri);
						Audio449042.this.startActivityForResult(intent, 50);
						break;

					default:
						Audio449042.this.permissionRequestCode = -1;
						Audio449042.this.permissionItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio449042.this.permissionRequestCode = -1;
				Audio449042.this.permissionItemIndex = -1;
			}
		};
		this.showConfirmDialog(message, onClick, onCancel);
	}

	/** Hands the newly loaded playlist to the service, keeping the service's current track selected. */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Hands a freshly loaded or expanded playlist to the service, first moving its current
		// index to the track the service is on. When the service has no playlist, the new one is
		// simply handed over.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				Playlist current = this.playlist;
				// same holds when the activity's playlist is the service's own object or equal to
				// it in all ten compared fields. In that case only the player state is copied.
				boolean same = true;
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.expansionMode, current.expansionMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				if (!same) {
					// A differing service playlist that does not match the new one is left alone,
					// and the new playlist is not handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it points at the service's current
					// item. Otherwise the new list is searched first for an equal item, then for
					// an item whose url matches ignoring case.
					int index = servicePlaylist.currentIndex();
					found: {
						if (index == -1 || !AudioItem.matches(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
							AudioItem currentItem = this.audioService.getCurrentItem();
							if (currentItem != null) {
								byItem: {
									if (newPlaylist.items != null && currentItem != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (currentItem.equals(newPlaylist.items.get(index))) {
												break byItem;
											}
										}
									}
									index = -1;
								}
								// Url fallback example: a current item with url a.mp3 and an entry
								// A.MP3 at the third position give index 2.
								if (index == -1) {
									String url = currentItem.url;
									if (newPlaylist.items != null && url != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
												break found;
											}
										}
										index = -1;
									}
									else {
										index = -1;
									}
								}
							}
							else {
								index = -1;
							}
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state, so the list shows the
				// same state as the player.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Displays a toast with the given text.
	 *
	 * @param message The toast text.
	 */
	private void showToast(String message) {
		// One Toast instance is kept and its text replaced on each call. Empty or null messages
		// show nothing.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/** Applies the controls color, resolving it from the toolbar theme when it is -1. */
	private void applyThemeColors(int color) {
		// -1 asks for the toolbar theme's text color. When no toolbar theme resolves, the previous
		// primaryColor is kept.
		if (color == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeId));
				this.primaryColor = color;
			}
		}
		else {
			this.primaryColor = color;
		}
		// The secondary color starts equal to the primary one. It is derived from the theme's
		// secondary text color when a toolbar theme exists.
		this.secondaryColor = this.primaryColor;
		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, themeId), this.primaryColor);
		}
		// Transport buttons, the title and the time labels get the primary color. Shuffle and
		// repeat get the secondary one until updateShuffleIndicator and updateRepeatIndicator
		// recolor them by mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Sets a playlist item as ringtone, notification or alarm sound.
	 *
	 * @param itemIndex The position of the item.
	 * @param type The RingtoneManager type.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid index, a non-stream
		// item and, for ringtones only, a cellular radio. Each failure shows a long toast, and
		// only an item that passes starts SetRingtoneService.
		String state = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		if (!externalStorageAvailable) {
			String message = this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else {
			if (this.playlist != null) {

				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.itemAt(itemIndex);
				}
				if (item != null) {
					if (item.type.isStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!this.hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						String message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type. Its RINGTONE_SET and ERROR broadcasts go to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BrimeVik.munroe.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.BrimeVik.munroe.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.BrimeVik.munroe.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				}
				else {
					String message = this.getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				String message = this.getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Looks the view up lazily and does nothing if the layout has none.
	 */
	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the activity's playlist to the position, hands it to the service and sends the play
	 * action with TRACK_INDEX. Nothing is sent unless the adapter's playlist has an item there and
	 * audioService is set.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			if (adapter.playlist != null) {
				audioItem = adapter.playlist.itemAt(position);
			}
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.BrimeVik.munroe.extra.TRACK_INDEX", position);
			this.startService(intent);
			// titleView is reset so the next setTrackTitle finds it again.
			this.titleView = null;
			// If not yet bound, the service is bound with the same play intent, and
			// updateServiceUi is left to onServiceConnected.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateServiceUi();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Yields audio_event.
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String soundTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resourceId);
	}

	/**
	 * statusText is stored even when no title view exists. Other methods compare it with the
	 * no_track text to decide whether the title may be overwritten or cleared.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(trackTitle);
		}
	}

	/**
	 * Starts expanding the playlist.
	 */
	private void expandPlaylist() {
		// Places a new playlist description in the manager's static current playlist, then asks
		// the manager to expand it from the four track arrays and save the result. A
		// PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status ends the refresh progress.
		Intent intent = new Intent("com.BrimeVik.munroe.Audio449042.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio449042_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio449042/playlist_875260_456237_449042";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		// The class name is the playlist id, the same one onCreate uses, so playlists from both
		// paths carry one id.
		builder.id = this.getClass().getName();
		Audio449042_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449042_track_files);
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449042_track_titles);
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449042_track_descriptions);
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449042_track_types);
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.FILENAME", "Audio449042_playlist.json");
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshItem();
	}

	/**
	 * Populates the Recycler view with the playlist and handles a pending auto play.
	 */
	private void refreshAdapter() {
		// Installs the current playlist in the adapter, creating the adapter on first use, and
		// restores the scroll row saved by savePreferences.
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// An explicit track plays only when isReady() is true or the service is paused on a
			// different playlist. The requested track is cleared either way.
			if (this.autoPlayTrack >= 0) {
				boolean playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isReady() || this.audioService.isPaused() && !playingThisPlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// Without a pending auto play nothing more happens. With one, track 0 plays under
				// the same condition and the flag is then cleared.
				if (!this.autoPlayPending) {
					return;
				}
				boolean playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isReady() || this.audioService.isPaused() && !playingThisPlaylist) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Named preferences holding PLAYLIST_MODE and REPEAT_MODE. The list scroll state goes to
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.BrimeVik.munroe.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Returns the stored repeat mode, or the playlist's or service's one. */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, so the playlist and service fallbacks apply only when
		// no preferences object is returned. A stored name that is not a constant makes valueOf
		// throw IllegalArgumentException.
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getDefaultRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/** Returns the stored shuffle mode, or the playlist's or service's one. */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getDefaultShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the list scroll index and the current playlist state.
	 */
	private void savePreferences() {
		// Saves nothing before the layout manager exists. A list with no fully visible row stores
		// index 0.
		if (this.layoutManager != null) {
			int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (this.playlist != null) {
						// The playlist's player state and current index are saved in the same
						// commit as the scroll row.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the service is playing this activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// A missing service or playlist counts as not playing it. Otherwise matches decides
		// whether the service's playlist is this list.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists only from API 23; earlier versions return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/** Returns true if device can make calls. */
	private boolean hasCellularRadio() {
		// A missing telephony manager is treated as having a radio; only PHONE_TYPE_NONE means
		// none.
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Shows refresh progress, or remembers to show it once the menu item exists. */
	private void showRefreshItem() {
		// With the refresh item present its action view expands at once. Otherwise
		// refreshInProgress remembers the request for onCreateOptionsMenu.
		boolean startWhenReady;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}
		this.refreshInProgress = startWhenReady;
	}

	/**
	 * Collapses the action view if present and drops any remembered request.
	 */
	private void hideRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshInProgress = false;
	}

	/**
	 * Recomputes the playback controls from the service. When the service plays this playlist it
	 * shows a live seek bar, title, times and buttons; otherwise it shows an idle state with the
	 * no_track title. The seek bar is looked up again on every call.
	 */
	private void updateServiceUi() {
		this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.progressBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.progressBar.setEnabled(true);
				if (this.audioService.hasCurrentTrack()) {
					this.progressBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no view was cached, no title was set, or it
					// still shows the no_track text. A title set from a broadcast, such as an
					// error message, therefore stays.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getCurrentTitle());
					}
					int position = this.audioService.getPosition();
					String playerTime;
					if (position != -1) {
						this.progressBar.setProgress(position);
						playerTime = TimeFormatter.format(position);
					}
					else {
						this.progressBar.setProgress(0);
						playerTime = "0:00";
					}
					this.setCurrentTime(playerTime);
					int totalTime = this.audioService.getDuration();
					this.setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					// The position loop is posted only while playing; progressRunnable keeps it
					// going from there.
					if (this.audioService.isPlaying()) {
						this.progressBar.postDelayed(this.progressRunnable, 1000L);
					}
				}
				else {
					this.progressBar.setProgress(0);
				}
				this.progressBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek, and only on this playlist. The label
								// follows the drag either way.
								if (fromUser && Audio449042.this.audioService != null) {
									if (Audio449042.this.isPlayingThisPlaylist()) {
										Audio449042.this.audioService.seekTo(progress);
									}
									Audio449042.this.setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// Idle state: disabled bar, zeroed times, the play button, the no_track title and no
			// blinking. The list is then redrawn.
			this.progressBar.setEnabled(false);
			this.progressBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlink();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Asks the playlist manager to save the current playlist. */
	private void savePlaylist() {
		// The playlist is placed in the manager's static current playlist before the SAVE intent
		// starts the service.
		Intent intent = new Intent("com.BrimeVik.munroe.Audio449042.PlaylistManager.action.SAVE", null, this, Audio449042_PlaylistManager.class);
		intent.putExtra("com.BrimeVik.munroe.PlaylistManager.extra.FILENAME", "Audio449042_playlist.json");
		Audio449042_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/** Starts blinking the current time. */
	private void startBlink() {
		// The running flag keeps a second call from posting the runnable twice.
		if (this.blinkTask != null) {
			BlinkTask task = this.blinkTask;
			if (!task.running) {
				task.handler.postDelayed(task.runnable, task.delay);
				task.running = true;
			}
		}
	}

	/** Stops the time blinking. */
	private void stopBlink() {
		// Does nothing until the time view has been looked up. Then it removes pending blinks and
		// makes the time visible again.
		if (this.blinkTask != null && this.currentTimeView != null) {
			BlinkTask task = this.blinkTask;
			task.handler.removeCallbacks(task.runnable);
			task.running = false;
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		// Both indicators follow the stored modes from getShuffleMode and getRepeatMode, not the
		// playlist's own fields.
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		analyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the list position, which
		// onContextItemSelected reads back. The ringtone entry also requires a cellular radio.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.itemAt(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio449042_activity_title);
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
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestSettingsPermission. If writing is now allowed, the stored request moves on to the
		// storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
					this.requestSoundPermission(this.permissionRequestCode, this.permissionItemIndex);
				}
			}
			else {
				this.permissionRequestCode = -1;
				this.permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			switch (viewId) {
				// Play hands the playlist to the service and starts the playlist's current index,
				// or 0 without a playlist, with player type 0.
				case R.id.play:
					if (this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startIndex = 0;
						Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						int trackIndex = 0;
						if (this.playlist != null) {
							trackIndex = this.playlist.currentIndex();
						}
						intent.putExtra("com.BrimeVik.munroe.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.BrimeVik.munroe.extra.PLAYER_TYPE", 0);
						this.startService(intent);
						analyticsEventName();
						this.getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (this.audioService != null) {
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;

				case R.id.stop:
					if (this.audioService != null) {
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;

				case R.id.prev: {
					// Moves within the listed playlist when the service plays another one
					if (this.isPlayingThisPlaylist()) {
						Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					else if (this.playlist != null) {
						// Moving the list's cursor starts no playback, so the list is only redrawn
						// to show the new current track.
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

				case R.id.next:
					// Next mirrors prev. It sends the service's next action while the service
					// plays this list, and otherwise manually advances the list's own cursor.
					if (this.isPlayingThisPlaylist()) {
						Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					else if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// The shuffle button toggles between sequential and shuffle, toasting the new
					// state.
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					}
					else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat: {
					// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
					// toasting each new mode.
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch (repeatMode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no position and goes to the superclass. Every other id is a
		// list position set by onCreateContextMenu.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts the
		// matching info task.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.itemAt(itemId);
				if (audioItem != null) {
					audioItem.type.isStream();
					this.pendingInfoItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		menuGroups:
		switch (groupId) {
			// Groups 1 to 3 need WRITE_SETTINGS first. With it the storage permission step starts;
			// without it the settings dialog does, with the group number kept as the request type.
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(1, itemId);
						return true;
					}
					this.requestSettingsPermission(1, itemId);
					return true;
				}
				break;

			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(2, itemId);
						return true;
					}
					this.requestSettingsPermission(2, itemId);
					return true;
				}
				break;

			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(3, itemId);
						return true;
					}
					this.requestSettingsPermission(3, itemId);
					return true;
				}
				break;

			case 4:
				// Share sends the item's now-playing text, or a listening_to line with the app
				// name when the item gives no text.
				if (this.shareEnabled) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.itemAt(itemId);
						if (audioItem != null) {
							String nowPlaying = this.buildNowPlayingText(audioItem);
							String text = nowPlaying.length() == 0
									? this.getString(R.string.listening_to, AppConfig.getAppName(this, this.appId)) : nowPlaying;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						this.startActivity(sendIntent);
						return true;
					}
				}
				break;

			default: {
				// Groups 11 to 19 are handled here, and the superclass decides any other group.
				switch (groupId) {
					case 11:
						// Download the track and play it when done
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.itemAt(itemId);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
								// Group 11 downloads a cacheable, non-stream track and plays it
								// when done. It uses a pending play intent that also carries a
								// pending load intent for the playlist file and the manager's
								// action prefix.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.BrimeVik.munroe.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.BrimeVik.munroe.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.BrimeVik.munroe.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.BrimeVik.munroe.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.BrimeVik.munroe.extra.PLAYLIST_MANAGER_PREFIX", Audio449042_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.BrimeVik.munroe.extra.TITLE", title);
								}
								Intent loadIntent = Audio449042_PlaylistManager.newLoadIntent(this, "Audio449042_playlist.json");
								playIntent.putExtra("com.BrimeVik.munroe.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPending != null) {
									// A bound cache service downloads directly. Otherwise
									// AudioCacheService is started with DOWNLOAD, AUTOPLAY and the
									// pending play intent. Both paths leave the inner switch for
									// the shared analytics step and return true.
									if (this.cacheService != null) {
										this.cacheService.download(audioItem.url, false, true, playPending);
										break;
									}
									Intent downloadIntent = new Intent("com.BrimeVik.munroe.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.BrimeVik.munroe.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.BrimeVik.munroe.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.BrimeVik.munroe.extra.AUTOPLAY_INTENT", playPending);
									this.startService(downloadIntent);
									break;
								}
								// A null pending intent means the play request could not be built,
								// which is reported with a toast instead of downloading.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break menuGroups;

					case 12:
						// Group 12 downloads only, without auto play, through the bound service or
						// a DOWNLOAD intent.
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.itemAt(itemId);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
								if (this.cacheService != null) {
									this.cacheService.startDownload(audioItem.url);
									return true;
								}
								Intent downloadIntent = new Intent("com.BrimeVik.munroe.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.BrimeVik.munroe.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.BrimeVik.munroe.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
								return true;
							}
						}
						break menuGroups;

					case 13:
						// Cancel a queued or running download
						if (this.playlist != null && this.cacheService != null) {
							AudioItem audioItem = this.playlist.itemAt(itemId);
							if (audioItem != null) {
								AudioCacheService service = this.cacheService;
								String url = audioItem.url;
								// Only queued or running downloads are cancelled, through
								// FileDownloader with the url, the current time and the current
								// cache file name.
								if (service.cache != null && url != null && url.length() > 0) {
									CacheItem.EntryStatus status = service.cache.getStatus(url);
									if (status == CacheItem.EntryStatus.QUEUED || status == CacheItem.EntryStatus.DOWNLOADING) {
										Intent cancelIntent = new Intent("com.BrimeVik.munroe.FileDownloader.action.CANCEL", null,
												service.getApplicationContext(), FileDownloader.class);
										cancelIntent.putExtra("com.BrimeVik.munroe.extra.FROM_URI", url);
										cancelIntent.putExtra("com.BrimeVik.munroe.extra.TIMESTAMP", System.currentTimeMillis());
										cancelIntent.putExtra("com.BrimeVik.munroe.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
										service.startService(cancelIntent);
										return true;
									}
								}
							}
						}
						break menuGroups;

					// Groups 14 and 15 both play the track at the position.
					case 14:
					case 15:
						this.playTrack(itemId);
						break;

					case 16:
						// Pause (16) and stop (17) apply only when the service plays this playlist
						// and the item is playable.
						if (this.audioService != null && this.playlist != null
								&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break menuGroups;

					case 17:
						if (this.audioService != null && this.playlist != null
								&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break menuGroups;

					case 18:
						// Restart the track from the beginning
						if (this.audioService != null && this.playlist != null) {
							// Group 18 restarts a track. On this playlist the service seeks to 0;
							// in either case the cache's stored progress for the url is reset when
							// a cache service is bound.
							boolean restarted = false;
							if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
								this.audioService.startIndex = 0;
								this.audioService.setAutoStart(false);
								this.audioService.seekTo(0);
								if (this.cacheService != null) {
									this.cacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
								}
								restarted = true;
							}
							else if (this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
								restarted = true;
							}
							if (restarted) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuGroups;

					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.itemAt(itemId);
							if (audioItem != null) {
								// Group 19 deletes the item's cached copy through the bound
								// service or a DELETE intent.
								if (this.cacheService != null) {
									this.cacheService.deleteCache(audioItem.url);
									return true;
								}
								Intent deleteIntent = new Intent("com.BrimeVik.munroe.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.BrimeVik.munroe.extra.FROM_URI", audioItem.url);
								this.startService(deleteIntent);
								return true;
							}
						}
						break menuGroups;

					default:
						return super.onContextItemSelected(item);
				}
				// Cases that break out of the inner switch reach the analytics call and report the
				// item as handled.
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				return true;
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcast manager used by onStart and onStop to register and unregister the three
		// receivers.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio449042_activity_title);
		// The music controls are inflated from the stub before the buttons are looked up, since
		// the buttons live in that layout.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// audio_main must provide the recycler view, which is configured here with a linear
		// layout.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appId == -1) {
			this.appId = AppConfig.getAppId(this);
		}
		// index is declared outside the fill block and counts the items built from the resources.
		int index = 0;
		boolean restoringTrackInfo;
		// Recreation restores the track info fields, the refresh flags and the title. A pending
		// info item counts as restoring track info even when the dialog was not showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to play once the service and playlist are ready, or -1
			// for none.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// While the manager is already loading or expanding, its broadcast will supply the
		// playlist, so only the refresh state is set. Otherwise the playlist is loaded or built
		// now.
		if (!Audio449042_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A normal start accepts a saved playlist up to 86400000 ms (24 hours) old, while
				// restoring track info passes 0.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// Build the playlist from the track resources
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio449042/playlist_875260_456237_449042";
				builder.state = Playlist.Builder.State.LOADING;
				Resources resources = this.getResources();
				String[] files = resources.getStringArray(R.array.Audio449042_track_files);
				String[] titles = resources.getStringArray(R.array.Audio449042_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio449042_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio449042_track_types);
				builder.items = null;
				builder.state = Playlist.Builder.State.LOADING;
				fill: {
					// Items are built only when all four arrays exist and share one length.
					// Otherwise the playlist has null items but is still marked loaded with a
					// timestamp.
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						builder.items = new ArrayList<>(files.length);
						int length = files.length;
						for (; index < length; index++) {
							if (builder.state == Playlist.Builder.State.CANCELLED) {
								break fill;
							}
							String file = files[index];
							// Each type string must name an AudioItem.Type constant, or valueOf
							// throws IllegalArgumentException.
							AudioItem.Type type = AudioItem.Type.valueOf(types[index]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.file = file;
							itemBuilder.title = titles[index];
							itemBuilder.description = descriptions[index];
							itemBuilder.type = type;
							AudioItem audioItem = itemBuilder.build();
							builder.items.add(audioItem);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.LOADED;
				}
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				// A playlist built from resources is installed at once, and the service receives
				// it when the connection comes up.
				this.refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start the expandable flags are computed here; after recreation they
				// come from the saved state.
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio449042_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
		// The volume keys control the music stream, the playback volume, here.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// Records the display rotation at creation.
		Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// blend.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info dialog, whose OK button and cancel both clear
		// showingTrackInfo. Dialog 3 is the indeterminate progress shown while metadata loads.
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Audio449042.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio449042.this.showingTrackInfo = false;
							}
						})
						.create();

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress cancels the running info task and removes the dialog, so
				// the next showDialog(3) builds it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio449042.this.infoTask != null) {
							Audio449042.this.infoTask.cancel(true);
							Audio449042.this.infoTask = null;
							Audio449042.this.pendingInfoItem = null;
							Audio449042.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as an action when enabled. Refresh stays only when needRefresh is set,
		// and it shows progress if a refresh was requested before the menu existed.
		if (this.shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress) {
				this.showRefreshItem();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled and the service reference dropped before the superclass runs.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			// This item only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding replaces the list.
				this.savePreferences();
				this.expandPlaylist();
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Share prefers the service's current title, unless it is the no_track text, followed
			// by its url. Without a current service track it uses the playlist's current item, and
			// with no text at all it falls back to the app name.
			case R.id.share: {
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String currentTitle = this.audioService.getCurrentTitle();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.currentIndex() != -1) {
					nowPlaying = this.buildNowPlayingText(this.playlist.currentItem());
				}
				String text = nowPlaying.length() == 0
						? this.getString(R.string.listening_to, AppConfig.getAppName(this, this.appId)) : nowPlaying;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(sendIntent);
				handled = true;
			}
			break;

			// The shuffle items leave handled false, so they are also offered to the superclass
			// after the mode is set.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// Unhandled items go to the superclass, whose result is returned.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (!handled) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on each pause keeps the scroll row and player state current for refreshAdapter.
		this.savePreferences();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 gets its views refilled each time it is shown, and dialog 3 starts the info
		// fetch for pendingInfoItem.
		if (id == 2) {
			this.updateTrackInfoViews();
		}
		else if (id == 3) {
			final AudioItem item = this.pendingInfoItem;
			if (item != null) {
				// Streams whose url differs from lastBadHtml get a StreamInfoTask. A stream at
				// that url, or with a null url, gets an empty result at once.
				if (item.type.isStream()) {
					if (this.isNewHtml(item.url)) {
						this.pendingInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new InfoCallback() {
							@Override
							public void onReady(TrackResult trackResult) {
								Audio449042.this.showTrackInfo(item, trackResult);
							}
						});
						this.infoTask = streamTask;
						streamTask.execute(new String[]{item.url});
						return;
					}
					this.showTrackInfo(item, TrackResult.none());
					return;
				}
				this.pendingInfoItem = item;
				InfoCallback callback = new InfoCallback() {
					@Override
					public void onReady(TrackResult trackResult) {
						Audio449042.this.showTrackInfo(item, trackResult);
					}
				};
				// Asset items are read from the app's assets at folder/url, or at url alone when
				// the folder is null or empty. An IOException shows the dialog with an empty
				// result.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.infoTask = assetTask;
					try {
						String url = item.url;
						String folder = this.playlist.folder;
						// For folder audio and url a.mp3 the asset path is audio/a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingInfoItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									Audio449042.this.showTrackInfo(item, TrackResult.none());
								}
							});
						}
						return;
					}
				}
				// All other items are fetched by url through HtmlInfoTask.
				HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
				this.infoTask = htmlTask;
				htmlTask.execute(new String[]{item.url});
				return;
			}
			// Without a pending item the progress dialog is removed, in a post so it runs after
			// this preparation returns.
			if (this.uiHandler != null) {
				this.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						Audio449042.this.removeDialog(3);
					}
				});
			}
		}
	}

	/** Puts the track info fields into the dialog's views, hiding the rows without data. */
	void updateTrackInfoViews() {
		// Fills the info dialog only while it is meant to be shown. The artist, album, year,
		// shoutcast and description rows each show their heading, separator and text only when the
		// value is non-empty.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			TextView trackInfoTitleControl = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (trackInfoTitleControl != null) {
				// An empty title shows the track_has_no_title text.
				trackInfoTitleControl.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
			}
			boolean hasArtist = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistSeparator = this.trackInfoView.findViewById(R.id.artist_line);
			TextView trackInfoArtistControl = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (hasArtist) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistSeparator != null) {
					artistSeparator.setVisibility(View.VISIBLE);
				}
				if (trackInfoArtistControl != null) {
					trackInfoArtistControl.setText(this.trackInfoArtist);
					trackInfoArtistControl.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistSeparator != null) {
					artistSeparator.setVisibility(View.GONE);
				}
				if (trackInfoArtistControl != null) {
					trackInfoArtistControl.setVisibility(View.GONE);
				}
			}
			boolean hasAlbum = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumSeparator = this.trackInfoView.findViewById(R.id.album_line);
			TextView trackInfoAlbumControl = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (hasAlbum) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumSeparator != null) {
					albumSeparator.setVisibility(View.VISIBLE);
				}
				if (trackInfoAlbumControl != null) {
					trackInfoAlbumControl.setText(this.trackInfoAlbum);
					trackInfoAlbumControl.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumSeparator != null) {
					albumSeparator.setVisibility(View.GONE);
				}
				if (trackInfoAlbumControl != null) {
					trackInfoAlbumControl.setVisibility(View.GONE);
				}
			}
			boolean hasYear = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearSeparator = this.trackInfoView.findViewById(R.id.year_line);
			TextView trackInfoYearControl = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (hasYear) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearSeparator != null) {
					yearSeparator.setVisibility(View.VISIBLE);
				}
				if (trackInfoYearControl != null) {
					trackInfoYearControl.setText(this.trackInfoYear);
					trackInfoYearControl.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearSeparator != null) {
					yearSeparator.setVisibility(View.GONE);
				}
				if (trackInfoYearControl != null) {
					trackInfoYearControl.setVisibility(View.GONE);
				}
			}
			boolean hasShoutcast = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastSeparator = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView trackInfoShoutcastControl = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (hasShoutcast) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastSeparator != null) {
					shoutcastSeparator.setVisibility(View.VISIBLE);
				}
				if (trackInfoShoutcastControl != null) {
					trackInfoShoutcastControl.setText(this.trackInfoShoutcast);
					trackInfoShoutcastControl.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastSeparator != null) {
					shoutcastSeparator.setVisibility(View.GONE);
				}
				if (trackInfoShoutcastControl != null) {
					trackInfoShoutcastControl.setVisibility(View.GONE);
				}
			}
			boolean hasDescription = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionSeparator = this.trackInfoView.findViewById(R.id.description_line);
			TextView trackInfoDescriptionControl = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (hasDescription) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionSeparator != null) {
					descriptionSeparator.setVisibility(View.VISIBLE);
				}
				if (trackInfoDescriptionControl != null) {
					trackInfoDescriptionControl.setText(this.trackInfoDescription);
					trackInfoDescriptionControl.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new description is laid out,
					// restoring trackInfoScrollY.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio449042.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionSeparator != null) {
					descriptionSeparator.setVisibility(View.GONE);
				}
				if (trackInfoDescriptionControl != null) {
					trackInfoDescriptionControl.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the stored modes, not the playlist's own fields.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode shuffle = this.getShuffleMode();
				int checkedId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleModeSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
			if (repeatModeSubMenu != null) {
				int checkedId;
				Playlist.RepeatMode repeat = this.getRepeatMode();
				switch (repeat) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					// Any mode other than one track or all tracks checks the off item.
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = repeatModeSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestSoundPermission. A grant sets the stored item as the
		// matching sound, a denial does nothing, and the pending request is cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only a manager-backed playlist is refreshed on restart. An EXPANDED status expands
		// again, and a SAVED status reloads the file.
		if (this.playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus playlistStatus = Audio449042_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				// 1000 × 60 × 60 × 24 = 86400000 ms, the same age onCreate uses.
				long maxAge = 1000 * 60 * 60 * 24; // 24 hours
				this.loadPlaylist(maxAge);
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
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys mirror those read in onCreate. The scroll offset is taken from the live view and
		// saved only while the info dialog is shown; otherwise onCreate restores 0.
		super.onSaveInstanceState(outState);
		if (this.pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				this.trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is refreshed on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// A bind is requested only when neither bound nor already binding, and serviceBinding
		// stays set until onStop.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.BrimeVik.munroe.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BrimeVik.munroe.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			Intent intent = new Intent("com.BrimeVik.munroe.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			// The receivers are registered with LocalBroadcastManager, so they get only broadcasts
			// sent inside this process.
			IntentFilter filter = new IntentFilter("com.BrimeVik.munroe.broadcast.STATE_CHANGED");
			filter.addAction("com.BrimeVik.munroe.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BrimeVik.munroe.broadcast.POSITION_CHANGED");
			filter.addAction("com.BrimeVik.munroe.broadcast.TRACK_CHANGED");
			filter.addAction("com.BrimeVik.munroe.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BrimeVik.munroe.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BrimeVik.munroe.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Runs right away with whatever audioService holds, and onServiceConnected runs it again
		// once the connection is up.
		this.updateServiceUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A manager-backed playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio449042_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		// Unbinding resets both binding flags, so the next onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// View references are dropped so they are looked up again after a restart.
		this.titleView = null;
		this.progressBar = null;
		this.hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int indicatorColor, int colorBlend) {
		// -1 keeps the current controls background. colorBlend is passed on to applyThemeColors,
		// where -1 again means the toolbar theme color.
		if (indicatorColor != -1) {
			this.controlsColor = indicatorColor;

			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsColor);
			}
		}
		this.applyThemeColors(colorBlend);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/** Receiver for ringtone service broadcasts. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if (!"com.BrimeVik.munroe.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.BrimeVik.munroe.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receiver for playlist manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if ("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isCurrent is computed before the playlist field is replaced, so it compares the
				// service's list with the previous one; a service without a playlist also counts.
				boolean isCurrent = Audio449042.this.audioService != null
						&& (Audio449042.this.audioService.getPlaylist() == null
						|| Audio449042.this.audioService.getPlaylist().matches(Audio449042.this.playlist));
				// The stored shuffle and repeat modes override the ones in the loaded playlist.
				Playlist.RepeatMode storageRepeatMode = Audio449042.this.getRepeatMode();
				Playlist.ShuffleMode storageShuffleMode = Audio449042.this.getShuffleMode();
				Playlist playlist = Audio449042_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio449042.this.playlist = playlist;
					Audio449042.this.playlist.repeatMode = storageRepeatMode;
					Audio449042.this.playlist.shuffleMode = storageShuffleMode;
					Audio449042.this.syncPlaylistWithService(Audio449042.this.playlist);
					Audio449042.this.refreshAdapter();
					Audio449042.this.updateModeIndicators();
					// A loaded playlist is written back here. The expanded branch below does not
					// save, since expandPlaylist asked the manager to save after expanding.
					Audio449042.this.savePlaylist();
					if (isCurrent) {
						Audio449042.this.audioService.setPlaylist(Audio449042.this.playlist);
						Audio449042.this.audioService.startIndex = 0;
					}
					Audio449042.this.updateServiceUi();
					if (Audio449042.this.audioService != null && Audio449042.this.isPlayingThisPlaylist()
							&& Audio449042.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio449042.this.startBlink();
					}
				}
				return;
			}
			if ("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a playlist, one is expanded from the track
				// resources instead.
				Audio449042.this.expandPlaylist();
				return;
			}
			if ("com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = Audio449042.this.audioService != null
						&& (Audio449042.this.audioService.getPlaylist() == null
						|| Audio449042.this.audioService.getPlaylist().matches(Audio449042.this.playlist));
				Playlist.RepeatMode storageRepeatMode = Audio449042.this.getRepeatMode();
				Playlist.ShuffleMode storageShuffleMode = Audio449042.this.getShuffleMode();
				Playlist playlist = Audio449042_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio449042.this.playlist = playlist;
					Audio449042.this.playlist.repeatMode = storageRepeatMode;
					Audio449042.this.playlist.shuffleMode = storageShuffleMode;
					Audio449042.this.syncPlaylistWithService(Audio449042.this.playlist);
					Audio449042.this.refreshAdapter();
					Audio449042.this.updateModeIndicators();
					if (isCurrent) {
						Audio449042.this.audioService.setPlaylist(Audio449042.this.playlist);
						Audio449042.this.audioService.startIndex = 0;
					}
				}
				// The refresh progress ends after every expansion broadcast, with or without a
				// playlist.
				Audio449042.this.hideRefreshItem();
				return;
			}
			// On an ERROR broadcast, only an ERROR_EXPANDING status ends the refresh progress. The
			// status must name a PlaylistStatus constant or valueOf throws.
			if (!"com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.BrimeVik.munroe.Audio449042.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = receivedIntent.getStringExtra("com.BrimeVik.munroe.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							Audio449042.this.hideRefreshItem();
							return;

						default:
							return;
					}
				}
			}
		}
	}

	/** Receiver for audio cache service broadcasts. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver for audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			// Broadcasts are ignored unless the service plays this activity's playlist.
			boolean isForCurrentPlaylist = Audio449042.this.isPlayingThisPlaylist();
			if (!isForCurrentPlaylist) {
				return;
			}
			if ("com.BrimeVik.munroe.broadcast.STATE_CHANGED".equals(action)) {
				String value = receivedIntent.getStringExtra("com.BrimeVik.munroe.extra.STATE");
				receivedIntent.getIntExtra("com.BrimeVik.munroe.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; a missing or unknown value
				// makes valueOf throw.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(value);
				switch (newState) {
					case Stopped:
						if (Audio449042.this.progressBar == null) {
							Audio449042.this.progressBar = (SeekBar) Audio449042.this.findViewById(R.id.seekbar);
						}
						if (Audio449042.this.progressBar != null) {
							Audio449042.this.progressBar.setProgress(0);
						}
						Audio449042.this.setCurrentTime("0:00");

						Audio449042.this.updatePlayPauseButtons(false);

						Audio449042.this.stopBlink();
						// On stop the title is cleared unless it is unset or still the no_track
						// text.
						boolean titleNotDirty = Audio449042.this.statusText == null || Audio449042.this.statusText.equals(Audio449042.this.getString(R.string.no_track));
						if (!titleNotDirty) {
							Audio449042.this.setTrackTitle("");
						}
						break;

					case Playing:
						Audio449042.this.updateServiceUi();
						Audio449042.this.updatePlayPauseButtons(true);
						Audio449042.this.stopBlink();
						break;

					case Paused:
						Audio449042.this.updatePlayPauseButtons(false);
						Audio449042.this.startBlink();
						break;

					case Preparing:
						if (Audio449042.this.audioService != null) {
							Audio449042.this.setTrackTitle(Audio449042.this.audioService.getCurrentTitle());
						}
						Audio449042.this.updatePlayPauseButtons(true);
						Audio449042.this.stopBlink();
						if (Audio449042.this.progressBar != null) {
							Audio449042.this.progressBar.setProgress(0);
						}
						Audio449042.this.setCurrentTime("0:00");
						break;

					default:
						break;
				}
				// The list is redrawn after each handled state broadcast.
				RecyclerView.Adapter adapter = Audio449042.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.BrimeVik.munroe.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio449042.this.progressBar != null) {
					// A missing SEEK_POSITION counts as 0.
					int seekPosition = receivedIntent.getIntExtra("com.BrimeVik.munroe.extra.SEEK_POSITION", 0);
					Audio449042.this.progressBar.setProgress(seekPosition);
					Audio449042.this.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.BrimeVik.munroe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = receivedIntent.getStringExtra("com.BrimeVik.munroe.extra.NOW_PLAYING_TEXT");
				// Empty text means no track. Non-empty text is dropped when the service has
				// stopped and a title is already shown.
				if (value == null || value.length() == 0) {
					value = Audio449042.this.getString(R.string.no_track);
				}
				else if (Audio449042.this.audioService != null) {
					boolean stopped = Audio449042.this.audioService.getState() == AudioService.PlaybackState.Stopped;
					boolean titleNotDirty = Audio449042.this.statusText == null || Audio449042.this.statusText.equals(Audio449042.this.getString(R.string.no_track));
					if (stopped && !titleNotDirty) {
						value = "";
					}
				}
				Audio449042.this.setTrackTitle(value);
			}
			else if ("com.BrimeVik.munroe.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.BrimeVik.munroe.broadcast.ERROR".equals(action)) {
				// An error message replaces the title.
				String errorMessage = receivedIntent.getStringExtra("com.BrimeVik.munroe.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio449042.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Brings the cache entries of the playlist items in line with the stored files and the player state. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute. doInBackground reads its playlist,
		 * cacheService and audioService from a background thread.
		 */
		Audio449042 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// Reconciles each playlist item's cache entry with the stored file and the player:
			// flag, download state and playing status. It returns whether anything changed.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// Read-only storage also counts as available for checking existing files.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean onWifi = NetworkCheck.isWifi();
				if (activity.audioService != null) {
					boolean currentForPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// Only a service playing this playlist supplies a current item. Otherwise
					// AudioItem.empty() is used.
					if (currentForPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					// The loop stops early once onStop cancels the task.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem;
							// Items are matched to the current one by the names filenameOf derives
							// from both urls, ignoring case.
							if (currentItem != null && item.url != null && currentItem.url != null) {
								isCurrentItem = AudioItem.filenameOf(item.url).equalsIgnoreCase(AudioItem.filenameOf(currentItem.url));
							}
							else {
								isCurrentItem = false;
							}
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A pinned entry whose file is missing, or whose storage is
								// unavailable, gets setItemFlag(url, false). An unpinned
								// DOWNLOADED entry gets setItemFlag(url, true) when its file
								// exists, and status NONE otherwise.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.EntryStatus.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.EntryStatus.NONE);
									}
									changed = true;
								}
								CacheItem.EntryStatus entryStatus = cacheItem.status;
								// On Wi-Fi, queued entries of cacheable, non-stream items start
								// downloading. PLAYING or STREAMING entries that are not the
								// current item of this playlist become STOPPED.
								if (onWifi && entryStatus == CacheItem.EntryStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.cacheService.startDownload(item.url);
									}
								}
								else if ((entryStatus == CacheItem.EntryStatus.PLAYING || entryStatus == CacheItem.EntryStatus.STREAMING)
										&& (!currentForPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(url, CacheItem.EntryStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (currentForPlaylist && isCurrentItem) {
								CacheItem.EntryStatus entryStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										entryStatus = CacheItem.EntryStatus.STREAMING;
									}
									else {
										entryStatus = CacheItem.EntryStatus.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									entryStatus = CacheItem.EntryStatus.PAUSED;
								}
								activity.cacheService.setItemStatus(url, entryStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without an audio service only the file checks run, and entries that need no
					// update skip the changed flag through continue.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								}
								else {
									if (cacheItem.status != CacheItem.EntryStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.EntryStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Only a finished, uncancelled run that changed entries redraws the list.
			Boolean hasChangedResult = (Boolean) result;
			if (!this.isCancelled() && hasChangedResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
