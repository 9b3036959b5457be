/*
 * Runs the main screen of a radio player: a three-tab pager, a player bar that slides open and
 * shut, and a banner ad. It works with MediaPlayerService in two ways, by binding to it and by
 * app-wide broadcasts. The view model's stations data switches between the loading, error and
 * no-internet views, and each new currentStation value starts playback through playAudio. The
 * service's broadcasts drive the loader, the play button, the metadata text and the hiding of the
 * bar. Receivers registered in onCreate must match the ones unregistered in onDestroy.
 */
package com.evtezo.srilankaradio.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evtezo.srilankaradio.BuildConfig
import com.evtezo.srilankaradio.R
import com.evtezo.srilankaradio.data.model.Station
import com.evtezo.srilankaradio.data.service.MediaPlayerService
import com.evtezo.srilankaradio.databinding.ActivityMainBinding
import com.evtezo.srilankaradio.ui.viewmodel.MainViewModel
import com.evtezo.srilankaradio.utils.Status
import com.evtezo.srilankaradio.utils.StorageUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.tapadoo.alerter.Alerter
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker
import com.treebo.internetavailabilitychecker.InternetConnectivityListener

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.KoinComponent

class MainActivity : AppCompatActivity(), InternetConnectivityListener,
    KoinComponent {

    /**
     * Set in onCreate before any setup step runs, because every receiver, observer and click
     * handler below reads views through it.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * The service instance handed back by the binding that playAudio starts; it is filled in only
     * once that connection reports in.
     */
    private var player: MediaPlayerService? = null

    private lateinit var mainPagerAdapter: MainPagerAdapter

    private lateinit var internetAvailabilityChecker: InternetAvailabilityChecker
    /**
     * LazyThreadSafetyMode.NONE skips locking, so first use must happen on one thread; every
     * access here comes from main-thread callbacks, observers or main-looper handlers.
     */
    private val mainViewModel: MainViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel() }
    /**
     * Starts true, so connectivity changes do nothing until a NO_INTERNET result sets it false;
     * SUCCESS sets it back to true.
     */
    var isInitialDataDownloaded = true
    /**
     * Mirrors the play button's state; the click handler, showPlayer and the pause and resume
     * broadcasts all update it.
     */
    var isPlaying = false
    /**
     * Decides in playAudio between a first start-and-bind of the service and a play-new-audio
     * broadcast; it is saved and restored across activity recreation.
     */
    var serviceBound = false
    /**
     * Filled only by the binding in checkIfEnabled, and used there just to decide whether the
     * player bar should start collapsed.
     */
    private var mediaPlayerService: MediaPlayerService? = null
    // The connection that checkIfEnabled binds, let go in onDestroy
    private var checkConnection: ServiceConnection? = null
    /**
     * Connection used by playAudio; it stores the service and flips serviceBound on connect and
     * disconnect.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder =
                service as MediaPlayerService.LocalBinder
            player = binder.service
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUI()
        setupNetworkCheckListener()
        setupObserver()
        registerReceiver()
        checkIfEnabled()
        setupAds()
    }


    /**
     * Sending volume keys to STREAM_MUSIC makes them change media volume; each resume also
     * schedules a station refetch 10 seconds later on the main looper.
     */
    override fun onResume() {
        super.onResume()
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        Handler(Looper.getMainLooper()).postDelayed({
            mainViewModel.fetchStations()
        }, 10000)
    }

    /**
     * Stores serviceBound under the "ServiceState" key, which onRestoreInstanceState reads back.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putBoolean("ServiceState", serviceBound)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        serviceBound = savedInstanceState.getBoolean("ServiceState")
    }

    /**
     * The SDK is always initialised, but an ad is requested only when the show_ads build flag is
     * set.
     */
    private fun setupAds() {
        MobileAds.initialize(this) {}
        if (BuildConfig.show_ads) {
            val adRequest = AdRequest.Builder().build()
            binding.adView.loadAd(adRequest)
        }
        // The banner is hidden right after the request; onAdLoaded makes it visible only once an
        // ad has actually arrived, so with ads off it stays gone.
        binding.adView.visibility = View.GONE

        binding.adView.adListener = object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                Log.i("AD ERROR", adError.responseInfo.toString())
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                binding.adView.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. Once connected, the player bar is
     * collapsed unless the service reports isRunning, so at start-up the bar stays open only when
     * playback was already under way.
     */
    private fun checkIfEnabled() {
        val intent = Intent(this, MediaPlayerService::class.java)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                val binder =
                    service as MediaPlayerService.LocalBinder
                mediaPlayerService = binder.service
                // Hides the bar when the service is null or not running.
                if (!(mediaPlayerService != null && mediaPlayerService!!.isRunning))
                    hidePlayer()
            }

            override fun onServiceDisconnected(arg0: ComponentName) {}
        }
        bindService(intent, connection, BIND_AUTO_CREATE)
        // Kept so that onDestroy can unbind this connection.
        checkConnection = connection
    }

    /**
     * Fired when loading is done; hides the loading animation.
     */
    private val loadedCompleted: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            binding.lottieLoader.visibility = View.INVISIBLE
        }
    }

    private val buffering: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            binding.lottieLoader.visibility = View.VISIBLE
        }
    }

    private val loadedStart: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            binding.lottieLoader.visibility = View.VISIBLE
        }
    }

    private val finishPlay: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hidePlayer()
        }
    }

    /**
     * On a failed station, collapses the bar and posts an alert through the view model, which the
     * alertMessage observer shows. It then refetches stations after 5 seconds.
     */
    private val finishPlayOnError: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hidePlayer()
            try {
                mainViewModel.showAlert("Station not working")

                Handler(Looper.getMainLooper()).postDelayed({
                    mainViewModel.fetchStations()
                }, 5 * 1000)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Asks for a station refetch 5 seconds after the broadcast arrives.
     */
    private val reloadStations: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                Handler(Looper.getMainLooper()).postDelayed({
                    mainViewModel.fetchStations()
                }, 5 * 1000)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A speed of -1 plays the button animation backwards, back to its not-playing look.
     */
    private val pausePlay: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            binding.lottiePlay.speed = -1f
            binding.lottiePlay.playAnimation()
            isPlaying = false
        }
    }
    private val resumePlay: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            binding.lottiePlay.speed = 1f
            binding.lottiePlay.playAnimation()
            isPlaying = true
        }
    }

    /**
     * Ignores null or empty metadata, and rewrites the text only when it differs from what is
     * shown, so a repeated value leaves the view alone.
     */
    private val metaDataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val metaData = intent.getStringExtra("META_DATA")
            if (metaData != null && metaData.isNotEmpty()) {
                if (metaData != binding.textViewMeta.text) {
                    binding.textViewMeta.text = metaData
                }
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * so this list must stay in step with registerReceiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        internetAvailabilityChecker.removeInternetConnectivityChangeListener(this)
        checkConnection?.let { unbindService(it) }

        unregisterReceiver(loadedCompleted)
        unregisterReceiver(buffering)
        unregisterReceiver(loadedStart)
        unregisterReceiver(finishPlay)
        unregisterReceiver(finishPlayOnError)
        unregisterReceiver(reloadStations)
        unregisterReceiver(pausePlay)
        unregisterReceiver(resumePlay)
        unregisterReceiver(metaDataReceiver)

    }

    /**
     * init must run before getInstance; the activity then receives onInternetConnectivityChanged
     * calls until onDestroy removes it.
     */
    private fun setupNetworkCheckListener() {
        InternetAvailabilityChecker.init(this)
        internetAvailabilityChecker = InternetAvailabilityChecker.getInstance()
        internetAvailabilityChecker.addInternetConnectivityListener(this)
    }

    /**
     * The pager shows the three fragments from MainPagerAdapter, and the tabs take their titles
     * from getPageTitle.
     */
    private fun setupUI() {
        mainPagerAdapter =
            MainPagerAdapter(supportFragmentManager)
        binding.pager.adapter = mainPagerAdapter
        binding.tabLayout.setupWithViewPager(binding.pager)

        // The cast needs the layout's root background to be an AnimationDrawable, or it throws
        // ClassCastException.
        val animationDrawable = binding.root.background as AnimationDrawable
        animationDrawable.setEnterFadeDuration(10)
        animationDrawable.setExitFadeDuration(2000)
        animationDrawable.start()

        // The player stays hidden until showPlayer, and the progress bar stays up until the
        // stations observer reports a result.
        binding.layoutPlayer.visibility = View.INVISIBLE
        binding.progressBar.visibility = View.VISIBLE

        // A selected TextView is the one that can run marquee scrolling, if the layout sets that
        // ellipsize mode.
        binding.textViewMeta.isSelected = true

        // Toggle: while playing, it reverses the button animation, collapses the bar and
        // broadcasts a stop; otherwise it replays the view model's current station, if there is
        // one.
        binding.lottiePlay.setOnClickListener {
            if (isPlaying) {
                binding.lottiePlay.speed = -1f
                binding.lottiePlay.playAnimation()
                isPlaying = false
                hidePlayer()
                sendBroadcast(Intent("com.evtezo.sigaporeradioBROADCAST_STOP_AUDIO"))

            } else {
                binding.lottiePlay.speed = 1f
                binding.lottiePlay.playAnimation()
                isPlaying = true
                mainViewModel.currentStation.value?.let { station ->
                    playAudio(station)
                }
            }
        }


        // Flips the "y"/"n" flag on the shared station object in place, animates the heart to
        // match, then hands the station to the view model to save.
        binding.lottieHeart.setOnClickListener {
            mainViewModel.updateUIStation.value?.let {
                it.isFavorite = if (it.isFavorite == "y") "n" else "y"
                updatePlayerFavUI(it)
                mainViewModel.addRemoveFavorite(it, true, true)
            }
        }
    }

    /**
     * The station always reaches the service through StorageUtil; neither the start intent nor the
     * broadcast carries it. The first call starts the service and binds it through the application
     * context. Later calls, once serviceBound is true, only broadcast a play request.
     */
    private fun playAudio(station: Station) {
        if (!serviceBound) {
            StorageUtil(applicationContext).storeAudio(station)
            val playerIntent = Intent(this, MediaPlayerService::class.java)
            startService(playerIntent)
            applicationContext.bindService(
                playerIntent,
                serviceConnection,
                BIND_AUTO_CREATE
            )
        } else {
            StorageUtil(applicationContext).storeAudio(station)
            sendBroadcast(Intent("com.evtezo.sigaporeradioBROADCAST_PLAY_NEW_AUDIO"))
        }
        showPlayer(station)
    }


    private fun setupObserver() {

        // Shows each non-null alert message as an Alerter banner.
        mainViewModel.alertMessage.observe(this) { message ->
            message?.let {
                Alerter.create(this)
                    .setTitle("Alert")
                    .setText(it)
                    .setBackgroundColorRes(R.color.alert_bg)
                    .show()
            }
        }

        // Every new value starts playback. LiveData also re-delivers the last value to a new
        // observer, so a recreated activity calls playAudio again.
        mainViewModel.currentStation.observe(this) { station ->
            station?.let { s ->
                playAudio(s)
            }
        }

        mainViewModel.updateUIStation.observe(this) { station ->
            station?.let { s ->
                updatePlayerFavUI(s)
            }
        }

        // Maps the stations resource status to which of the progress bar, pager and no-internet
        // animation are shown.
        mainViewModel.stations.observe(this) { resourceData ->
            when (resourceData.status) {
                Status.SUCCESS -> {
                    isInitialDataDownloaded = true
                    binding.lottieNoInternet.visibility = View.GONE
                    binding.progressBar.visibility = View.GONE
                    binding.pager.visibility = View.VISIBLE
                }
                Status.LOADING -> {
                    binding.lottieNoInternet.visibility = View.GONE
                    binding.progressBar.visibility = View.VISIBLE
                    binding.pager.visibility = View.GONE
                }
                // On error the pager's visibility is left as it was, and a toast appears only for
                // a non-empty message.
                Status.ERROR -> {
                    binding.lottieNoInternet.visibility = View.GONE
                    binding.progressBar.visibility = View.GONE
                    resourceData.message?.let { message ->
                        if (message.isNotEmpty()) {
                            Toast.makeText(this, resourceData.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Clearing the flag lets onInternetConnectivityChanged reload once the connection
                // comes back.
                Status.NO_INTERNET -> {
                    isInitialDataDownloaded = false
                    binding.progressBar.visibility = View.GONE
                    binding.lottieNoInternet.visibility = View.VISIBLE
                }
                else -> {

                }
            }
        }
    }

    /**
     * "n" plays the heart backwards to its empty look; any other value plays it forward to filled.
     */
    private fun updatePlayerFavUI(s: Station) {
        if (s.isFavorite == "n") {
            binding.lottieHeart.speed = -1f
            binding.lottieHeart.playAnimation()
        } else {
            binding.lottieHeart.speed = 1f
            binding.lottieHeart.playAnimation()
        }
    }

    /**
     * Unlike updatePlayerFavUI, this jumps the heart straight to its end frame with no animation,
     * because a newly shown station needs no transition.
     */
    private fun showPlayer(s: Station) {
        if (s.isFavorite == "y") {
            binding.lottieHeart.progress = 1f
        } else {
            binding.lottieHeart.progress = 0f
        }

        binding.layoutPlayer.visibility = View.VISIBLE
        binding.lottiePlay.speed = 1f
        binding.lottiePlay.playAnimation()
        isPlaying = true

        // The image name from the station is added to a fixed base path; DiskCacheStrategy.ALL
        // caches both the source and the resized image.
        Glide.with(binding.imageViewPlayerLogo.context)
            .load("http://radio-images.example/radio_app/radio_app/img/uploads/event/${s.image}")
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(
                binding.imageViewPlayerLogo
            )

        binding.textViewName.text = s.name
        // The height is in pixels, while slideView takes dp. At density 2, a bar collapsed to 1 dp
        // is 2 px, under 50, so it opens to 140 px; an open 140 px bar is left as it is.
        if (binding.layoutPlayer.layoutParams.height < 50) {
            slideView(binding.layoutPlayer, 70, hide = false)
        }
    }

    private fun hidePlayer() {
        slideView(binding.layoutPlayer, 1, true)
    }

    /**
     * Animates layoutParams.height from its current pixel value to newHeight times the screen
     * density over 500 ms, calling requestLayout on each frame. For example, 70 at density 3 ends
     * at 210 px. When hide is true, the view goes INVISIBLE once the animation ends.
     */
    fun slideView(
        view: View,
        newHeight: Int,
        hide: Boolean
    ) {
        val scale = view.context.resources.displayMetrics.density
        val animator = ValueAnimator.ofInt(
            view.layoutParams.height,
            (newHeight * scale).toInt()
        )
            .setDuration(500)
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            val layoutParams = view.layoutParams
            layoutParams.height = value
            view.requestLayout()
        }
        // The set holds the end listener and the accelerate-decelerate interpolator that the
        // single value animator runs under.
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (hide) {
                    view.visibility = View.INVISIBLE
                }
            }
        })
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.play(animator)
        animatorSet.start()
    }

    /**
     * Registers nine receivers, each on its own action string, and all nine must also appear in
     * onDestroy.
     */
    private fun registerReceiver() {
        var intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_LOADED")
        this.registerReceiver(loadedCompleted, intentFilter)

        intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_BUFFERING")
        this.registerReceiver(buffering, intentFilter)

        intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_LOAD_START")
        this.registerReceiver(loadedStart, intentFilter)

        intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_FINISHED")
        this.registerReceiver(finishPlay, intentFilter)

        intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_FINISHED_ON_ERROR")
        this.registerReceiver(finishPlayOnError, intentFilter)

        intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_RELOAD_STATIONS")
        this.registerReceiver(reloadStations, intentFilter)

        intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_PAUSED")
        this.registerReceiver(pausePlay, intentFilter)

        intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_RESUME")
        this.registerReceiver(resumePlay, intentFilter)

        intentFilter = IntentFilter("com.evtezo.sigaporeradioBROADCAST_META_DATA")
        this.registerReceiver(metaDataReceiver, intentFilter)
    }


    /**
     * Reloads only when the last stations result was NO_INTERNET and the network is back; this
     * calls loadStations rather than fetchStations.
     */
    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        if (!isInitialDataDownloaded && isConnected) {
            mainViewModel.loadStations()
        }
    }

    /**
     * Gives a fresh fragment for each position: 0 is stations, 1 is favorites, and any other
     * position is settings.
     */
    class MainPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {

        /**
         * The fixed count of 3 must match both getItem and the titles list in getPageTitle.
         */
        override fun getCount(): Int = 3

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> StationsFragment()
                1 -> FavoritesFragment()
                else -> {
                    return SettingsFragment()
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            val pages = listOf(
                "Stations",
                "Favorites",
                "Settings"
            )
            // A position outside the list gets an empty title instead of throwing.
            return pages.getOrElse(position) { "" }
        }

    }
}
