package com.lannerel.lilxan;

import android.Manifest;
import android.app.AlertDialog;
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

public class Audio498454 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ThemeColorListener, PlaylistAdapter.ItemClickListener {
	static private boolean firstLaunch = true;

	/**
	 * Shared by every instance of this activity; checkStartup passes it this activity and the
	 * string "none".
	 */
	private static AndromoActivity.ActivityHelper startupChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Stays -1 until onCreate resolves it through ResourceUtils; both share actions pass it to
	 * ResourceUtils.getAppName for their fallback text.
	 */
	int themeIndex = -1;
	/**
	 * A sound assignment waiting on a permission. The type is 1 for ringtone, 2 for notification
	 * and 3 for alarm, and it also serves as the storage permission request code; -1 in either
	 * field means nothing is pending. Example: choosing the alarm entry on row 4 without storage
	 * permission stores 3 and 4, and onRequestPermissionsResult with code 3 then sets row 4 as the
	 * alarm sound.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast currentToast = null;
	/**
	 * Icon colours start as white with alpha 0xDF and are replaced by applyThemeColors;
	 * musicControlsColor is set only by applyControlColors.
	 */
	private int primaryIconColor = 0xDFFFFFFF, indicatorColor = 0xDFFFFFFF, musicControlsColor;
	/**
	 * serviceBound follows the connection callbacks, while serviceBindRequested is set as soon as
	 * bindService is called. Together they keep onStart from binding twice and let onStop unbind a
	 * binding whose connection has not arrived yet.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Gates for the context menu entries and the share action; all start enabled and none of them
	 * is changed in this class.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareActionEnabled = true;
	/**
	 * Last text given to updateTrackTitle. It is kept even when the title view is missing, so it
	 * survives in the saved instance state, and it is compared with the no_track string to tell
	 * the placeholder apart from real text.
	 */
	private String statusText;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi pendingPlayback;

	/**
	 * Layout of the track info dialog, inflated in onCreateDialog and filled by onPrepareDialog on
	 * every show; the trackInfo strings and the scroll offset below are saved and restored across
	 * recreation.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null it is saved as GettingTrackInfo, so a
	 * recreated activity asks again. trackInfoTask is the running fetch, cancelled by the progress
	 * dialog's cancel and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Last bad-status response body from a live stream fetch; volatile makes a write from one
	 * thread visible to reads on another.
	 */
	volatile String lastErrorHtml;

	/**
	 * playlistExpandable selects the load, expand and save path through the PlaylistManager.
	 * autoPlayFirstTrack asks refreshList or onServiceConnected to start row 0 once both a
	 * playlist and the service exist.
	 */
	private boolean playlistExpandable, autoPlayFirstTrack;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * The item exists only when needRefreshAction was true at menu creation. refreshAnimating
	 * records a refresh begun before the item existed; onCreateOptionsMenu replays it, and it is
	 * saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	private boolean timeBlinkOn = false;
	/**
	 * Created without a Looper argument, so it posts to the thread that built the activity, the
	 * main thread. Fetch callbacks use it to touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and the service consumes it.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Replaces the refresh action's icon with the refresh_progress layout; stopRefreshing restores
	 * the icon by clearing the action view.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			// Start the animation once the refresh action exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshAnimating = false;
	}

	/**
	 * Redraws the seek bar, times, title and play/pause buttons from the service. The seek bar is
	 * looked up on each call because onStop drops the cached one. The controls are live only while
	 * the service plays this activity's playlist; otherwise everything returns to the idle look,
	 * with 0:00 times and the no_track title.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					String currentTime, totalTime;

					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached, no
					// text was set, or the placeholder is showing. This way a message set by a
					// broadcast, such as an error, is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						updateTrackTitle(audioService.getNowPlayingText());

					// getPosition and getDuration return -1 when the value is unknown, and that is
					// shown as 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					updateCurrentTime(currentTime);
					int duration = audioService.getDuration();
					if (duration != -1)
						totalTime = TimeFormatter.format(duration);
					else
						totalTime = "0:00";
					updateTotalTime(totalTime);

					// Starts the once-a-second progress loop; progressUpdater keeps posting itself
					// while the service plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each redraw. Only user drags act: they seek the
				// service when it plays this playlist, and they always update the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							updateCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				updateCurrentTime("0:00");
				updateTotalTime("0:00");
				updateTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Every row is redrawn, so no row keeps showing a playback state for this
				// playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist itself is placed in the manager's
	 * static slot before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lannerel.lilxan.Audio498454.PlaylistManager.action.SAVE", null, this,
				Audio498454_PlaylistManager.class);
		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", "Audio498454_playlist.json");
		Audio498454_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	/**
	 * Starts toggling the current time view; it is used while this playlist is paused.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping the timer can leave the time hidden mid-blink, so the view is forced visible again.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text for an item. With a title, any non-empty artist, album and year are
	 * appended in brackets in that order, separated by commas; for a web link the URI follows
	 * after a space. Without a title the URI alone is used, or nothing. Example: title Song,
	 * artist A, no album and year 1999 gives Song (A, 1999), and title Song with only album B
	 * gives Song (B). The result is wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String prompt = "";
		StringBuilder builder;
		String title = null, artist = null, album = null, year = null;

		if (audioItem != null) {
			title = audioItem.title;
			if (title == null || title.length() <= 0) {
				if (audioItem.uri != null && audioItem.uri.length() > 0)
					prompt = audioItem.uri;
			} else {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null &&
						album.length() > 0, hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear) {
							builder = new StringBuilder();
							title = builder.append(title).append(", ").append(year).toString();
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							builder = new StringBuilder();
							title = builder.append(title).append(", ").append(year).toString();
						}
					} else if (hasYear) {
						// With only a year, no comma is needed: title Song and year 1999 give Song
						// (1999).
						builder = new StringBuilder();
						title = builder.append(title).append(year).toString();
					}
					title += ")";
				}

				prompt = title;

				if (audioItem.isWebLink()) {
					if (prompt.length() > 0)
						prompt += " ";
					prompt += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, prompt);
	}

	/**
	 * maxAge is in milliseconds. onCreate and onRestart pass one day, 86,400,000 ms, and onCreate
	 * passes 0 while restoring track info. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lannerel.lilxan.Audio498454.PlaylistManager.action.LOAD", null, this,
				Audio498454_PlaylistManager.class);
		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", "Audio498454_playlist.json");
		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog texts from an item and optional stream metadata. Metadata counts only when
	 * it is not the StreamMetadata.empty() instance. In that case a non-empty song title goes
	 * under the item title after a blank line, and status, listener counts and bitrate form the
	 * shoutcast section, one per line. Artist, album and year are cleared, so onPrepareDialog
	 * hides those sections.
	 */
	private void setTrackInfoText(AudioItem audioItem, StreamMetadata metadata) {
		String shoutcast = "";
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + nl + nl + metadata.getSongTitle()
					: audioItem.title;
			// Any non-zero status is shown as online.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ nl
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Empties every track info text and scrolls the dialog back to its top.
	 */
	void resetTrackInfo() {
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * A text that a lookup left null becomes empty, so it is saved and shown as no text.
	 */
	void updateTrackInfoFields() {
		trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
		trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
		trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
		trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
		trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
		trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
	}

	/**
	 * Ends the lookup before the track info dialog shows, as showTrackInfo does, so the progress
	 * dialog's cancel no longer acts and GettingTrackInfo is no longer saved.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Runs when a fetch finishes, or directly when no fetch is needed. Clearing the task and the
	 * pending item first makes the progress dialog's cancel do nothing and keeps the fetch out of
	 * saved state. The dialog swap is posted to the main-thread handler. removeDialog(3) discards
	 * the progress dialog instead of hiding it, and showDialog(2) then leads to onPrepareDialog
	 * filling in the new texts.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 3 is the progress dialog, 2 the track info dialog
					removeDialog(3);
					setTrackInfoText(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL tints the shuffle icon with the indicator colour and SHUFFLE with the primary
	 * icon colour; any other mode resets the icon and uses the indicator colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = primaryIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, reshuffling on
	 * SHUFFLE. The service's list is reshuffled only when isSameAs does not report it as this
	 * activity's playlist, which was already shuffled above. The mode is saved by enum name under
	 * PLAYLIST_MODE. The toast is skipped for null or empty text, which is what the options menu
	 * passes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getStoredShuffleMode reads this back with valueOf, so renaming an enum constant
				// makes an old stored value throw IllegalArgumentException.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the indicator colour. ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary icon colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryIconColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryIconColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on this activity's playlist, then saves it by enum name as
	 * REPEAT_MODE for getStoredRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers dismissal without a button, such as the back key.
	 */
	private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The pause button shows only while the service plays and its playlist matches this one; in
	 * every other case the play button shows. When both views exist, exactly one of them is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it. CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFile(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0 &&
				new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * A null string is never new; otherwise a string is new when it differs from lastErrorHtml.
	 * While lastErrorHtml is null, any non-null string counts as new.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean newHtml = false;

		if (html != null)
			newHtml = !html.equals(lastErrorHtml);

		return newHtml;
	}

	/**
	 * The request is stored first, because the permission answer arrives later in
	 * onRequestPermissionsResult, or only after OK in the rationale dialog. The sound type doubles
	 * as the request code. With storage permission already granted, types 1, 2 and 3 map to the
	 * RingtoneManager ringtone, notification and alarm types, any other value does nothing, and
	 * the pending values are cleared.
	 */
	private void setSoundWithPermission(final int soundType, final int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showAlertDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio498454.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			switch (soundType) {
				case 1:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * When the audio service connects, the controls are redrawn and blinking resumes if this
	 * playlist is paused. Then the playlists are reconciled and any pending auto-play starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// An empty service playlist receives this one. A matching one is adopted: the
			// activity's field and the adapter both switch to the service's object, so both sides
			// share one current index and state. A service playlist that does not match is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}

			// The icons show the stored modes, which take precedence over the modes of an adopted
			// playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// switchCache and mergeAndDelete run before the sync task starts. The task reads
			// activity.audioCacheService, which is assigned just above.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio498454_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio498454.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingPlayback = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility, so one visible-and-hidden cycle spans two ticks of the
			// BlinkTimer.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Self-rescheduling progress loop. Every 1000 ms it copies the service position to the bar and
	 * the label. It stops rescheduling once the service is not playing or onStop has dropped the
	 * seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				String time;

				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					time = "0:00";
				}
				updateCurrentTime(time);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(Audio498454.this.progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's current
	 * track. If the service's list differs in content from this activity's playlist and does not
	 * match the new one, the method returns and the service keeps its own list. Otherwise the
	 * current index is carried over, and the service's playback state is copied onto the new list
	 * before it is set.
	 */
	private void applyPlaylistToService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.contentEquals(this.playlist)) {
					if (!serviceList.matches(playlist)) {
						return;
					}
					// The new list is searched when the service's index is -1 or no longer points
					// at the item being played, first by item and then by URI. Example: the
					// service index is -1 while X plays, and X is row 5 of the new list, so row 5
					// becomes current. An index that is not valid in the new list is not applied.
					int serviceIndex = serviceList.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.same(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							serviceIndex = playlist.indexOf(audioItem);
							if (serviceIndex == -1)
								serviceIndex = playlist.indexOfUri(audioItem.uri);
						} else {
							serviceIndex = -1;
						}
					}
					if (playlist.isValidIndex(serviceIndex)) {
						playlist.setCurrentIndex(serviceIndex);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist at all; errorCount is reset each time
			// a list is handed over.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the previous text instead of queueing behind
	 * it; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (currentToast == null) {
				currentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (currentToast != null) {
				currentToast.setText(text);
				currentToast.show();
			}
		}
	}

	/**
	 * Check if this app has permission to modify system settings. Starting with
	 * M, this requires permission that needs to be explicitly granted, and not
	 * just declared (in the manifest, for example).
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);

		return result;
	}

	/**
	 * OK opens the system screen for this package's write-settings permission with request code
	 * 50, and onActivityResult resumes the assignment from the pending fields. Cancel or dismissal
	 * clears those fields.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showAlertDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lannerel.lilxan"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void updateTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Recolours the player controls. -1 means the icon colour is derived from the toolbar theme;
	 * if that theme attribute is missing, the current colour stays. The indicator colour starts
	 * equal to the icon colour and is replaced by the theme's indicator colour when the toolbar
	 * theme exists. Shuffle and repeat take the indicator colour; every other control takes the
	 * icon colour.
	 */
	private void applyThemeColors(int primaryIconColor) {
		if (primaryIconColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryIconColor = ThemeUtils.getIconColor(ThemeUtils.wrap(this, toolbarTheme));
				this.primaryIconColor = primaryIconColor;
			}
		} else {
			this.primaryIconColor = primaryIconColor;
		}

		this.indicatorColor = this.primaryIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.wrap(this, toolbarTheme), this.primaryIconColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryIconColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryIconColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryIconColor);
		}
	}

	/**
	 * -1 keeps the current background of the controls; any other value is stored and painted on
	 * the music_controls layout. The icon colour then follows, with the same -1 rule.
	 */
	@Override
	protected final void applyControlColors(int musicControlsColor, int primaryIconColor) {
		if (musicControlsColor != -1) {
			this.musicControlsColor = musicControlsColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.musicControlsColor);
			}
		}
		applyThemeColors(primaryIconColor);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for ringtones, that the device has telephony. The first
	 * failed check shows a long toast. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setSoundFromTrack(int trackIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			String audioFolder = playlist.folder;
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (audioItem.type.isLive()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
						Toast.LENGTH_LONG).show();
			} else {
				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lannerel.lilxan.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.lannerel.lilxan.SetRingtoneService.AUDIO_FOLDER", audioFolder);
					intent.putExtra("com.lannerel.lilxan.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			}
		}
	}

	private void updateCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Moves this playlist's current index first, then takes the item from the adapter. Nothing
	 * starts when the adapter has no item or the service is not bound, though the index has
	 * already moved. startService keeps the service running beyond the binding. The cached title
	 * view is dropped so the next title update looks it up again.
	 */
	private void playTrackAt(int index) {
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lannerel.lilxan.extra.TRACK_INDEX", index);

			startService(intent);
			trackTitleView = null;
			// Binding with the same play intent lets onServiceConnected redraw the controls, and
			// serviceBindRequested stops onStart from binding again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void updateTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return soundTypeName;
	}

	/**
	 * The gate for most UI reactions: true only when both exist and this playlist matches the
	 * service's playlist according to Playlist.matches.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
	 * without a phone radio, returns false. A false result hides the ringtone menu entry and
	 * refuses ringtone assignment.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Save and expand in single call
	 */
	private void expandPlaylist() {
		// Builds an empty playlist carrying only the id, creation kind, modes and owner class, and
		// places it in the manager's static slot. The four track resource array ids and the file
		// name go in the intent. The spinner runs until PlaylistManagerReceiver gets
		// PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING.
		Intent intent = new Intent("com.lannerel.lilxan.Audio498454.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio498454_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio498454/playlist_0";
		builder.creation = Playlist.PlaylistCreation.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist expansionPlaylist = builder.build();

		Audio498454_PlaylistManager.setCurrentPlaylist(expansionPlaylist);

		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498454_track_files);
		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498454_track_titles);
		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio498454_track_descriptions);
		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498454_track_types);
		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", "Audio498454_playlist.json");
		intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Creates the adapter on first use, with this activity as context, theme listener and click
	 * listener, or points the existing adapter at the current playlist. The saved scroll row is
	 * then restored.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498454));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// a track already playing is not interrupted. pendingAutoPlayTrack is consumed even when
		// nothing starts. autoPlayFirstTrack is cleared after either auto-play branch and kept
		// when neither applies.
		if (playlist != null && audioService != null) {
			boolean matches;
			if (pendingAutoPlayTrack >= 0) {
				matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayFirstTrack) {
				matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayFirstTrack = false;
		}
	}

	private void resetProgressDisplay() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		updateCurrentTime("0:00");
	}

	/**
	 * Repeat and shuffle modes live in this named file, not in the activity's own getPreferences
	 * file, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lannerel.lilxan.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * getStoredRepeatMode defaults to OFF whenever preferences exist, so the playlist and service
	 * fallbacks are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getStoredRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * As with repeat, the SEQUENTIAL default of the stored lookup means the fallbacks apply only
	 * when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * getPreferences(MODE_PRIVATE) is private to this activity, separate from the repeat/shuffle
	 * file. It defaults to the first row.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row is fully
	 * visible, and that is stored as 0.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The playback state and the current track are written next to the scroll row
					// only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from the system's write settings screen
			case 50: {
				// The assignment resumes only when both pending values are set;
				// setSoundWithPermission still checks the storage permission after that.
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1)
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				} else {
					// Permission was denied or request was cancelled
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The group id selects the action and the item id carries the row, which onContextItemSelected
	 * reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Track
	 * info appears only for a non-null item, and the ringtone entry only with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative positions, such as an unknown adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio498454_activity_title);
	}

	@Override
	protected final boolean checkStartup() {
		return startupChecker.check(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadAds(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					// Play hands the playlist to the service and plays its current index, or index
					// 0 without a playlist; nothing happens while the service is not bound.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// PLAYER_TYPE is sent as 0 here, as in the other play intents of this
						// class.
						intent.putExtra("com.lannerel.lilxan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.lannerel.lilxan.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
				}
				break;

				case R.id.pause: {
					if (audioService != null) {
						// Pause and stop from the control bar are sent whatever playlist the
						// service is playing.
						startService(new Intent(audioService.getPauseAction(), null, Audio498454.this, audioService.getClass()));
					}
				}
				break;

				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, Audio498454.this, audioService.getClass()));
					}
				}
				break;

				case R.id.prev: {
					// When the service is not playing this playlist, previous and next only move
					// the playlist's cursor and redraw the rows; no playback starts.
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, Audio498454.this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, Audio498454.this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

				case R.id.indicator_repeat: {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
					// new mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();

					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
				}
				break;

				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist.ShuffleMode newShuffleMode;
					String toastText;

					// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
						toastText = getString(R.string.audio_shuffle_is_on);
					} else {
						newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						toastText = getString(R.string.audio_shuffle_is_off);
					}

					setShuffleMode(newShuffleMode, toastText);
				}
				break;
			}
		}
	}

	/**
	 * The item id is the list row and the group id the action. onCreateItemContextMenu adds groups
	 * 1 to 4 and 6, and groups 11 to 19 are handled here as well. Unknown groups and item id -1 go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AudioItem audioItem;
		int position = item.getItemId();

		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Set as ringtone
				case 1:
					// The permission to write system settings is checked first; without it the
					// request goes through the settings screen, and the storage permission is
					// checked after that.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							setSoundWithPermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;

				// Set as notification sound
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							setSoundWithPermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;

				// Set as alarm sound
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							setSoundWithPermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;

				// Track info
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The fetch starts in onPrepareDialog for dialog 3, which reads this
							// field.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Share
				case 4:
					if (shareMenuEnabled) {
						String text, listeningIntro;
						audioItem = null;
						String error;
						Intent intent = null;

						if (this.playlist != null) {
							audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								// buildListeningText wraps its text in listening_to, so the app
								// name fallback applies only if that yields an empty string.
								listeningIntro = buildListeningText(audioItem);
								if (listeningIntro.length() == 0) {
									listeningIntro = ResourceUtils.getAppName(this, themeIndex);
									text = getString(R.string.listening_to, listeningIntro);
								} else {
									text = listeningIntro;
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								error = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, error, Toast.LENGTH_LONG).show();
							}
						} else {
							error = getString(R.string.error_no_playlist);
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					break;

				// Groups 14 and 15 both start playback of the row.
				case 14:
				case 15:
					playTrackAt(position);
					break;

				// Pause
				case 16: {
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing; errorCount and auto-resume are reset first.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio498454.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				// Stop
				case 17: {
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio498454.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				// Stop and rewind to the start
				case 18: {
					// The current track is sought to 0 and its cached progress reset. For any
					// other row only the cached progress is reset, which needs the cache service.
					// Rows are redrawn only when something changed.
					boolean refresh = false;
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				// Download
				case 12:
					// Live and non-downloadable items are ignored. Without a bound cache service
					// the download goes through a DOWNLOAD intent with AUTOPLAY false; otherwise
					// the service is called directly.
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.lannerel.lilxan.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lannerel.lilxan.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lannerel.lilxan.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;

				// Cancel download
				case 13:
					// Cancelling needs the bound cache service; no intent is sent when it is
					// missing.
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Delete downloaded file
				case 19:
					// Deletion uses the bound service when present, and a DELETE intent otherwise.
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.lannerel.lilxan.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lannerel.lilxan.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFile(audioItem.uri);
							}
						}
					}
					break;

				// Download, then play
				case 11:
					// A PLAY intent for AudioService carries the row, playlist id, manager action
					// prefix and title, plus a PendingIntent that reloads the playlist file. That
					// intent is wrapped in a PendingIntent that is queued with the download, or
					// passed as AUTOPLAY_INTENT when the cache service is started by intent.
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// Each PendingIntent gets a fresh request code from IdGenerator. With
							// flags 0, asking again for a PendingIntent whose intent matches,
							// extras aside, returns the existing one with its old extras, so
							// distinct codes keep each download's own track index.
							int requestCode = IdGenerator.nextId();

							String title = audioItem.title;

							Intent playIntent = new Intent("com.lannerel.lilxan.audio.action.PLAY", null, Audio498454.this,
									AudioService.class);
							playIntent.putExtra("com.lannerel.lilxan.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.lannerel.lilxan.extra.PLAYER_TYPE", 0);

							if (playlist != null)
								playIntent.putExtra("com.lannerel.lilxan.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.lannerel.lilxan.extra.PLAYLIST_MANAGER_PREFIX",
									Audio498454_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.lannerel.lilxan.extra.TITLE", title);

							Intent loadIntent = Audio498454_PlaylistManager.createLoadIntent(Audio498454.this,
									"Audio498454_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(Audio498454.this,
									IdGenerator.nextId(), loadIntent, 0);

							playIntent.putExtra("com.lannerel.lilxan.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent completionIntent = PendingIntent.getService(Audio498454.this, requestCode,
									playIntent, 0);

							if (completionIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri, false, true, completionIntent);
								} else {
									Intent intent = new Intent("com.lannerel.lilxan.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.lannerel.lilxan.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.lannerel.lilxan.extra.AUTOPLAY", true);
									intent.putExtra("com.lannerel.lilxan.extra.AUTOPLAY_INTENT", completionIntent);
									startService(intent);
								}
							} else {
								String error = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, error, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen, restores saved state and chooses how to obtain the playlist. The
		// control buttons exist only after the stub inflation below, so their listeners are
		// attached after it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setupToolbar(R.string.Audio498454_activity_title);

		// The controls are inflated from the stub before any control button is looked up. Until
		// then the play, pause and seek views do not exist. An inflated id of View.NO_ID lets
		// the inflated root keep the id from its own layout.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because setHasFixedSize is called without a null
		// check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = ResourceUtils.getThemeIndex(this);

		// This local flag is also true when a fetch was pending, so restoring either the dialog or
		// the fetch counts as showing track info.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title view can be found here because the controls stub was inflated above.
			if (statusText != null)
				updateTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the intent and check for parameters
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayFirstTrack = false;

		// While the manager is idle, an expandable playlist is loaded from its file, and a fixed
		// one is built from the resource arrays and shown at once. While the manager is busy, no
		// request is sent and PlaylistManagerReceiver handles the result broadcasts. Only the
		// flags are recomputed on a fresh start, and the spinner shows if the manager is
		// expanding.
		if (!Audio498454_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio498454_track_types, R.array.Audio498454_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 is passed
				// instead while track info is being restored.
				loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 24L*60L*60L*1000L : 0L);
			} else {
				// Not expandable; build from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio498454/playlist_0";
				builder = builder.fromResources(this, R.array.Audio498454_track_files,
						R.array.Audio498454_track_titles, R.array.Audio498454_track_descriptions, R.array.Audio498454_track_types);
				builder.creation = Playlist.PlaylistCreation.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio498454_track_types, R.array.Audio498454_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Audio498454_PlaylistManager.isExpanding(this))
				startRefreshing();
		}

		// Make this Activity the volume changer
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 derives the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Track info
			case 2:
				// The view is kept in trackInfoView because onPrepareDialog fills it on every
				// show. OK and cancel both clear showingTrackInfo, so the dialog is not restored
				// after that.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			// Getting track info
			case 3: {
				// An indeterminate spinner shown while a fetch runs. Cancelling it cancels the
				// fetch only when one is running, and removes the dialog so the next show builds a
				// new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Remove or add share action.
		if (shareActionEnabled) {
			// When enabled, the share item always shows on the toolbar with a fixed icon;
			// otherwise it is removed.
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remove or add refresh action
		if (needRefreshAction) {
			// The refresh item is kept only when needRefreshAction is set, and a refresh started
			// before the menu existed restarts its spinner here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshing();
		} else {
			refreshMenuItem = null;
			// Remove refresh action.
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped before the superclass teardown;
		// onStop has already released the bindings and receivers.
		if (this.trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// The share text prefers the service's now-playing text when the service is
				// prepared, even for another playlist, with the URI appended for web links.
				// Otherwise it comes from the playlist's current item through buildListeningText,
				// and finally from the app name.
				String listeningIntro;
				String text = "";

				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildListeningText(audioItem);
				}
				if (text.length() == 0) {
					listeningIntro = ResourceUtils.getAppName(Audio498454.this, themeIndex);
					text = getString(R.string.listening_to, listeningIntro);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				result = true;
			}
			break;

			case R.id.refresh: {
				// Save the current playlist position and state to be restored after refresh
				saveListPosition();
				// The PLAYLIST_EXPANDED broadcast leads to refreshList, which scrolls back to the
				// row saved just before.
				expandPlaylist();
				result = true;
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio498454.this, audioService.getClass()));
				}
				result = true;
			}
			break;

			case R.id.shuffle_mode_off: {
				// The shuffle items leave result false, so the superclass also receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.repeat_mode_off: {
				// The repeat items are handled only when a playlist exists; otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			}
			break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll row and playback state are stored each time the activity leaves the
		// foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Getting track info
			case 3:
				// Dialog 3 is shown by the track info context item after pendingTrackInfoItem is
				// set. Live items fetch stream metadata; assets and other files use their own info
				// tasks. Results return through a StatusHandler whose init method stores the item,
				// since an anonymous class cannot take constructor arguments.
				AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						// A live URI equal to lastErrorHtml is not fetched again; the dialog then
						// shows the item with empty metadata.
						if (isNewErrorHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;

							IcecastInfo.StatusHandler statusHandler = new IcecastInfo.StatusHandler() {
								AudioItem audioItem;

								public IcecastInfo.StatusHandler init(AudioItem audioItem) {
									this.audioItem = audioItem;
									return this;
								}

								// A success clears lastErrorHtml, so any URI is fetched on the
								// next request.
								public void onPostExecute(StreamMetadata metadata) {
									showTrackInfo(audioItem, metadata);
									lastErrorHtml = null;
								}
								// This path removes the progress dialog directly, not through the
								// handler, and keeps a non-empty response body in lastErrorHtml.
								public void onBadStatusCode(String html) {
									pendingTrackInfoItem = null;
									removeDialog(3);
									showToast(getString(R.string.error_connecting, audioItem.uri));
									if (html != null && html.length() > 0)
										lastErrorHtml = html;
								}
								// The dialog and toast work is posted to the handler. The toast
								// names the exception class, followed by its message in brackets
								// when there is one.
								public void onIOException(final IOException e) {
									pendingTrackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
												showToast(getString(R.string.error_processing_response,
														audioItem.uri, e.getClass().getSimpleName() +
																(e.getMessage() != null ? " (" + e.getMessage() + ")" : "")));
											}
										});
									}
								}
							}.init(audioItem);

							MetadataFetchTask fetchTask = new MetadataFetchTask(statusHandler);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;

						final IcecastInfo.StatusHandler statusHandler = new IcecastInfo.StatusHandler() {
							AudioItem audioItem;

							public IcecastInfo.StatusHandler init(AudioItem audioItem) {
								this.audioItem = audioItem;
								return this;
							}

							public void onPostExecute(StreamMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}

							public void onBadStatusCode(String status) {
								pendingTrackInfoItem = null;
								removeDialog(3);
								showToast(getString(R.string.error_accessing_file, audioItem.uri));
							}

							public void onIOException(final IOException e) {
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showToast(getString(R.string.error_processing_response,
													audioItem.uri, e.getClass().getSimpleName() +
															(e.getMessage() != null ? " (" + e.getMessage() + ")" : "")));
										}
									});
								}
							}
						}.init(audioItem);

						// Assets open through AssetManager.openFd, prefixed with the playlist
						// folder when one is set. openFd throws IOException for a missing asset or
						// one stored compressed; the catch clears the fetch and posts the dialog
						// removal and an error toast.
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(statusHandler);
							trackInfoTask = assetTask;
							try {
								String folder = playlist.folder;
								String fileRelativePath = audioItem.uri;
								if (folder != null && !"".equals(folder))
									fileRelativePath = folder + "/" + fileRelativePath;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileRelativePath)});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									final AudioItem failedItem = audioItem;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showToast(getString(R.string.error_accessing_file, failedItem.uri));
										}
									});
								}
							}
						} else {
							// Any other item goes to FileInfoTask by its URI.
							FileInfoTask fileTask = new FileInfoTask(statusHandler);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed in a posted runnable,
					// which runs after showDialog has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;

			// Track info
			case 2:
				// Fills the dialog only while showingTrackInfo is set. The title falls back to
				// track_has_no_title, and every other section hides its heading, divider and text
				// when its string is empty.
				if (showingTrackInfo && this.trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(this.trackInfoTitle);
						}
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved offset is applied in a posted runnable, after the new text
							// is laid out, and only when the description section shows.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}

				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes each time the menu is prepared.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(shuffleModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = subMenu.findItem(repeatModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types sent by setSoundWithPermission, and the track
		// comes from pendingTrackIndex. The pending values are cleared after every result,
		// including unrelated codes.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
		// SAVED one reloads the file with a one-day maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio498454_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24L*60L*60L*1000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework asks for this object when it recreates the activity for a configuration
		// change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// GettingTrackInfo is written only during a fetch, so a recreated activity repeats the
		// fetch. The scroll offset is read from the live dialog only while the dialog shows;
		// otherwise the key is absent and restores as 0.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binding happens once per start, because serviceBindRequested stays true until onStop.
		// cacheServiceBound holds the result of bindService, which is true when the binding was
		// made.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.lannerel.lilxan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lannerel.lilxan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			cacheServiceBound = bindService(new Intent("com.lannerel.lilxan.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when none exists, and onStop unregisters and clears it,
		// so registrations do not pile up across restarts.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lannerel.lilxan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lannerel.lilxan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lannerel.lilxan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lannerel.lilxan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lannerel.lilxan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lannerel.lilxan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lannerel.lilxan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Redraws with whatever service reference is held; onServiceConnected redraws again when
		// the binding arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio498454_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The audio binding is released even if its connection never arrived, because the bind
		// request alone registered the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// Dropping the cached seek bar also ends progressUpdater's loop at its next tick.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshing();
	}

	/**
	 * Receive broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to playback broadcasts only while the service is playing this activity's
		 * playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.lannerel.lilxan.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lannerel.lilxan.extra.STATE");

				// The STATE extra must be a PlaybackState name; valueOf throws for any other
				// value. Preparing already shows the pause button with zeroed progress, Stopped
				// clears the title unless the placeholder is showing, and Paused starts the
				// blinking time.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;

					case Preparing: {
						if (audioService != null) {
							updateTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						updateCurrentTime("0:00");
					}
					break;

					case Stopped: {
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							updateTrackTitle("");
					}
					break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}
				// After every state change all rows are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.lannerel.lilxan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lannerel.lilxan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					updateCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.lannerel.lilxan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lannerel.lilxan.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, real
				// text is blanked unless the placeholder is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				updateTrackTitle(text);
			} else if ("com.lannerel.lilxan.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.lannerel.lilxan.extra.ERROR_MESSAGE");
				// An error message replaces the title and is kept in statusText.
				if (text != null)
					updateTrackTitle(text);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lannerel.lilxan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lannerel.lilxan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// onList is computed against the old playlist before it is replaced; it is true when
			// the service has no playlist or one that matches. The stored repeat and shuffle modes
			// are read first, then imposed on the loaded playlist.
			if ("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean onList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist file = Audio498454_PlaylistManager.getCurrentPlaylist();
				if (file != null) {
					playlist = file;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back, now carrying the stored modes.
					savePlaylist();
					if (onList) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();
					if (audioService != null && Audio498454.this.isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is built by expansion instead.
				expandPlaylist();
			} else if ("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as the loaded case, without saving here, since expandPlaylist asks
				// the manager to save after expanding. The spinner stops whether or not a playlist
				// came back.
				boolean onList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist file = Audio498454_PlaylistManager.getCurrentPlaylist();
				if (file != null) {
					playlist = file;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (onList) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshing();
			} else if ("com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lannerel.lilxan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
					// ERROR_EXPANDING is acted on, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that aligns the cache service's per-URI records with the playlist and the
	 * audio service. It returns whether anything changed, so onPostExecute can redraw the list. It
	 * reads the activity's fields from the worker thread and checks isCancelled on each item, so
	 * onStop's cancel ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheServiceConnection before execute.
		 */
		Audio498454 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean anything = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!this.isCancelled() && anything && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean isPlaying, isCurrent, anything = false;
			int count;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// The limit and download-all switches are read once per pass.
				boolean limitCache = CacheSettings.isCacheLimited(), downloadAll = CacheSettings.isDownloadAll();
				if (activity.audioService != null) {
					isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is the comparison target
					// for isCurrent.
					AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							isCurrent = audioItem.matches(current);
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An available record keeps its flag only when the cache is
								// limited and its file exists; otherwise the flag is cleared. A
								// DOWNLOADED record that is not available gets its flag back when
								// the limited cache still has the file, or else reverts to NONE.
								if (cacheItem.available) {
									if (!limitCache || !activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, false);
										anything = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (limitCache && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									anything = true;
								}

								CacheItem.CacheItemStatus status = cacheItem.status;
								// With download-all on, queued items that are downloadable and not
								// live are started. A record marked PLAYING or STREAMING that is
								// not the current item of this playlist becomes STOPPED.
								if (downloadAll && status == CacheItem.CacheItemStatus.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (status == CacheItem.CacheItemStatus.PLAYING ||
										status == CacheItem.CacheItemStatus.STREAMING) {
									if (!isPlaying || !isCurrent) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
										anything = true;
									}
								}
							}
							// The current item then takes its live state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ?
											CacheItem.CacheItemStatus.STREAMING :
											CacheItem.CacheItemStatus.PLAYING);
									anything = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
									anything = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the availability fixes run. continue skips
					// records that need no change, so anything is set only by a real update.
					count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (limitCache && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (limitCache && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}

								anything = true;
							}
						}
					}
				}
			}

			return anything;
		}

	}
}
