/*
 * Runs radio playback as a bound and started Android service. onStartCommand loads the chosen
 * station from StorageUtil and requests audio focus; on the first start it builds a
 * MediaSessionCompat and an ExoPlayer for the station's url and posts a media-style foreground
 * notification. Notification buttons come back as service intents, and handleIncomingActions maps
 * their action strings onto the session's transport controls, whose callback pauses or resumes the
 * player and rebuilds the notification. Player state, titles and errors go to the UI as
 * broadcasts, while registered receivers and a call-state listener pause, swap or stop playback. A
 * Timer started in onCreate launches an IO coroutine every ten minutes that probes stations the
 * API lists as not working and reports those that now connect.
 */
package com.evtezo.srilankaradio.data.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evtezo.srilankaradio.R
import com.evtezo.srilankaradio.data.api.ApiHelperImpl
import com.evtezo.srilankaradio.data.api.ApiService
import com.evtezo.srilankaradio.data.api.NetworkHelper
import com.evtezo.srilankaradio.data.model.Station
import com.evtezo.srilankaradio.data.model.StationListMoshiAdapter
import com.evtezo.srilankaradio.data.model.StationMoshiAdapter
import com.evtezo.srilankaradio.ui.view.MainActivity
import com.evtezo.srilankaradio.utils.PlaybackStatus
import com.evtezo.srilankaradio.utils.StorageUtil
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The service is its own audio-focus listener, coroutine scope and ExoPlayer listener, so focus
 * changes, background work and player events all act on the same fields below.
 */
class MediaPlayerService : Service(),
    AudioManager.OnAudioFocusChangeListener, CoroutineScope,
    Player.Listener {
    //MediaSession
    private var mediaSessionManager: MediaSessionManager? = null
    /**
     * Created in initMediaSession; its token links the notification's MediaStyle to this session.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Controls of this service's own session: calling play, pause or stop on them loops back into
     * the MediaSessionCompat.Callback set in initMediaSession, which does the actual work.
     */
    private var transportControls: MediaControllerCompat.TransportControls? = null

    /**
     * Every launch here runs on the IO dispatcher under coroutineJob, so cancelling that job in
     * onDestroy also cancels pending link checks and broken-link reports.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + coroutineJob
    private val coroutineJob: Job = Job()
    /**
     * Returned by onBind; a bound client reaches this service instance through LocalBinder and can
     * call pauseMedia, resumeMedia or stopMedia directly.
     */
    private val iBinder: IBinder = LocalBinder()
    private var audioManager: AudioManager? = null
    /**
     * Kept after buildNotification so the Glide image callback and onMediaMetadataChanged can
     * change one field and re-post the same notification.
     */
    var notificationBuilder: NotificationCompat.Builder? = null
    var notificationManager: NotificationManagerCompat? = null
    /**
     * The same id is used for notify, cancel and startForeground, so each post replaces the
     * previous notification instead of adding one.
     */
    private val NOTIFICATION_ID = 102
    private var playbackAttributes: AudioAttributes? = null
    /**
     * Only assigned on Android S and above; removeAudioFocus abandons exactly this request.
     */
    private var focusRequest: AudioFocusRequest? = null
    //Handle incoming phone calls
    private var ongoingCall = false
    /**
     * Set while a call is ongoing, so an idle state resumes playback only when the pause came from
     * a call.
     */
    private var phoneStateListener: PhoneStateListener? = null
    private var telephonyManager: TelephonyManager? = null

    /**
     * Null before the first initMediaPlayer and after a lasting focus loss; resumeMedia and a
     * focus gain build a new player when they find null.
     */
    private var mediaPlayer: ExoPlayer? = null

    /**
     * The station being played: url feeds the player, name the notification and session metadata,
     * image the large icon, and id the broken-link report.
     */
    private var activeAudio: Station? = null


    /**
     * At most one timer exists, because startLinkFixerTimer cancels any previous one first.
     */
    private var linkFixerTimer: Timer? = null

    /**
     * Lets a bound client get the running service object without any interprocess layer.
     */
    inner class LocalBinder : Binder() {
        val service: MediaPlayerService
            get() = this@MediaPlayerService
    }

    /**
     * True only when a player exists and is playing; a paused or released player reports false.
     */
    val isRunning: Boolean
        get() = mediaPlayer != null && mediaPlayer?.isPlaying == true

    override fun onBind(intent: Intent): IBinder {
        return iBinder
    }

    /**
     * Intents without an action, such as the plain start from the app, do nothing here. Matching
     * ignores case, and each recognised action goes through the session's transport controls
     * rather than calling the player directly.
     */
    private fun handleIncomingActions(playbackAction: Intent?) {
        if (playbackAction == null || playbackAction.action == null) return
        val actionString = playbackAction.action
        // On the first start onStartCommand runs initMediaSession before this method, so
        // transportControls is set by the time an action arrives.
        if (actionString.equals("com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_PLAY", ignoreCase = true)) {
            transportControls!!.play()
        } else if (actionString.equals("com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_PAUSE", ignoreCase = true)) {
            transportControls!!.pause()
        } else if (actionString.equals("com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_NEXT", ignoreCase = true)) {
            transportControls!!.skipToNext()
        } else if (actionString.equals("com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_PREVIOUS", ignoreCase = true)) {
            transportControls!!.skipToPrevious()
        } else if (actionString.equals("com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_STOP", ignoreCase = true)) {
            // stop() reaches the session's onStop, which removes the notification and calls
            // stopSelf; the broadcast and stopPlayback then also tell the UI and clear the cached
            // playlist.
            transportControls!!.stop()
            sendBroadcast(Intent("com.evtezo.sigaporeradioBROADCAST_FINISHED"))
            stopPlayback()
            removeNotification()
        }
    }

    /**
     * Maps 0 to play, 1 to pause and 2 to stop; any other number returns null. The request code
     * equals the action number, so the three PendingIntents stay distinct and none overwrites
     * another.
     */
    private fun playbackAction(actionNumber: Int): PendingIntent? {
        val playbackAction = Intent(this, MediaPlayerService::class.java)
        var pendingIntent: PendingIntent? = null
        when (actionNumber) {
            0 -> {
                playbackAction.action = "com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_PLAY"
                // Building the play button means playback is now paused, so the UI is told PAUSED
                // as a side effect; the pause button below likewise sends RESUME.
                sendBroadcast(Intent("com.evtezo.sigaporeradioBROADCAST_PAUSED"))
                // From Android S a mutability flag is required, so FLAG_IMMUTABLE is passed there,
                // and older versions get 0.
                pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getService(
                        this,
                        actionNumber,
                        playbackAction,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getService(this, actionNumber, playbackAction, 0)
                }

            }
            1 -> {
                playbackAction.action = "com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_PAUSE"
                sendBroadcast(Intent("com.evtezo.sigaporeradioBROADCAST_RESUME"))
                pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getService(
                        this,
                        actionNumber,
                        playbackAction,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getService(this, actionNumber, playbackAction, 0)
                }

            }
            2 -> {
                // The stop intent sends no broadcast here; handleIncomingActions sends FINISHED
                // when it runs.
                playbackAction.action = "com.evtezo.sigaporeradioCOM_EROX_RADIO_AUDIOPLAYER_ACTION_STOP"
                pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getService(
                        this,
                        actionNumber,
                        playbackAction,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getService(this, actionNumber, playbackAction, 0)
                }

            }
        }
        return pendingIntent
    }

    /**
     * PLAYING gives a pause icon wired to the pause action, and PAUSED gives a play icon wired to
     * the play action. Any other status keeps the pause icon with no action. The stop action is
     * always added.
     */
    private fun buildNotification(playbackStatus: PlaybackStatus) {
        val notificationAction: Int
        val playPauseAction: PendingIntent?
        //Build a new notification according to the current state of the MediaPlayer
        if (playbackStatus == PlaybackStatus.PLAYING) {
            notificationAction = R.mipmap.pause
            //create the pause action
            playPauseAction = playbackAction(1)
        } else if (playbackStatus == PlaybackStatus.PAUSED) {
            notificationAction = R.mipmap.play
            //create the play action
            playPauseAction = playbackAction(0)
        } else {
            notificationAction = R.mipmap.pause
            playPauseAction = null
        }
        val stopAction = playbackAction(2)
        //Create a new Notification
        notificationManager = NotificationManagerCompat.from(applicationContext)
        // Channels exist only from Android O; the same id is reused on every rebuild, so the
        // channel is created once and later calls keep that one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel("_channel_01", "notification", NotificationManager.IMPORTANCE_LOW)
            notificationChannel.enableLights(true)
            notificationChannel.setSound(null, null)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
        // setShowActionsInCompactView(0) shows the first action, the play/pause button, in the
        // collapsed view.
        notificationBuilder = NotificationCompat.Builder(this, "_channel_01")
            .setShowWhen(false)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0)
            )
            .setColor(resources.getColor(R.color.player_bg))
            .setSmallIcon(R.mipmap.ic_radio)
            .setContentText(getString(R.string.app_name))
            .setContentTitle(activeAudio?.name)
            .setContentInfo(activeAudio?.name)
            .addAction(notificationAction, "pause", playPauseAction)
            .addAction(R.mipmap.stop, "stop", stopAction)

        // The station image loads asynchronously. When it arrives, the builder gets the large icon
        // and the notification is re-posted under the same id, replacing the image-less one posted
        // at the end of this method.
        Glide.with(this)
            .asBitmap()
            .load("http://stations.example/radio_app/radio_app/img/uploads/event/" + activeAudio?.image)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?,
                ) {
                    notificationBuilder?.setLargeIcon(resource)
                    notificationBuilder?.build()?.let {
                        notificationManager?.notify(NOTIFICATION_ID, it)
                    }
                }

                // No bitmap is kept outside the builder, so there is nothing to clear here.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        // Tapping the notification body opens MainActivity.
        val notificationAppActivity: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationAppActivity =
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_MUTABLE
                )
        } else {
            notificationAppActivity =
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
        }
        notificationBuilder?.setContentIntent(notificationAppActivity)
        val notification = notificationBuilder?.build()
        if (notification != null) {
            notificationManager?.notify(NOTIFICATION_ID, notification)
        }
        // Runs on every rebuild, pause included, so the service stays in the foreground until
        // removeNotification calls stopForeground.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Cancels the notification and leaves the foreground; stopForeground(true) also removes it, so
     * the steps agree whichever one runs first.
     */
    private fun removeNotification() {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.cancel(NOTIFICATION_ID)
        stopForeground(true)
    }

    /**
     * The early return on a set mediaSessionManager makes setup run once. onStartCommand uses the
     * same null check to tell the first start from later ones.
     */
    private fun initMediaSession() {
        if (mediaSessionManager != null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSessionManager =
                getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
        }
        //Create a new MediaSession
        mediaSession = MediaSessionCompat(applicationContext, "AudioPlayer")
        //Get MediaSessions transport controls
        transportControls = mediaSession!!.controller.transportControls
        //Set MediaSession -> ready to receive media commands
        mediaSession?.isActive = true
        //Indicate that the MediaSession handles transport control commands through its MediaSessionCompat.Callback.
        mediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        //Set mediaSession's MetaData
        updateMetaData()

        //Attach Callback to receive MediaSession updates
        mediaSession?.setCallback(object : MediaSessionCompat.Callback() {
            // Implement callbacks
            override fun onPlay() {
                // resumeMedia may build a new player if a focus loss released the old one; the
                // notification then switches to the pause button.
                super.onPlay()
                resumeMedia()
                buildNotification(PlaybackStatus.PLAYING)
            }

            // Pauses only if currently playing, but the notification switches to the play button
            // either way.
            override fun onPause() {
                super.onPause()
                pauseMedia()
                buildNotification(PlaybackStatus.PAUSED)
            }

            // Ends the service; onDestroy then releases the player, session and focus.
            override fun onStop() {
                super.onStop()
                //Stop the service
                removeNotification()
                stopSelf()
            }
        })
    }

    /**
     * nowPlaying fills the album field and defaults to empty; every call here uses the default.
     * The station name goes into both artist and title, and the album art is always the app's
     * radio icon.
     */
    private fun updateMetaData(nowPlaying: String = "") {
        val albumArt = BitmapFactory.decodeResource(
            resources,
            R.mipmap.ic_radio
        )
        // Update the current metadata
        mediaSession?.setMetadata(
            MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeAudio?.name)
                .putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                    nowPlaying
                )
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, activeAudio?.name)
                .build()
        )
    }

    /**
     * Each receiver registered here is unregistered in onDestroy. Timer setup errors are caught so
     * the service still starts.
     */
    override fun onCreate() {
        super.onCreate()
        // Perform one-time setup procedures
        //Manage incoming phone calls during playback.
        //Pause MediaPlayer on incoming call,
        //Resume on hang up.
        callStateListener()
        //ACTION_AUDIO_BECOMING_NOISY -- change in audio outputs
        registerBecomingNoisyReceiver()
        //Listen for new Audio to play -- BroadcastReceiver
        registerPlayNewAudio()

        try {
            startLinkFixerTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The TimerTask runs on the timer's own thread; launch moves the work into this service's IO
     * coroutine scope. The first run is 20000 ms after start, then every 1000 * 60 * 10 = 600000
     * ms, that is ten minutes.
     */
    private fun startLinkFixerTimer() {
        stopLinkFixerTimer()
        val task: TimerTask = object :
            TimerTask() {
            override fun run() {
                try {
                    launch {
                        try {
                            fixNotWorkingStations()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        linkFixerTimer = Timer()
        // SCHEDULE THE TASK TO RUN EVERY 10 minutes
        linkFixerTimer?.scheduleAtFixedRate(task, 20000, (1000 * 60 * 10).toLong())
    }

    /**
     * Cancelling stops future runs; a coroutine already launched keeps running until coroutineJob
     * is cancelled.
     */
    private fun stopLinkFixerTimer() {
        try {
            if (linkFixerTimer != null) {
                linkFixerTimer?.cancel()
                linkFixerTimer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on each start, including every notification button press. stopSelf only asks the system
     * to stop the service, so the steps below still run in this call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //Load the active station from storage
        try {
            val storage = StorageUtil(applicationContext)
            activeAudio = storage.loadAudio()
            if (activeAudio == null) stopSelf()
        } catch (e: NullPointerException) {
            stopSelf()
        }
        //Request audio focus
        if (!requestAudioFocus()) {
            //Could not gain focus
            stopSelf()
        }
        // A null mediaSessionManager marks the first start. Later starts skip setup and go
        // straight to handleIncomingActions.
        if (mediaSessionManager == null) {
            try {
                initMediaSession()
                initMediaPlayer()
            } catch (e: RemoteException) {
                e.printStackTrace()
                stopSelf()
            }
            buildNotification(PlaybackStatus.PLAYING)
        }
        //Handle Intent action from MediaSession.TransportControls
        handleIncomingActions(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Gain resumes the player at full volume, or builds a new one if it was released. A lasting
     * loss releases it, a transient loss pauses it, and ducking lowers it to 0.1.
     */
    override fun onAudioFocusChange(focusState: Int) {
        //Invoked when the audio focus of the system is updated.
        when (focusState) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // resume playback
                if (mediaPlayer == null) {
                    initMediaPlayer()
                } else {
                    if (mediaPlayer?.isPlaying != true) {
                        mediaPlayer?.play()
                        mediaPlayer?.setVolume(1.0f)
                    }
                }
            }
            // Only a playing player is released; a player that is already paused is kept.
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Lost focus for an unbounded amount of time:
                // stop playback and release media player
                if (mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()
                    mediaPlayer = null
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->             // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mediaPlayer?.isPlaying == true) mediaPlayer?.setVolume(0.1f)
        }
    }

    /**
     * From Android S a built AudioFocusRequest is used and stored in focusRequest for later
     * removal; older versions use the stream-based call. Either way the result is true only when
     * focus is granted.
     */
    private fun requestAudioFocus(): Boolean {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val focusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            playbackAttributes?.let { focusRequest.setAudioAttributes(it) }
                ?: return false
            this.focusRequest = playbackAttributes?.let {
                // false means the app does not pause when the system ducks it for a short
                // interruption.
                focusRequest.setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(this)
                    .build()
            }
            return audioManager!!.requestAudioFocus(this.focusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } else {
            //Request audio focus for playback
            val result = audioManager!!.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
    }

    /**
     * Returns true when there is no stored request to abandon; below S an exception while
     * abandoning is printed and also counts as true.
     */
    private fun removeAudioFocus(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (focusRequest == null) return true
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager!!.abandonAudioFocusRequest(
                focusRequest!!
            )
        } else {
            try {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager!!.abandonAudioFocus(this)
            } catch (ex: Exception) {
                ex.printStackTrace()
                true
            }
        }
    }


    /**
     * Broadcasts a blank title and LOAD_START so the UI clears the old title and shows loading. It
     * then releases any existing player and builds a new one for activeAudio's url, which starts
     * playing once prepared.
     */
    private fun initMediaPlayer() {
        //Initialize the MediaPlayer
        val intent = Intent("com.evtezo.sigaporeradioBROADCAST_META_DATA")
        intent.putExtra("META_DATA", " ")
        sendBroadcast(intent)
        sendBroadcast(Intent("com.evtezo.sigaporeradioBROADCAST_LOAD_START"))
        mediaPlayer?.let {
            it.release()
            mediaPlayer = null
        }
        mediaPlayer = ExoPlayer.Builder(this).build()
        try {
            val mediaItem = MediaItem.fromUri(activeAudio?.url.toString())
            mediaPlayer?.apply {
                setMediaItem(mediaItem)
                prepare()
                // Each new player gets this service as listener; the previous player was released
                // above, so only one player reports events.
                addListener(this@MediaPlayerService)
                play()
            }

        } catch (e: IOException) {
            e.printStackTrace()
            stopSelf()
        }
    }

    /**
     * Only a non-null title is forwarded: it goes to the UI as META_DATA and becomes the
     * notification text under the same id.
     */
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        if (mediaMetadata.title != null) {
            val intent = Intent("com.evtezo.sigaporeradioBROADCAST_META_DATA")
            intent.putExtra("META_DATA", mediaMetadata.title)
            sendBroadcast(intent)
            notificationBuilder?.setContentText(mediaMetadata.title)
            val notification = notificationBuilder?.build()
            if (notification != null) {
                notificationManager?.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    /**
     * BUFFERING and READY become broadcasts for the UI. ENDED stops the player and the service.
     * IDLE is ignored.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                sendBroadcast(Intent("com.evtezo.sigaporeradioBROADCAST_BUFFERING"))
            }
            Player.STATE_READY -> {
                sendBroadcast(Intent("com.evtezo.sigaporeradioBROADCAST_LOADED"))
            }
            Player.STATE_ENDED -> {
                // Media has ended playback
                stopMedia()
                stopSelf()
            }
        }
    }

    /**
     * Reports the station id in the background, tells the UI playback stopped on error and drops
     * the notification. The player is not released here and the service keeps running.
     */
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        launch {
            activeAudio?.let { notifyBrokenLink(it.id) }
        }
        broadcastPlaybackStoppedOnError()
        removeNotification()
    }

    /**
     * Skipped when there is no network; any failure is printed and otherwise ignored.
     */
    private suspend fun notifyBrokenLink(stationId: Int) {
        try {
            val networkHelper = NetworkHelper(this)
            if (!networkHelper.isNetworkConnected()) return
            val impl: ApiHelperImpl = getApiHelper()
            val response = impl.notifyBrokenStation(stationId)
            if (response.isSuccessful) {
                response.body()?.success == "true"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a new client and Retrofit instance on each call, with two-minute timeouts. The
     * station adapters are added before KotlinJsonAdapterFactory, so Moshi uses them first for
     * their types.
     */
    private fun getApiHelper(): ApiHelperImpl {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()
        val moshi = Moshi.Builder()
            .add(StationListMoshiAdapter())
            .add(StationMoshiAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
        val retrofit = Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .baseUrl("http://stations.example/radio_app/radio_app/")
            .client(okHttpClient)
            .build()
        val apiService: ApiService = retrofit.create(ApiService::class.java)
        return ApiHelperImpl(apiService)
    }

    /**
     * Sent on the sleep-timer path, so the UI can tell a normal stop from the error stop below.
     */
    private fun broadcastPlaybackStopped() {
        val intent = Intent("com.evtezo.sigaporeradioBROADCAST_FINISHED")
        sendBroadcast(intent)
    }

    private fun broadcastPlaybackStoppedOnError() {
        val intent = Intent("com.evtezo.sigaporeradioBROADCAST_FINISHED_ON_ERROR")
        sendBroadcast(intent)
    }

    /**
     * Sent only after the fixer marked at least one station as working.
     */
    private fun broadcastReloadStations() {
        val intent = Intent("com.evtezo.sigaporeradioBROADCAST_RELOAD_STATIONS")
        sendBroadcast(intent)
    }

    /**
     * Stops only a playing player; the instance stays non-null and unreleased.
     */
    fun stopMedia() {
        if (mediaPlayer == null) return
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
    }

    /**
     * Does nothing when there is no player or it is already paused, so repeated pauses from calls,
     * noisy audio and the session are harmless.
     */
    fun pauseMedia() {
        if (mediaPlayer == null) return
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
        }
    }

    fun resumeMedia() {
        // A lasting focus loss released the player: focus is asked for again and a new one built
        if (mediaPlayer == null) {
            if (requestAudioFocus()) initMediaPlayer()
            return
        }
        // A non-null player that is not playing was only paused, so play() is enough here.
        if (mediaPlayer?.isPlaying == false) {
            mediaPlayer?.play()
        }
    }

    /**
     * Clears the cached playlist, drops the notification and stops playback before stopSelf;
     * onDestroy then releases the player and receivers.
     */
    private fun stopPlayback() {
        StorageUtil(applicationContext).clearCachedAudioPlaylist()
        removeNotification()
        stopMedia()
        stopSelf()
    }

    //Becoming noisy
    private val becomingNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The audio output is changing, for example headphones being unplugged, so playback pauses
        // and the notification shows the play button.
        override fun onReceive(context: Context, intent: Intent) {
            //pause audio on ACTION_AUDIO_BECOMING_NOISY
            pauseMedia()
            buildNotification(PlaybackStatus.PAUSED)
        }
    }


    private fun registerBecomingNoisyReceiver() {
        val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(becomingNoisyReceiver, intentFilter)
    }

    /**
     * Registers three receivers, for a new station, a stop and a sleep-timer stop; all three are
     * unregistered in onDestroy.
     */
    private fun registerPlayNewAudio() {
        //Register playNewMedia receiver
        val filter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_PLAY_NEW_AUDIO")
        registerReceiver(playNewAudio, filter)

        val filter2 = IntentFilter("com.evtezo.sigaporeradioBROADCAST_STOP_AUDIO")
        registerReceiver(stopAudio, filter2)

        val filter3 = IntentFilter("com.evtezo.sigaporeradioBROADCAST_SLEEP_TIME_REMOVE")
        registerReceiver(stopPlaybackBySleepTimer, filter3)
    }

    private val playNewAudio: BroadcastReceiver = object : BroadcastReceiver() {
        // The new station is read from storage rather than from the intent, so the sender must
        // save it with StorageUtil before broadcasting.
        override fun onReceive(context: Context, intent: Intent) {
            //Get the new station from storage
            activeAudio = StorageUtil(applicationContext).loadAudio()
            // stopSelf does not return, so a player is still built below with no station set.
            if (activeAudio == null) stopSelf()
            //A PLAY_NEW_AUDIO action received
            //reset mediaPlayer to play the new Audio
            stopMedia()
            try {
                mediaPlayer?.release()
                mediaPlayer = null
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            initMediaPlayer()
            updateMetaData()
            buildNotification(PlaybackStatus.PLAYING)
        }
    }

    private val stopAudio: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopPlayback()
        }
    }

    private val stopPlaybackBySleepTimer: BroadcastReceiver = object : BroadcastReceiver() {
        // Same as a stop, plus FINISHED so the UI learns the sleep timer ended playback.
        override fun onReceive(context: Context, intent: Intent) {
            stopPlayback()
            broadcastPlaybackStopped()
        }
    }

    /**
     * OFFHOOK or RINGING pauses an existing player and sets ongoingCall; IDLE resumes only when
     * that flag is set, then clears it. From Android S the listener is registered only with
     * READ_PHONE_STATE granted; below S it is always registered.
     */
    private fun callStateListener() {
        // Get the telephony manager
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        //Starting listening for PhoneState changes
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String) {
                when (state) {
                    //if at least one call exists or the phone is ringing
                    //pause the MediaPlayer
                    TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> if (mediaPlayer != null) {
                        pauseMedia()
                        ongoingCall = true
                    }
                    TelephonyManager.CALL_STATE_IDLE ->             // Phone idle. Resume playing.
                        if (mediaPlayer != null) {
                            if (ongoingCall) {
                                ongoingCall = false
                                resumeMedia()
                            }
                        }
                }
            }
        }
        // Register the listener with the telephony manager
        // Listen for changes to the device call state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isReadPhoneStateGranted()) {
                (getSystemService(TELEPHONY_SERVICE) as? TelephonyManager)?.listen(
                    phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE
                )
            }
        } else {
            telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    /**
     * Checked at both registration and removal, so the listener is removed under the same
     * permission condition that allowed it to be added.
     */
    private fun isReadPhoneStateGranted(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Fetches the stations the API reports as not working, probes each url and marks every one
     * that connects as working, waiting 2000 ms after each probe. For example, with three stations
     * where only the second connects, the loop takes about six seconds, makes one update call and
     * sends one reload broadcast.
     */
    private suspend fun fixNotWorkingStations() {
        try {
            val networkHelper = NetworkHelper(this)
            if (!networkHelper.isNetworkConnected()) return
            val impl: ApiHelperImpl = getApiHelper()
            val response = impl.getNotWorkingStations()
            if (response.isSuccessful) {
                if (response.body()?.success == "true") {
                    val data = response.body()?.items
                    data?.let {
                        var updateCount = false
                        val iterator: Iterator<Station> = it.iterator()
                        while (iterator.hasNext()) {
                            val station = iterator.next()
                            try {
                                // A malformed url makes the URL constructor throw, and the inner
                                // catch skips that station.
                                val linkWorkingStatus = isLinkWorkingStatus(URL(station.url))
                                Log.i(
                                    "FIXER",
                                    (if (linkWorkingStatus) "LINK WORKS : " else "LINK NOT WORKS : ") + station.url
                                )
                                if (linkWorkingStatus) {
                                    impl.updateWorkingStationStatus(station.id)
                                    updateCount = true
                                }
                            } catch (e: Exception) {
                                // a station that cannot be checked is skipped
                            }
                            // The delay is outside the inner try, so cancelling coroutineJob
                            // surfaces here and ends the loop through the outer catch.
                            delay(2000)
                        }
                        if (updateCount) {
                            broadcastReloadStations()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * No response code is read: the result is true whenever connect() returns without throwing
     * within the 3000 ms connect timeout, and false on any exception.
     */
    private fun isLinkWorkingStatus(myURL: URL): Boolean {
        var worksOrNot = false
        try {
            val con = myURL.openConnection()
            // Connection: close asks the server not to keep the connection open after this probe.
            con.setRequestProperty("Connection", "close")
            con.setRequestProperty("Accept", null)
            con.connectTimeout = 3000
            con.connect()
            worksOrNot = true
            (con as? HttpURLConnection)?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return worksOrNot
    }

    /**
     * coroutineJob is cancelled first, so pending link checks and reports stop before the player,
     * session and focus are released. All four receivers registered in onCreate are then
     * unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        coroutineJob.cancel()
        if (mediaPlayer != null) {
            stopMedia()
            mediaPlayer?.release()
        }
        mediaSession?.release()
        removeAudioFocus()
        //Disable the PhoneStateListener
        if (phoneStateListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isReadPhoneStateGranted()) {
                    (getSystemService(TELEPHONY_SERVICE) as? TelephonyManager)?.listen(
                        phoneStateListener,
                        PhoneStateListener.LISTEN_NONE
                    )
                }
            } else {
                telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        }
        removeNotification()
        stopLinkFixerTimer()
        //unregister BroadcastReceivers
        unregisterReceiver(becomingNoisyReceiver)
        unregisterReceiver(playNewAudio)
        unregisterReceiver(stopAudio)
        unregisterReceiver(stopPlaybackBySleepTimer)
        //clear cached playlist
        StorageUtil(applicationContext).clearCachedAudioPlaylist()
    }

}
