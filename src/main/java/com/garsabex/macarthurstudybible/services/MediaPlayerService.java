/*
 * Runs audio playback, done by the MediaPlayerManager singleton, as a started Android service that
 * publishes it through a MediaSessionCompat and a media-style notification. Each start intent may
 * carry a Resource or a BibleReference to describe, and may carry an action string. Action
 * strings, including those from the notification's own buttons, go through the session's transport
 * controls into one session callback. That callback drives the manager, republishes session
 * metadata and playback state, and rebuilds the notification with a play or pause button that
 * matches the new state. Stopping clears the content, cancels the notification and stops the
 * service.
 */
package com.garsabex.macarthurstudybible.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.receivers.MediaControlReceiver;

import java.util.Locale;

public class MediaPlayerService extends Service {

	public static final String EXTRA_RESOURCE = "EXTRA_RESOURCE";
	public static final String EXTRA_BIBLE_REFERENCE = "EXTRA_BIBLE_REFERENCE";
	/**
	 * Used as the notification id and as the request code of every PendingIntent.getService here;
	 * those intents differ only by action, and Intent.filterEquals compares actions, so each
	 * button still gets its own PendingIntent.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String PLAYBACK_NOTIFICATION_CHANNEL_ID = "gty_playback";
	/**
	 * Key under which generateAction stores the action string in the button's extras;
	 * buildNotification reads it back to tell whether the middle button is pause.
	 */
	public static final String EXTRA_ACTION = "com.garsabex.macarthurstudybible.extra_action";
	/**
	 * Action strings are set as the Intent action of intents aimed back at this service, and
	 * handleIntent matches them case-insensitively.
	 */
	public static final String ACTION_REWIND = "com.garsabex.macarthurstudybible.action_rewind";
	public static final String ACTION_PREV_VERSE = "com.garsabex.macarthurstudybible.action_prev_verse";
	public static final String ACTION_NEXT_VERSE = "com.garsabex.macarthurstudybible.action_next_verse";
	public static final String ACTION_FAST_FORWARD = "com.garsabex.macarthurstudybible.action_fast_forward";
	public static final String ACTION_PLAY = "com.garsabex.macarthurstudybible.action_play";
	public static final String ACTION_STOP = "com.garsabex.macarthurstudybible.action_stop";
	public static final String ACTION_PAUSE = "com.garsabex.macarthurstudybible.action_pause";

	/**
	 * Fetched lazily in initMediaSessions, so it is null until the first onStartCommand.
	 */
	private MediaPlayerManager mMediaPlayerManager;
	/**
	 * At most one of mResource and mBibleReference is set at a time; together they pick the
	 * notification layout, the skip behaviour and the session metadata.
	 */
	private Resource mResource;
	private BibleReference mBibleReference;
	private MediaSessionCompat mSession;
	/**
	 * The controller is bound to this service's own session token, so its transport controls loop
	 * back into the callback set in initMediaSessions.
	 */
	private MediaControllerCompat mController;
	private MediaControllerCompat.TransportControls mTransportControls;


	/**
	 * Adds FLAG_IMMUTABLE on API 23 and later, where the flag exists, and returns the flags
	 * unchanged below that; for example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
	 * FLAG_IMMUTABLE on API 23+.
	 */
	private int pendingIntentFlags(int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return flags | PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}

	/**
	 * Notification channels exist only from API 26, so older devices and a null manager return at
	 * once; the channel is created once, with low importance so playback updates make no sound.
	 */
	private void ensurePlaybackNotificationChannel(NotificationManager notificationManager) {
		if (notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		if (notificationManager.getNotificationChannel(PLAYBACK_NOTIFICATION_CHANNEL_ID) != null) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(PLAYBACK_NOTIFICATION_CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
		notificationManager.createNotificationChannel(channel);
	}

	public MediaPlayerService() { }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A START_STICKY restart delivers a null intent and a plain content update has no action; both
	 * return here, and unknown actions are ignored. mTransportControls must already be set, which
	 * onStartCommand ensures by creating the session first.
	 */
	private void handleIntent(Intent intent){
		if(intent == null || intent.getAction() == null){
			return;
		}
		String action = intent.getAction();
		if(action.equalsIgnoreCase(ACTION_PLAY)){
			mTransportControls.play();
		}
		else if(action.equalsIgnoreCase(ACTION_PAUSE)){
			mTransportControls.pause();
		}
		else if(action.equalsIgnoreCase(ACTION_FAST_FORWARD)){
			mTransportControls.fastForward();
		}
		else if(action.equalsIgnoreCase(ACTION_REWIND)){
			mTransportControls.rewind();
		}
		else if(action.equalsIgnoreCase(ACTION_PREV_VERSE)){
			mTransportControls.skipToPrevious();
		}
		else if(action.equalsIgnoreCase(ACTION_NEXT_VERSE)){
			mTransportControls.skipToNext();
		}
		else if(action.equalsIgnoreCase(ACTION_STOP)){
			mTransportControls.stop();
		}
	}

	/**
	 * Builds an icon-only notification button whose tap starts this service again with the action
	 * string, so the tap arrives in onStartCommand and then handleIntent.
	 */
	private NotificationCompat.Action generateAction(int icon, String title) {
		Bundle extras = new Bundle();
		extras.putString(EXTRA_ACTION, title);
		Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
		intent.setAction(title);
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, pendingIntentFlags(0));
		return new NotificationCompat.Action.Builder(icon, null, pendingIntent).addExtras(extras).build();
	}

	/**
	 * The passed action is the play or pause button that goes in the middle slot; nothing is
	 * posted without a session or without content to describe.
	 */
	private void buildNotification(NotificationCompat.Action action) {
		if((mResource == null && mBibleReference == null) || mSession == null){
			return;
		}

		androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
		// Index 1 is the passed play/pause action, because each branch below adds back, then that
		// action, then forward.
		style.setShowActionsInCompactView(1);
		style.setMediaSession(mSession.getSessionToken());
		// Dismissing the notification sends ACTION_STOP to this service, so swiping it away stops
		// playback.
		Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
		intent.setAction(ACTION_STOP);
		PendingIntent deleteIntent = PendingIntent.getService(getApplicationContext(),
				NOTIFICATION_ID, intent, pendingIntentFlags(0));

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ensurePlaybackNotificationChannel(notificationManager);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PLAYBACK_NOTIFICATION_CHANNEL_ID);
		// On devices matched by isHuawei the notification is built without MediaStyle.
		if (!isHuawei()) {
			builder.setStyle(style);
		}
		builder.setSmallIcon(R.drawable.ic_launcher_white);
		builder.setDeleteIntent(deleteIntent);
		// Only a pause button means audio is playing, and only then is the notification ongoing
		// and not swipeable; once paused it can be swiped, which fires the delete intent.
		if (action.getExtras() != null && ACTION_PAUSE.equals(action.getExtras().getString(EXTRA_ACTION))) {
			builder.setOngoing(true);
		} else {
			builder.setOngoing(false);
		}

		// The large icon follows the selected Bible setting; a null or unmatched name leaves the
		// notification without one.
		String bibleName = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);
		if(mResource != null){
			if (!isHuawei()) {
				if(TextUtils.equals(bibleName, "ESV Bible English")) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.esv_lock_screen);
					builder.setLargeIcon(icon);
				} else if(TextUtils.equals(bibleName, "NASB English")) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.nasb_lock_screen);
					builder.setLargeIcon(icon);
				} else if(TextUtils.equals(bibleName, "King James Version")) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.kjv_lock_screen);
					builder.setLargeIcon(icon);
				}
			}
			// Recorded resources show category over title, and their side buttons are rewind and
			// fast-forward.
			builder.setContentTitle(mResource.getCategory());
			builder.setContentText(mResource.getTitle());
			builder.addAction(generateAction(R.drawable.icon_jump_back, ACTION_REWIND));
			builder.addAction(action);
			builder.addAction(generateAction(R.drawable.icon_jump_forward, ACTION_FAST_FORWARD));
		}
		else if(mBibleReference != null){
			if (!isHuawei()) {
				if (TextUtils.equals(bibleName, "ESV Bible English")) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.esv_lock_screen);
					builder.setLargeIcon(icon);
				} else if(TextUtils.equals(bibleName, "NASB English")) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.nasb_lock_screen);
					builder.setLargeIcon(icon);
				} else if(TextUtils.equals(bibleName, "King James Version")) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.kjv_lock_screen);
					builder.setLargeIcon(icon);
				}
			}
			// Bible narration shows the book over chapter and verse, for example chapter 3, verse
			// 16 as "3:16", and its side buttons step verses instead.
			builder.setContentTitle(mBibleReference.getBook());
			builder.setContentText(mBibleReference.getChapter() + ":" + mBibleReference.getVerse());
			builder.addAction(generateAction(android.R.drawable.ic_media_rew, ACTION_PREV_VERSE));
			builder.addAction(action);
			builder.addAction(generateAction(android.R.drawable.ic_media_ff, ACTION_NEXT_VERSE));
		}

		// Errors from building or posting the notification are caught and printed, so playback
		// control carries on without it.
		try {
			if(notificationManager != null && builder.build() != null) notificationManager.notify(NOTIFICATION_ID, builder.build());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

	}

	/**
	 * True only on API 21 or 22 when the manufacturer name, lower-cased, contains "huawei".
	 */
	private boolean isHuawei() {
		return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
				Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) &&
				Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei");
	}

	/**
	 * Every start, whether from the app or from a notification button, runs through here; the
	 * session is made lazily on the first one.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(mSession == null){
			initMediaSessions();
		}

		// If an intent holds both extras, the Bible reference wins, since it is checked second and
		// clears mResource.
		if(intent != null && intent.hasExtra(EXTRA_RESOURCE)) {
			mResource = (Resource)intent.getSerializableExtra(EXTRA_RESOURCE);
			mBibleReference = null;
		}

		if(intent != null && intent.hasExtra(EXTRA_BIBLE_REFERENCE)) {
			mBibleReference = (BibleReference)intent.getSerializableExtra(EXTRA_BIBLE_REFERENCE);
			mResource = null;
		}

		// Metadata is refreshed for the new content before the action runs, so even an intent with
		// no action updates what the session shows.
		updateMediaSessionMetaData();
		handleIntent(intent);
		// With START_STICKY the system may restart the service with a null intent, which
		// handleIntent ignores.
		return START_STICKY;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Publishes STATE_NONE before releasing so controllers see playback has ended; nulling the
		// field lets a later start build a new session.
		if(mSession != null) {
			PlaybackStateCompat state = new PlaybackStateCompat.Builder()
					.setState(PlaybackStateCompat.STATE_NONE, 0, 1)
					.build();
			mSession.setPlaybackState(state);
			mSession.release();
			mSession = null;
		}
	}
	
	/**
	 * Creates the session with MediaControlReceiver as its media button receiver and a broadcast
	 * PendingIntent (request code 99), then takes transport controls from a controller on the same
	 * token.
	 */
	private void initMediaSessions(){
		if (mMediaPlayerManager == null) {
			mMediaPlayerManager = MediaPlayerManager.getInstance();
		}
		
		PendingIntent pendingIntent;
		pendingIntent = PendingIntent.getBroadcast(this,
				99,
				new Intent("MediaSessionCompatPendingIntent"),
				pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
		ComponentName mbrName = new ComponentName(this.getPackageName(), MediaControlReceiver.class.getName());
		mSession = new MediaSessionCompat(getApplicationContext(), "simple player session", mbrName, pendingIntent);
		mController = new MediaControllerCompat(getApplicationContext(), mSession.getSessionToken());
		mTransportControls = mController.getTransportControls();
		
		mSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public void onPlay() {
				// play is called only when the manager is not already playing; then the
				// notification switches to a pause button.
				super.onPlay();
				if(mMediaPlayerManager != null && !mMediaPlayerManager.isPlaying()){
					mMediaPlayerManager.play();
				}
				updateMediaSessionMetaData();
				buildNotification(generateAction(android.R.drawable.ic_media_pause, ACTION_PAUSE));
			}
			
			@Override
			public void onPause() {
				super.onPause();
				if(mMediaPlayerManager != null && mMediaPlayerManager.isPlaying()){
					mMediaPlayerManager.pause();
		        }
				updateMediaSessionMetaData();
				// Showing a play button makes the notification non-ongoing, so a paused player can
				// be dismissed.
				buildNotification(generateAction(android.R.drawable.ic_media_play, ACTION_PLAY));
			}
			
			@Override
			public void onSkipToNext() {
				super.onSkipToNext();
				// For a resource, skip moves 15 seconds forward, clamped to the duration: at
				// 50,000 ms of 60,000 ms it computes 65,000 and seeks to 60,000. For a Bible
				// reference it narrates the next verse instead.
				if (mResource != null) {
					int currentTime = mMediaPlayerManager.getCurrentPositionMillis();
					int totalTime = mMediaPlayerManager.getDurationMillis();
					currentTime = currentTime + 15000;
					if (currentTime > totalTime) {
						currentTime = totalTime;
					}
					mMediaPlayerManager.seekToPositionMillis(currentTime);
				} else if (mBibleReference != null) {
					mMediaPlayerManager.narrateNextVerse();
				}
				updateMediaSessionMetaData();
				buildNotification(generateAction(android.R.drawable.ic_media_pause, ACTION_PAUSE));
			}
			
			@Override
			public void onSkipToPrevious() {
				super.onSkipToPrevious();
				// Moves 15 seconds back, clamped at zero: at 8,000 ms it computes -7,000 and seeks
				// to 0.
				if (mResource != null) {
					int currentTime = mMediaPlayerManager.getCurrentPositionMillis();
					currentTime = currentTime - 15000;
					if (currentTime < 0) {
						currentTime = 0;
					}
					mMediaPlayerManager.seekToPositionMillis(currentTime);
				} else if (mBibleReference != null) {
					mMediaPlayerManager.narratePreviousVerse();
				}
				updateMediaSessionMetaData();
				buildNotification(generateAction(android.R.drawable.ic_media_pause, ACTION_PAUSE));
			}

			@Override
			public void onFastForward() {
				super.onFastForward();
				// Seeks only while playing, using the same 15-second clamped step as skip; the
				// notification is not rebuilt here.
				if(mMediaPlayerManager.isPlaying()){
					int currentTime = mMediaPlayerManager.getCurrentPositionMillis();
					int totalTime = mMediaPlayerManager.getDurationMillis();
					currentTime = currentTime + 15000;
					if(currentTime > totalTime){
						currentTime = totalTime;
					}
					mMediaPlayerManager.seekToPositionMillis(currentTime);
					updateMediaSessionMetaData();
				}
			}

			@Override
			public void onRewind() {
				super.onRewind();
				// Same 15-second backward step clamped at zero, applied only while playing.
				if(mMediaPlayerManager.isPlaying()){
					int currentTime = mMediaPlayerManager.getCurrentPositionMillis();
					currentTime = currentTime - 15000;
					if(currentTime < 0){
						currentTime = 0;
					}
					mMediaPlayerManager.seekToPositionMillis(currentTime);
					updateMediaSessionMetaData();
				}
			}

			@Override
			public void onStop() {
				super.onStop();
				if(mMediaPlayerManager.isPlaying()){
					mMediaPlayerManager.stop();
				}
				// Clearing both content fields makes buildNotification and
				// updateMediaSessionMetaData show nothing further for this session.
				mResource = null;
				mBibleReference = null;
				stopService(getApplicationContext());
				PlaybackStateCompat state = new PlaybackStateCompat.Builder()
						.setState(PlaybackStateCompat.STATE_NONE, 0, 1)
						.build();
				mSession.setPlaybackState(state);
			}

			@Override
			public void onSeekTo(long pos) {
				super.onSeekTo(pos);
				updateMediaSessionMetaData();
			}

			@Override
			public void onSetRating(RatingCompat rating) {
				super.onSetRating(rating);
				updateMediaSessionMetaData();
			}
		});
		// Activating the session lets media controllers and media buttons reach the callback
		// above.
		mSession.setActive(true);
	}

	@Override
	public boolean onUnbind(Intent intent){
		if(mSession != null){
			mSession.release();
		}
		return super.onUnbind(intent);
	}

	/**
	 * Static so any context can end playback; the notification is cancelled first, then stopping
	 * the service leads to onDestroy, which resets and releases the session.
	 */
	public static void stopService(Context context) {
		NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			if(notifManager != null) notifManager.cancel(NOTIFICATION_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent i = new Intent(context, MediaPlayerService.class);
		context.stopService(i);
	}
	
	private void updateMediaSessionMetaData(){
		if (mMediaPlayerManager == null || mSession == null) {
			return;
		}
		// The session only ever reports playing or paused here, taken from the manager; STATE_NONE
		// is set only on stop and destroy.
		final int state = mMediaPlayerManager.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
		Bitmap icon = null;
		String bibleName = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);
		if (mResource != null) {
			if(TextUtils.equals(bibleName, "ESV Bible English")) {
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.esv_lock_screen);
			} else if(TextUtils.equals(bibleName, "NASB English")) {
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.nasb_lock_screen);
			} else if(TextUtils.equals(bibleName, "King James Version")) {
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.kjv_lock_screen);
			}
			// Resource metadata includes the manager's duration; Bible-reference metadata has no
			// duration.
			MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mResource.getCategory())
					.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mResource.getTitle())
					.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mMediaPlayerManager.getDurationMillis())
					.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon)
					.build();
			mSession.setMetadata(metadata);
		}
		else if(mBibleReference != null){
			if(TextUtils.equals(bibleName, "ESV Bible English")) {
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.esv_lock_screen);
			} else if(TextUtils.equals(bibleName, "NASB English")) {
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.nasb_lock_screen);
			} else if(TextUtils.equals(bibleName, "King James Version")) {
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.kjv_lock_screen);
			}
			MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mBibleReference.getBook())
					.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mBibleReference.getChapter() + ":" + mBibleReference.getVerse())
					.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon)
					.build();
			mSession.setMetadata(metadata);
		}
		
		// Playback state is published even when there is no content, at the manager's current
		// position and speed 1. It advertises only play, pause and skip previous/next, not
		// fast-forward, rewind or stop.
		PlaybackStateCompat playBackState = new PlaybackStateCompat.Builder()
				.setState(state, mMediaPlayerManager.getCurrentPositionMillis(), 1)
				.setActions( PlaybackStateCompat.ACTION_PLAY |
						PlaybackStateCompat.ACTION_PAUSE |
						PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
						PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
				.build();
		mSession.setPlaybackState(playBackState);
	}

}
