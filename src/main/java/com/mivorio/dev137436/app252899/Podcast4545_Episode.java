/*
 * Shows one episode of a playlist and lets the user play, pause, stream, download, cancel, rewind,
 * delete or share it. In onStart it binds to AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop unbinds both services and unregisters the receivers. The
 * fields playlist and trackIndex pick the shown item. Most live updates apply only when the
 * service's playlist isSameAs this one and the service's currentIndex equals trackIndex. Play
 * requests go to AudioService as intents with the track index, player type 2 and the seek bar
 * position. Download requests go to the cache service, or to a DOWNLOAD intent when that service
 * is not bound.
 */
package com.mivorio.dev137436.app252899;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app252899.MivorioActivity.FeatureChecker;
import com.mivorio.dev137436.app252899.AudioService.PlaybackState;
import com.mivorio.dev137436.app252899.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity for a single episode; the state below is filled in as services connect and broadcasts
 * arrive, so nearly every method copes with a null service, playlist or view.
 */
public class Podcast4545_Episode extends MivorioActivity {
	// menu items
	private MenuItem downloadItem;
	/**
	 * These menu item references are set by onCreateOptionsMenu and stay null until the menu is
	 * inflated, which is why updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu check
	 * each one for null.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;

	/**
	 * Mode used by the play button and context item 15; onStart overwrites it with the preference
	 * from PodcastPreferences.getDefaultPlayMode, while context item 14 always passes STREAM.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the two buttons; updatePlayPauseButtons swaps its click listener between
	 * play and pause to match the visible icon.
	 */
	private View buttonsView;

	// the broadcast receiver working with the audio service
	private AudioServiceReceiver audioReceiver;
	// the broadcast receiver working with the file downloader
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Obtained in onCreate; onStart registers the receivers with it and onStop unregisters them,
	 * so it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * True from the moment a bind is requested until onStop; it keeps onStart from binding twice
	 * while a connection is pending and lets onStop unbind a request whose connection never
	 * arrived.
	 */
	private boolean serviceBinding;

	/**
	 * Shared with AudioService once onServiceConnected adopts or hands over the instance, so its
	 * current index can reflect what the service is playing rather than what is shown.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item in playlist; -1 means nothing is shown yet, and showTrack changes it
	 * only when the index maps to an item.
	 */
	private int trackIndex = -1;

	/**
	 * Found in onCreate by searching the activity class arrays; stays -1 when no entry matches.
	 */
	int activityIndex = -1;
	/**
	 * With this false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	private boolean cacheBound;
	/**
	 * Same pattern as serviceBound and serviceBinding, but for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Flipped on each blinker tick to alternate the current time between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible;
	private TextView statusText;
	/**
	 * Used by the DELETED broadcast to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();

	private int headerColor;
	/**
	 * ARGB colour, white with alpha 0xdf; replaced by applyIconColor, which onCreate and
	 * onToolbarSwatchReady call.
	 */
	private int iconColor = 0xdfffffff;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static gate for the download entries; both onCreateContextMenu and onPrepareOptionsMenu read
	 * it.
	 */
	private static boolean canDownload = true;
	/**
	 * Queried by isParentReachable with the feature key "material".
	 */
	private static FeatureChecker parentChecker = new FeatureChecker();

	/**
	 * Views looked up lazily on first use; onStop clears seekBar (and statusText) so they are
	 * found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private ProgressBar downloadProgress;

	/**
	 * Finds the seek bar once and keeps it in the field; callers test the return value and then
	 * use the field directly, which works because the lookup has just stored it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache's own status for the file and uses the fallback only when the cache
	 * reports NONE or no cache service is bound; for example a cached file that is playing returns
	 * DOWNLOADED rather than PLAYING if that is what the cache holds.
	 */
	private CacheState resolveCacheState(String file, CacheState fallback) {
		CacheState s = (cacheService != null) ? cacheService.getStatus(file) : CacheState.NONE;
		return (s != CacheState.NONE) ? s : fallback;
	}

	/**
	 * Polls the service once a second while it plays: each run repositions the seek bar and then
	 * posts itself again, so the loop ends on its own once playback stops or pauses, the service
	 * is gone, or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null)
				return;
			if (audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
				return;

			// The seek bar moves only when the service is on this playlist and this track; for
			// another track the runnable still reschedules itself while the service plays.
			boolean currentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& audioService.currentIndex == trackIndex;
			if (currentTrack) {
				int position = audioService.getPosition();
				// A zero or negative position is shown as 0:00 with the bar at its start.
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			// Rescheduling only while playing means a pause ends the loop; refreshSeekBar starts
			// it again when playback resumes.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Color.WHITE acts as a request to read the foreground colour from the toolbar theme; when the
	 * theme attribute resolves to 0, iconColor keeps its previous value. The chosen colour then
	 * tints the two button icons and the time, status, track and date texts.
	 */
	private void applyIconColor(int color) {
		// white means: take the icon color from the toolbar theme
		if (color == Color.WHITE) {
			int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainAttributes(this, resId));
				iconColor = color;
			}
		} else
			iconColor = color;

		ImageView btn;
		// SRC_IN keeps each icon's shape and alpha but replaces its pixels with iconColor.
		btn = (ImageView) findViewById(R.id.play);
		if (btn != null)
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null)
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView text;
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(iconColor);
		text = (TextView) findViewById(R.id.status_text);
		if (text != null)
			text.setTextColor(iconColor);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(iconColor);

		text = (TextView) findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(iconColor);
		text = (TextView) findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(iconColor);
	}

	/**
	 * Starting the service first keeps playback running independently of this activity's binding;
	 * binding is requested only once, and when already bound the seek bar is refreshed here
	 * because no new onServiceConnected will come to do it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			refreshSeekBar();
	}

	/**
	 * Adds an entry only when no item with that id exists yet, so repeated calls do not duplicate
	 * entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resid) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, resid);
	}

	/**
	 * Picks how to play the shown item: assets and local files play directly; non-live
	 * downloadable items play from the cache when a copy exists, stream in STREAM mode, or else
	 * start a download that plays when finished. For an item that is neither local nor a
	 * downloadable non-live track, none of the branches runs.
	 */
	private void playEpisode(PlayMode mode) {
		if (playlist == null)
			return;

		if (!playlist.isValidIndex(trackIndex))
			return;

		// The service gets this playlist before any play intent, marked as changed and with
		// playerType 2, the value the intents carry and that AudioServiceReceiver checks for.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		Intent intent;
		String file;
		// Each play intent carries the track index, player type 2 and SEEK_TO taken from the seek
		// bar; the same position is stored in the cache so it is restored when the episode is
		// shown again.
		if (item.isAsset() || item.isLocalFile()) {
			intent = new Intent("com.mivorio.dev137436.app252899.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 2);

			// Position comes from the seek bar, or 0 when the layout has none.
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app252899.extra.SEEK_TO", position);
			if (cacheService != null)
				cacheService.setProgress(item.uri, position);

			// The status is set before the service answers; later STATE_CHANGED broadcasts replace
			// it.
			setStatusState(CacheState.PLAYING);
			startAudioService(intent);
		} else if (!item.trackType.isLiveStream() && item.isDownloadable()) {
			// Every remote branch below needs the cache service to decide between cached playback,
			// streaming and download; without it only an error toast is shown.
			if (cacheService != null) {
				if (cacheService.hasCachedFile(item.uri)) {
					intent = new Intent("com.mivorio.dev137436.app252899.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 2);

					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev137436.app252899.extra.SEEK_TO", position);
					cacheService.setProgress(item.uri, position);

					// A cached copy plays locally, so the label is PLAYING unless the service is
					// already streaming this same file, in which case STREAMING is kept.
					CacheState state = CacheState.PLAYING;
					if (audioService != null && audioService.getCurrentItem() != null) {
						file = audioService.getCurrentItem().uri;
						if (isCurrentFile(file) && audioService.isStreaming())
							state = CacheState.STREAMING;
					}
					setStatusState(state);

					startAudioService(intent);
				} else if (mode == PlayMode.STREAM) {
					// Streaming without a cached copy: the label is STREAMING unless the service
					// already plays this file from local storage.
					intent = new Intent("com.mivorio.dev137436.app252899.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 2);

					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev137436.app252899.extra.SEEK_TO", position);
					cacheService.setProgress(item.uri, position);

					CacheState state = CacheState.STREAMING;
					if (audioService != null && audioService.getCurrentItem() != null) {
						file = audioService.getCurrentItem().uri;
						if (isCurrentFile(file) && audioService.isLocalPlayback())
							state = CacheState.PLAYING;
					}
					setStatusState(state);

					startAudioService(intent);
				} else if (isDownloadable(item.uri)) {
					// Reached only in a non-stream mode with no cached copy and a status that
					// allows a new download, so tapping play while the file is queued, downloading
					// or playing starts nothing.
					file = item.uri;
					if (file != null && file.length() > 0) {
						// The download needs external storage; when it is missing or
						// downloadFileWithAutoplay returns false, the user gets a toast instead.
						if (NetworkState.isStorageAvailable()) {
							int position = getSeekPosition();
							cacheService.setProgress(item.uri, position);

							// The pending intent, built with a fresh code from
							// RequestCodes.next(), is what the cache service uses to start
							// playback of this track once the download completes.
							if (!cacheService.downloadFileWithAutoplay(file, false, true, Podcast4545.getPlayPendingIntent(this,
									playlist, trackIndex, item.title, RequestCodes.next()))) {
								Toast toast = Toast.makeText(this,
										getString(R.string.error_unable_to_start_download),
										Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this,
									getString(R.string.error_external_storage_not_available),
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			} else {
				// No cache service is bound yet, so remote items cannot be played or downloaded
				// from here.
				Toast toast = Toast.makeText(this,
						getString(R.string.error_unable_to_access_cache),
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Fills the screen for the item at index: title, position, date, description, status, saved
	 * progress and duration, then updates the menu items and syncs with the service. An index with
	 * no item leaves trackIndex and the screen unchanged.
	 */
	private void showTrack(int index) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;

		String title = item.title;
		String description = item.description;

		// A parseable date is shown relative to now at minute resolution with abbreviated units
		// and month; an unparseable one is shown as given, and an empty one hides the date view.
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			final Date relativeDate = DateParser.parse(item.date);
			final Date currentDate = new Date();
			if (relativeDate != null) {
				final CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(relativeDate.getTime(),
						currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				date = relativeTime.toString();
			} else
				date = item.date;
		}

		TextView text;
		text = (TextView) findViewById(R.id.title_text);
		if (text != null)
			text.setText(title);

		text = (TextView) findViewById(R.id.track_text);
		// Positions are shown 1-based, so index 0 in a playlist of 12 passes 1 and 12 to the
		// x_of_y string.
		if (trackIndex != -1 && playlist != null) {
			String trackPosition = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
			if (text != null) {
				text.setText(trackPosition);
				text.setVisibility(View.VISIBLE);
			}
		} else if (text != null)
			text.setVisibility(View.GONE);

		text = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (text != null) {
				text.setText(date);
				text.setVisibility(View.VISIBLE);
			}
		} else if (text != null)
			text.setVisibility(View.GONE);

		text = (TextView) findViewById(R.id.description_text);
		if (text != null) {
			if (description != null)
				text.setText(description);
			else
				text.setText(getString(R.string.no_description));
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// The artist section is shown only for a non-empty value; with the empty value set here
		// the heading, divider and text are hidden.
		final String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// The download progress bar stays visible only while the cache reports DOWNLOADING; a
		// later PROGRESS broadcast shows it again.
		updateCacheState(item.uri);
		CacheState status = getCacheState(item.uri);
		if (status != CacheState.DOWNLOADING)
			hideDownloadProgress();
		restoreProgress(item.uri);

		// The seek bar maximum is the item duration times 1000, so 1800 gives 1800000; a zero
		// duration leaves the previous maximum and total time. refreshSeekBar replaces this
		// maximum with the service's duration once the service is prepared on this track.
		if (item.duration > 0) {
			setTotalTime(FormatUtils.formatDuration(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// Menu updates run after trackIndex changed, since their visibility depends on the shown
		// file.
		updateGotoTrackItem();
		updateMenuItems();

		// synchronize UI with service
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityTitles.getTitle(this, activityIndex)).append(")");
	}

	/**
	 * Compares against the playlist's own current index, which can differ from the shown track
	 * when the user browses to another episode.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True for any service state, paused or stopped included, as long as the service holds this
	 * playlist and sits on the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex;
	}

	/**
	 * Null and empty names never match, so broadcasts without a file, or a screen with no shown
	 * item, are ignored.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}

	/**
	 * Allows a new download for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
	 * so NONE, CANCELLED or ERROR let the user try again; without a cache service it is false.
	 */
	private boolean isDownloadable(String filename) {
		if (cacheService == null)
			return false;

		CacheState status = cacheService.getStatus(filename);
		return status != CacheState.QUEUED
				&& status != CacheState.DOWNLOADING
				&& status != CacheState.DOWNLOADED
				&& status != CacheState.PLAYING;
	}

	private boolean isDownloading(String filename) {
		if (cacheService == null)
			return false;

		CacheState status = cacheService.getStatus(filename);
		return status == CacheState.DOWNLOADING;
	}

	/**
	 * Used where a cancel option should also cover downloads still waiting in the queue.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null)
			return false;

		CacheState status = cacheService.getStatus(filename);
		return status == CacheState.QUEUED
				|| status == CacheState.DOWNLOADING;
	}

	/**
	 * Falls back to NONE when no cache service is bound.
	 */
	private CacheState getCacheState(String filename) {
		return (cacheService != null) ? cacheService.getStatus(filename) : CacheState.NONE;
	}

	/**
	 * STOPPED and READY clear the status text, while every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setStatusState(CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Shows free text, used for buffering, byte progress, errors and the deleted notice.
	 */
	private void showStatus(String status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(status);
	}

	/**
	 * Forces the time back to VISIBLE because the blinker may have stopped while it was hidden.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinker != null)
			blinker.start();
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setText(time);
	}

	private void setTotalTime(String time) {
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null)
			timeTotal.setText(time);
	}

	/**
	 * Returns the shown item's uri, or an empty string when there is no playlist or no item at
	 * trackIndex; isCurrentFile rejects the empty string.
	 */
	private String getCurrentFile() {
		String s = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				s = item.uri;
		}
		return s;
	}

	/**
	 * Seek bar progress is the position sent as SEEK_TO and stored as episode progress.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	// updates the UI based on the status of the current file
	private void updateCacheState(String file) {
		// Without a cache service the status text is left as it is.
		if (cacheService != null) {
			CacheState cs = cacheService.getStatus(file);
			setStatusState(cs);
		}
	}

	/**
	 * Pauses only when the service is on this playlist and this track; the cache status is set to
	 * PAUSED before the PAUSE intent so the stored state reflects the pause.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingList = playlist.isSameAs(audioService.getPlaylist());
			if (playingList && audioService.currentIndex == trackIndex) {
				if (cacheService != null)
					cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);

				Intent intent = new Intent("com.mivorio.dev137436.app252899.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * The share text becomes the title, an optional parenthesised list of author, album and
	 * formatted date, then a space and the item uri; for example title "Ep 5" with author "Host"
	 * only gives "Ep 5 (Host) " followed by the uri. Without a playlist the activity title is
	 * shared instead, and with no item at trackIndex the text is empty.
	 */
	private void option_share() {
		// Show a share dialog containing the current title and a link to the
		// current track
		String shareText = getTitle().toString();
		if (playlist != null) {
			String trackTitle = "";
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				String title = item.title;
				String author = item.artist;
				String album = item.album;
				String pubDate = item.date;

				boolean hasAuthor = (author != null && author.length() > 0) ? true : false;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasPublished = (pubDate != null && pubDate.length() > 0) ? true : false;
				if (hasAuthor || hasAlbum || hasPublished) {
					title += " (";
					if (hasAuthor) {
						title += author;
						if (hasAlbum)
							title += ", " + album;
						if (hasPublished) {
							Date d = DateParser.parse(pubDate);
							if (d != null)
								title += ", "
										+ DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasPublished) {
							Date d = DateParser.parse(pubDate);
							if (d != null)
								title += ", "
										+ DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasPublished) {
						Date d = DateParser.parse(pubDate);
						if (d != null)
							title += DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}
				title += " ";
				title += item.uri;
				trackTitle = title;
			}
			shareText = trackTitle;
		}

		// To share text, you declare the MIME type "text/plain"
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
		startActivity(shareIntent);
	}

	/**
	 * Connection for AudioService; on connect it reconciles this screen's playlist with the
	 * service's one and restores the seek bar and blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A binder whose service reference yields null leaves serviceBound false, so the next
			// onStart can bind again.
			audioService = (AudioService) ((AudioBinder) binder).service.get();
			if (audioService == null)
				return;

			serviceBound = true;
			refreshSeekBar();

			// An empty service playlist receives ours; the same playlist is replaced by the
			// service's instance so both share one object; a different playlist is replaced only
			// when the service is not preparing, playing or paused.
			if (playlist != null) {
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist == null || tempPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(tempPlaylist)) {
					playlist = tempPlaylist;
				} else {
					PlaybackState state = tempPlaylist.playerState;
					if (state != PlaybackState.Preparing && state != PlaybackState.Playing
							&& state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The options menu depends on the service state, so it is rebuilt once the service
				// is known.
				supportInvalidateOptionsMenu();

				// see if the item is paused
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.getState() == PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
						startBlink();
				}
			} else {
				// With no playlist yet, the service's playlist is adopted only for player type 2
				// and when this class name equals the playlist's activity class or contains its
				// package suffix; its current track is then shown.
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist != null && tempPlaylist.size() > 0) {
					if (audioService.playerType == 2) {
						String className = getClass().getName();
						if (className.equals(tempPlaylist.activityClassName)
								|| className.contains(tempPlaylist.packageSuffix)) {
							playlist = tempPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// The system reports a lost connection; clearing the reference makes later calls fall back
		// to their no-service paths.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection for AudioCacheService; on connect it selects the shared cache, loads this
	 * screen's cache file and refreshes status, progress and menus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((AudioBinder) binder).service.get();
			cacheBound = true;

			if (cacheService != null) {
				cacheService.setActiveCache("audio_cache.dat");
				cacheService.loadCache("Podcast4545_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Saved progress is restored only when the audio service is not on this
						// track, so a live position from refreshSeekBar is not overwritten by an
						// older stored value.
						updateCacheState(item.uri);

						boolean activeList = false;
						if (audioService != null) {
							Playlist tempPlaylist = audioService.getPlaylist();
							activeList = playlist.isSameAs(tempPlaylist)
									&& audioService.currentIndex == trackIndex;
						}
						if (!activeList)
							restoreProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Exactly one of play or pause is visible, and the container's click does the same action as
	 * the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Changes a menu item's visibility only when it differs and rebuilds the menu at most once.
	 * Download needs a downloadable, uncached item whose status allows a download; cancel needs
	 * DOWNLOADING; delete needs a cached downloadable item. The rebuild makes the framework call
	 * onPrepareOptionsMenu, which recomputes these items.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to downloadable episodes that are not yet in the cache.
			boolean showingItem = item != null && item.isDownloadable()
					&& !cacheService.hasCachedFile(file);

			// 'download' button
			if (downloadItem != null) {
				// Download appears only when showingItem holds and isDownloadable also allows it,
				// so a queued or playing file gets no download entry.
				boolean newVisible = showingItem && isDownloadable(file);
				boolean visible = downloadItem.isVisible();
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			// 'cancel download' button
			if (cancelDownloadItem != null) {
				boolean newVisible = showingItem && isDownloading(file);
				boolean visible = cancelDownloadItem.isVisible();
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean newVisible = item != null && item.isDownloadable()
						&& cacheService.hasCachedFile(getCurrentFile());
				boolean visible = deleteItem.isVisible();
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		} else {
			// no cache service - hide these items
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Uses the playlist's current index for the comparison and rebuilds the menu only when
	 * visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			// show the item only when the active playlist is playing another
			// track
			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = (audioService != null) && trackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack();
			if (oldVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Stored progress of 0 leaves the seek bar where it is, so a fresh episode keeps whatever
	 * position was shown before.
	 */
	private void restoreProgress(String file) {
		// Restore the last known progress on this episode
		if (cacheService != null) {
			int progress = cacheService.getProgress(file);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatTime(progress));
			}
		}
	}

	/**
	 * Used when playback stops so the next play sends SEEK_TO 0.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// synchronize the state of the seek bar with the audio service state
	private void refreshSeekBar() {
		// Always looks the seek bar up again, then returns when there is no service. When the
		// service is prepared on this track the bar mirrors the service's duration and position
		// and the progress updater is started; otherwise the stored cache progress is shown, or 0.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean sameList = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		boolean currentTrack = sameList && audioService.currentIndex == trackIndex;
		if (audioService.isPrepared() && currentTrack) {
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			if (progress > 0) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatTime(progress));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// restore the total time
			int duration = audioService.getDuration();
			setTotalTime((duration > 0) ? FormatUtils.formatTime(duration) : "0:00");

			// Posting here restarts the progress loop that ends whenever playback pauses.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex)
					: null;
			if (cacheService != null && currentItem != null) {
				// restore the last known progress on this episode
				int progress = cacheService.getProgress(currentItem.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// Only user drags act: they seek the service when it is on this track and always store the
		// position in the cache, so a later play sends it as SEEK_TO.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean sameList = (playlist != null && playlist.isSameAs(audioService
							.getPlaylist()));
					boolean currentTrack = sameList && audioService.currentIndex == trackIndex;
					if (currentTrack)
						audioService.seekTo(progress);
					setCurrentTime(FormatUtils.formatTime(progress));
					if (cacheService != null)
						cacheService.setProgress(getCurrentFile(), progress);
				}
			}
		});

		// make sure the buttons are in the right state for the playlist
		if (!audioService.isPlaying() || !currentTrack)
			updatePlayPauseButtons(false);
		else
			updatePlayPauseButtons(true);
	}

	/**
	 * Updates buttons, blink and status from the service's overall state. Playing and Stopped
	 * prefer the cache's status for the file over PLAYING or STOPPED; Preparing shows buffering
	 * only for downloadable items with no cached copy and keeps the status otherwise; any other
	 * state changes nothing further.
	 */
	private void syncWithService() {
		if (audioService == null)
			return;

		updatePlayPauseButtons(audioService.isPlaying());
		PlaybackState state = audioService.getState();
		CacheState cacheState;
		if (state == PlaybackState.Playing) {
			refreshSeekBar();
			stopBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
		} else if (state == PlaybackState.Paused) {
			startBlink();
			cacheState = CacheState.PAUSED;
		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
		} else if (state == PlaybackState.Preparing) {
			stopBlink();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()
						&& (cacheService == null || !cacheService.hasCachedFile(item.uri)))
					showStatus(getString(R.string.buffering));
			}
			return;
		} else
			return;
		setStatusState(cacheState);
	}

	/**
	 * These overrides feed values into MivorioActivity, which decides how they are used.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast4545_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Parent class names come from the same resource array that onCreate searches for
	 * activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reachability depends on the "material" feature as reported by the shared FeatureChecker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isEnabled(this, "material");
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case 14: // stream
			playEpisode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 15: // play
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
			return true;
		// Download and play: the pending intent is built first so both paths, the bound cache
		// service and the fallback DOWNLOAD intent, can start playback of this track after the
		// download.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int code = RequestCodes.next();
					final PendingIntent pending = Podcast4545.getPlayPendingIntent(this,
							playlist, trackIndex, audioItem.title, code);

					// When the cache service is not bound yet, the DOWNLOAD intent passes the uri,
					// the autoplay flag and the pending intent to the service instead.
					if (cacheService != null)
						cacheService.downloadFileWithAutoplay(getCurrentFile(), false, true, pending);
					else {
						intent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY_INTENT", pending);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		// Pause only acts when the service is on this track.
		case 16: // pause
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;
		// Stop acts whenever the service holds this playlist, even when it plays another track.
		case 17: // stop
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev137436.app252899.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 12: // download
			if (cacheService != null)
				cacheService.downloadFile(getCurrentFile(), false);
			else {
				intent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13: // cancel download
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;
		// Rewind seeks the service to 0 and clears the stored progress of the playlist's current
		// item; the seek bar resets only when the shown track is the one playing.
		case 18: // rewind
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					// getCurrentItem follows the playlist's current index, which may not be the
					// shown track.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Delete, like download, falls back to a DELETE intent when the cache service is not
		// bound.
		case 19: // delete
			if (cacheService != null)
				cacheService.deleteCache(getCurrentFile());
			else {
				intent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Finishes this activity, then lets the superclass apply its own back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Sets up the view once: inflates the controls, wires the buttons and context menus, finds
	 * activityIndex, reads the saved track and tints the icons. Loading the playlist and binding
	 * services happen in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast4545_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated layout keeps the ids defined in episode_controls, which the
			// play, pause and buttons lookups below depend on.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or their container opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// locate the activity index based on the activity classes mapped
		// to the arrays
		if (activityIndex == -1) {
			final int[] activityArrays = new int[] { R.array.activity_000_classes,
					R.array.hidden_activity_classes };
			// Each entry is the package name, a dot and the class name; the first entry equal to
			// the Podcast4545 class sets activityIndex to its position in that array, and the
			// labelled break ends both loops.
			outerloop: for (int j = 0; j < activityArrays.length; ++j) {
				int arrayIndex = activityArrays[j];
				String[] classes = getResources().getStringArray(arrayIndex);
				final String packageName = getPackageName() + ".";
				for (int i = 0, length = classes.length; i < length; ++i) {
					final String className = classes[i];
					final String activityName = packageName + className;
					if ("com.mivorio.dev137436.app252899.Podcast4545".equals(activityName)) {
						activityIndex = i;
						break outerloop;
					}
				}
			}
		}

		// Restore the saved instance state if any
		if (savedInstanceState != null) {
			// The index saved under "Track" in onSaveInstanceState; onStart shows it once the
			// playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast4545_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
		// layout.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdUtils.loadBannerAd(this, adLayout);

		// Make volume button control media streams
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// WHITE asks applyIconColor to take the colour from the toolbar theme.
		applyIconColor(Color.WHITE);
	}

	/**
	 * Builds the menu from the current state; without a cache service or playlist only the header
	 * is set. A downloadable uncached item gets download, cancel, stream, pause and stop entries
	 * as allowed; any other item gets play, pause and stop. Rewind and delete are added in both
	 * cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownload = item != null && item.isDownloadable()
					&& !cacheService.hasCachedFile(getCurrentFile());
			if (showDownload) {
				// Download entries need both the static canDownload flag and a status that allows
				// a new download.
				if (canDownload && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean showStream = true;
				String file = getCurrentFile();
				if (cacheService != null) {
					CacheState status = cacheService.getStatus(file);
					if (status == CacheState.STREAMING
							|| status == CacheState.DOWNLOADING
							|| status == CacheState.DOWNLOADED
							|| status == CacheState.PLAYING
							|| status == CacheState.PAUSED)
						showStream = false;
				}
				if (showStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else {
				// Without a bound audio service isPlayingCurrentTrack is false, so the last branch
				// short-circuits before touching the service and always offers play.
				if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				} else if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}

			// Rewind is offered only when the seek bar is past its start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			if (cacheService.hasCachedFile(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the four items that other methods show or hide, and keeps share only
	 * when shareEnabled is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Repeats the banner load of onCreate once the superclass signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdUtils.loadBannerAd(this, layout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * For a reused activity the playlist is taken from the manager when it has one, and a
	 * TRACK_INDEX of -1 leaves the shown track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist tempPlaylist = Podcast4545_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null)
				playlist = tempPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	/**
	 * Goto shows the playlist's current track or explains with a toast; stop, rewind, download,
	 * cancel and delete follow the context menu handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int index;

		switch (item.getItemId()) {
		// Shows the playlist's current track; a toast explains when there is no playlist or no
		// current track.
		case R.id.goto_current_track:
			if (playlist != null) {
				index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
					return true;
				}
			}
			Toast.makeText(this,
					(playlist != null) ? R.string.no_current_track : R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev137436.app252899.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.download:
			if (cacheService != null)
				cacheService.downloadFile(getCurrentFile(), false);
			else {
				intent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;
		case R.id.delete:
			if (cacheService != null)
				cacheService.deleteCache(getCurrentFile());
			else {
				intent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.share:
			option_share();
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is prepared. Unlike updateMenuItems it also shows
	 * cancel for queued downloads and honours the static canDownload flag.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show 'go to current track' only when the active playlist plays
		// another track
		if (gotoTrackItem != null) {
			// Visible only when the service holds this playlist and its current index is valid and
			// differs from the shown one.
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistActive
						&& index != -1
						&& index != trackIndex);
			} else
				gotoTrackItem.setVisible(false);
		}

		if (canDownload && cacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showingItem = item != null && item.isDownloadable()
					&& !cacheService.hasCachedFile(file);

			// 'download' button
			if (downloadItem != null)
				downloadItem.setVisible(showingItem && isDownloadable(file));

			// 'cancel download' button
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(showingItem && isQueuedOrDownloading(file));

			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored so onCreate can restore the shown track after recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist, shows the track from the saved index or the TRACK_INDEX extra, reads the
	 * play mode, binds both services, registers the receivers once each and refreshes the seek
	 * bar. The seek bar refresh returns early here unless the audio service is already connected;
	 * onServiceConnected repeats it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Update the state of the media player to see if the file is already
		// playing
		if (playlist == null) {
			playlist = Podcast4545_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;

			// bind to Service
			Intent intent = new Intent("com.mivorio.dev137436.app252899.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The service is only bound here, not started; startAudioService starts it when the
			// user plays.
			intent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (cacheService != null) {
				// get async bound services going loading their caches
				cacheService.setActiveCache("audio_cache.dat");
				cacheService.loadCache("Podcast4545_cache.dat");
			}
		}

		// create the intent to look for actions from the AudioService
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app252899.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app252899.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app252899.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app252899.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			// Registration happens only when the receiver field is null, and onStop sets each
			// field back to null after unregistering, so no receiver is registered twice.
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		// create the intent to look for actions from the FileDownloader
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app252899.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app252899.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app252899.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app252899.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// create the intent to look for actions from the AudioCacheService
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Make sure the state of the seekbar is correct
		refreshSeekBar();
	}

	/**
	 * Saves the cache while cacheService is still set, then unbinds both services, unregisters the
	 * receivers and drops cached views; clearing seekBar also ends the progress updater loop at
	 * its next run.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.saveIfChanged(this, cacheService);

		// The pending flags let a bind that never connected be undone as well.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	/**
	 * A colour of -1 leaves the header backgrounds unchanged, but the icon colour is applied in
	 * every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int iconColor) {
		// update the header backgrounds to the toolbar color
		if (color != -1) {
			headerColor = color;

			LinearLayout masterLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (masterLayout != null)
				masterLayout.setBackgroundColor(headerColor);
			masterLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (masterLayout != null)
				masterLayout.setBackgroundColor(headerColor);
		}

		applyIconColor(iconColor);
	}

	/**
	 * Reacts to AudioService broadcasts about state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// stateName must name a PlaybackState constant, since Enum.valueOf throws on null or
			// an unknown name.
			if ("com.mivorio.dev137436.app252899.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent
						.getParcelableExtra("com.mivorio.dev137436.app252899.extra.CURRENT_ITEM");

				// A state change counts only for player type 2 when the playlist's current index
				// is the shown track and the broadcast item is that same item; any other change
				// resets the seek bar and shows the play button.
				if (playerType == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameItem(playlist.getCurrentItem())) {
					PlaybackState state = PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					CacheState cacheState;
					if (state == PlaybackState.Playing) {
						refreshSeekBar();
						stopBlink();
						cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
					} else if (state == PlaybackState.Paused) {
						startBlink();
						cacheState = CacheState.PAUSED;
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
					} else if (state == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem shownItem = playlist.getItem(trackIndex);
							if (shownItem != null && shownItem.isDownloadable()
									&& (cacheService == null || !cacheService.hasCachedFile(shownItem.uri)))
								showStatus(getString(R.string.buffering));
						}
						return;
					} else
						return;
					setStatusState(cacheState);

					// The goto item is rechecked only when playback starts.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
						updateGotoTrackItem();
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev137436.app252899.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for the shown file move the seek bar and are stored in the cache, so
				// they survive leaving the screen.
				final String file = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILE");
				if (isCurrentFile(file)) {
					int progress = intent.getIntExtra("com.mivorio.dev137436.app252899.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatTime(progress));
					}
					if (cacheService != null)
						cacheService.setProgress(file, progress);
				}
			} else if ("com.mivorio.dev137436.app252899.broadcast.TRACK_CHANGED".equals(action)) {
				final int index = intent.getIntExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", -1);
				// Ignored when the service moved to the track already shown, or plays another
				// playlist.
				if (index != trackIndex && isPlaylistActive())
					showTrack(index);
			} else if ("com.mivorio.dev137436.app252899.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null)
					setStatusState(CacheState.ERROR);
			}
		}
	}

	/**
	 * Reacts to FileDownloader broadcasts that name the shown file: progress, cancellation and
	 * errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app252899.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev137436.app252899.extra.PROGRESS_BYTES", 0);
					long bytes = intent.getLongExtra("com.mivorio.dev137436.app252899.extra.TOTAL_BYTES", 0);
					// With a known total the text shows progress of total and the bar is updated;
					// with a total of 0 only the downloaded byte count is shown.
					if (bytes > 0) {
						String status = FormatUtils.formatProgress(context, progress, bytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(status);

						// Both byte counts pass through FormatUtils.scaleBytes before reaching the
						// int-based ProgressBar.
						int scaledProgress = FormatUtils.scaleBytes(progress);
						int scaledTotal = FormatUtils.scaleBytes(bytes);

						// update the progress bar
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							// The bar hides itself once scaled progress reaches the scaled total.
							downloadProgress.setVisibility((scaledProgress < scaledTotal) ? View.VISIBLE : View.GONE);
						}
					} else {
						String status = FormatUtils.formatSize(context, progress,
								context.getString(R.string.downloading_x_bytesize));
						showStatus(status);
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app252899.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app252899.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A non-empty error message is shown verbatim; otherwise the generic ERROR
					// label is used.
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev137436.app252899.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatus(context.getString(R.string.error_message, errorMessage));
					else
						setStatusState(CacheState.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts about cache loading, download progress, completion,
	 * deletion, cancellation, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the two cache files this screen selects in cacheConnection affect the menu.
			if ("com.mivorio.dev137436.app252899.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast4545_cache.dat")))
					updateMenuItems();
			} else if ("com.mivorio.dev137436.app252899.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
					updateMenuItems();
			} else if ("com.mivorio.dev137436.app252899.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev137436.app252899.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and a file already in the cache are treated alike: the
				// progress bar hides, menus update and the status becomes DOWNLOADED.
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheState.DOWNLOADED);

					// update the cache state to downloaded
					int position = -1;
					// With a bound audio service on this episode, the status DOWNLOADED is stored
					// together with its current position. Otherwise only the status is set.
					if (fromUri != null && cacheService != null && playlist != null) {
						// The position is taken only when the audio service holds this same uri;
						// otherwise -1 keeps the stored progress and only the status is set.
						if (audioService != null && audioService.getCurrentItem() != null
								&& fromUri.equals(audioService.getCurrentItem().uri))
							position = audioService.getPosition();
						if (position != -1)
							cacheService.setProgressWithStatus(fromUri, position, CacheState.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev137436.app252899.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
				// The deleted notice stays for 4500 ms; the delayed runnable then shows PLAYING or
				// PAUSED from the service, or else the cache status, and updates the menus.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CacheState cacheState;

								if (audioService != null) {
									if (audioService.isPlaying()) {
										cacheState = CacheState.PLAYING;
										setStatusState(cacheState);
									} else if (audioService.isPaused()) {
										cacheState = CacheState.PAUSED;
										setStatusState(cacheState);
									} else if (cacheService != null) {
										cacheState = cacheService.getStatus(getCurrentFile());
										setStatusState(cacheState);
									}
								} else {
									if (cacheService != null) {
										cacheState = cacheService.getStatus(getCurrentFile());
										setStatusState(cacheState);
									}
								}

								updateMenuItems();
							}
						}, 4500);
					}
					// A toast also reports the deletion, independent of the status text.
					Toast toast = Toast.makeText(Podcast4545_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			} else if ("com.mivorio.dev137436.app252899.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusState(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app252899.AudioCache.broadcast.ERROR".equals(action)) {
				// The file is read from the FILE extra here, as in STATUS_CHANGE, while the other
				// cache actions use FROM_URI.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev137436.app252899.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatus(context.getString(R.string.error_message, errorMessage));
					else
						setStatusState(CacheState.ERROR);

					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app252899.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.STATUS");
					if (statusName != null) {
						// statusName must name a CacheState constant, since Enum.valueOf throws on
						// an unknown name.
						CacheState state = CacheState.valueOf(statusName);
						setStatusState(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The layout must include the music_controls stub and the views looked up by id throughout
	 * this class.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// toggles the current time display while blinking
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkVisible, so ticks alternate VISIBLE and INVISIBLE; stopBlink
			// forces VISIBLE when blinking ends.
			if (timeCurrent != null) {
				timeCurrent.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Play follows the preferred playbackMode rather than always streaming.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pausing only takes effect when the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
}
