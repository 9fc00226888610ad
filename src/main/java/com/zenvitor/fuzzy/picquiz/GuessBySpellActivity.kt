/*
 * Runs a picture spelling quiz: each level shows an image fetched from the image API, and the
 * player taps keypad letters to spell its name, earning one point per completed name over ten
 * levels. onCreate sets up the ads, toolbar, reset, retry and sound buttons, picks the lives count
 * from the "mode" extra, then starts the first level. nextGameLevel advances the counter, clears
 * the board through initGameView and calls requestNextLevel, which shows one image and prefetches
 * the next into nextSelectedImage. Keypad taps pass through onKeypadClick to addLetter, which
 * either moves along the name or spends a life; both paths lead back to nextGameLevel. After the
 * last level a ResultDialog shows the score, and its listener either restarts through resetGame or
 * closes the screen, while a connectivity receiver shows a persistent snackbar whenever the device
 * is offline.
 */
package com.zenvitor.fuzzy.picquiz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.zenvitor.fuzzy.picquiz.api.APIClient
import com.zenvitor.fuzzy.picquiz.api.APIInterface
import com.zenvitor.fuzzy.picquiz.dialog.ResultDialog
import com.zenvitor.fuzzy.picquiz.listener.GameStatusListener
import com.zenvitor.fuzzy.picquiz.model.ImageData
import com.zenvitor.fuzzy.picquiz.util.Util
import com.zenvitor.fuzzy.picquiz.view.TextViewFont
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_guess_by_spell.*

import retrofit2.Call
import retrofit2.Response

class GuessBySpellActivity : AppCompatActivity() {
    /**
     * Current level, counted from 1, because nextGameLevel increments it before using it; it goes
     * to totalLevel + 1 once the last level is done.
     */
    var gameLevel: Int = 0
    var totalLevel = 10
    /**
     * Counts wrong letters in the current level, not lives left; the remaining number shown is
     * totalLives - lives.
     */
    var lives: Int = 0
    /**
     * Position of the next expected character in the image name; it also counts the letters
     * already accepted.
     */
    var letterIndex: Int = 0
    var totalLetter: Int = 0
    private lateinit var snackbar: Snackbar
    /**
     * Allowed wrong letters per level: 3 by default, 4 in "easy" mode and 0 in "hard" mode.
     */
    var totalLives = 3
    var score = 0
    private lateinit var selectedImage: ImageData
    /**
     * Holds either the image passed in the intent or the one prefetched during the previous level,
     * ready to be shown next.
     */
    private var nextSelectedImage: ImageData? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guess_by_spell)

        val adRequest = AdRequest.Builder().build()

        adView.visibility = View.GONE
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adView.visibility = View.VISIBLE
            }
        }
        adView.loadAd(adRequest)

        toolbarSpell.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                onBackPressed()
            }
        })

        // Built once here and only shown or dismissed by broadcastReceiver, so it stays on screen
        // until connectivity comes back.
        snackbar = Snackbar
                .make(bottombar, getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)

        // An image supplied by the caller makes the first level start as a non-first level, so
        // requestNextLevel shows that image right away instead of waiting for a fetch.
        if (intent.extras!!.getSerializable("image") != null) {
            nextSelectedImage = intent.extras!!.getSerializable("image") as ImageData
        }

        val mode = intent.extras!!.getString("mode")

        if (mode == "easy") {
            totalLives = 4
        } else if (mode == "hard") {
            totalLives = 0
            layout_lives.visibility = View.INVISIBLE
        }

        // Sets the label before any level starts; initGameView later keeps it at totalLives -
        // lives.
        txtLives.text = "" + totalLives

        btnResetSpell.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val dialog = AlertDialog.Builder(this@GuessBySpellActivity)
                dialog.setTitle(getString(R.string.reset_title))
                dialog.setMessage(getString(R.string.reset_message))
                dialog.setPositiveButton(
                        getString(R.string.reset_btn_yes),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                resetGame()
                                dialogInterface.dismiss()
                            }
                        })

                dialog.setNegativeButton(
                        getString(R.string.reset_btn_no),
                        { dialogInterface, i -> dialogInterface.dismiss() })
                dialog.show()
            }
        })

        imgItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping retries the load only after a failed attempt, so not before the first
                // image is in.
                if (::selectedImage.isInitialized && selectedImage.isError) {
                    loadImage(selectedImage, imgItem)
                }
            }
        })

        btnSound.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (Util.isMute(this@GuessBySpellActivity)) {
                    // The two-argument Util.isMute call is passed the opposite of the current
                    // state, and the icon is swapped to match.
                    Util.isMute(this@GuessBySpellActivity, false)
                    btnSound.setImageResource(R.drawable.ic_sound)
                } else {
                    Util.isMute(this@GuessBySpellActivity, true)
                    btnSound.setImageResource(R.drawable.ic_mute)
                }
            }
        })

        // Sets the starting icon from the stored mute state so it matches what the toggle above
        // will flip.
        if (Util.isMute(this)) {
            btnSound.setImageResource(R.drawable.ic_mute)
        } else {
            btnSound.setImageResource(R.drawable.ic_sound)
        }

        if (nextSelectedImage != null) {
            nextGameLevel(false)
        } else {
            nextGameLevel(true)
        }
    }

    private fun nextGameLevel(isFirstLevel: Boolean) {
        // A delayed step after the player has left starts nothing.
        if (isFinishing) return
        gameLevel++

        if (gameLevel > totalLevel) {
            // The tag check keeps a second result dialog from opening if nextGameLevel runs again
            // after the game has ended, for example from a delayed call in addLetter.
            if (supportFragmentManager.findFragmentByTag("result_dialog") == null) {
                val dialog = ResultDialog.newInstance(score, totalLevel)
                dialog.show(supportFragmentManager, "result_dialog")
                // The listener is attached after show(), so quitting or retrying from the dialog
                // goes through gameStatusListener.
                dialog.setGameStatusListener(gameStatusListener)
                (applicationContext as MyApplication).displayInterstitial()
            }
        } else {
            // With ten levels this is true only on level 6; the final interstitial is shown with
            // the result dialog.
            if (gameLevel % 6 == 0) {
                (applicationContext as MyApplication).displayInterstitial()
            }

            // The board is cleared and the placeholder shown before the network call, so old
            // letters never remain on screen while the next image loads.
            initGameView()
            requestNextLevel(isFirstLevel)
        }
    }

    /**
     * On a first level the response shows the fetched image and then calls this method again with
     * false to prefetch another. On later levels the block after enqueue shows the image already
     * in nextSelectedImage, while the response stores the fetched image there for the level after
     * and warms Picasso's cache with it.
     */
    private fun requestNextLevel(isFirstLevel: Boolean) {
        if (Util.isOnline(this)) {
            val apiService =
                    APIClient.client?.create(APIInterface::class.java)
            val call = apiService?.getGridImages(1)
            call?.enqueue(object : retrofit2.Callback<List<ImageData>> {
                override fun onResponse(call: Call<List<ImageData>>?, response: Response<List<ImageData>>?) {
                    var imageList = mutableListOf<ImageData>()
                    if (response?.errorBody() == null) {
                        // An error body of null is taken to mean a successful response, so its
                        // body is asserted non-null and only the first image is used.
                        imageList = response?.body()?.toMutableList()!!
                        if (isFirstLevel) {
                            loadNextLevel(imageList[0])
                            requestNextLevel(false)
                        } else {
                            nextSelectedImage = imageList[0]
                            preloadImage(nextSelectedImage!!)
                        }
                    } else {
                        if (Util.isOnline(this@GuessBySpellActivity)) {
                            Toast.makeText(this@GuessBySpellActivity, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@GuessBySpellActivity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onFailure(call: Call<List<ImageData>>?, t: Throwable?) {
                    if (Util.isOnline(this@GuessBySpellActivity)) {
                        Toast.makeText(this@GuessBySpellActivity, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@GuessBySpellActivity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                    }
                }
            })

            // This runs right after the call is queued, before any response arrives, so it uses
            // the image stored earlier and not the one requested here.
            try {
                if (!isFirstLevel && nextSelectedImage != null) {
                    loadNextLevel(nextSelectedImage!!)
                }
            } catch (e: Exception) {
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
        }
    }

    private fun loadNextLevel(imageModel: ImageData) {
        // Setting this also enables keypad input for the level, because onKeypadClick checks that
        // selectedImage is initialized.
        selectedImage = imageModel

        initializeImageText(selectedImage)
        loadImage(selectedImage, imgItem)
    }

    /**
     * Clears level and score, then starts over as a first level, so a fresh image is fetched.
     */
    internal fun resetGame() {
        gameLevel = 0
        score = 0
        nextGameLevel(true)
    }

    private val gameStatusListener = object : GameStatusListener {
        override fun onQuit(dialog: ResultDialog) {
            dialog.dismiss()
            finish()
        }

        override fun onRetry(dialog: ResultDialog) {
            dialog.dismiss()
            resetGame()
        }
    }

    fun onKeypadClick(view: View) {

        // Letters are accepted once an image is in and while lives is at most totalLives. With 3
        // lives the fourth wrong letter ends the level; in hard mode (0 lives) the first one does.
        if (lives <= totalLives && ::selectedImage.isInitialized) {

            when (view.id) {
                R.id.txt_Space -> addLetter(view as TextViewFont, " ")
                else -> addLetter(view as TextViewFont, view.text.toString())
            }

        }
    }

    private fun initGameView() {
        lives = 0
        letterIndex = 0
        totalLetter = 0

        txtLives.text = "" + (totalLives - lives)
        txt_level_value.text = "" + gameLevel + " / " + totalLevel
        txt_score_value.text = "" + score

        imgItem.setImageResource(R.drawable.bg_progress)
        gridAnswer.setText("")
    }

    private fun initializeImageText(imageData: ImageData) {
        // The whole name is counted, spaces included, which is why the keypad sends a space
        // through txt_Space.
        totalLetter = imageData.imageName!!.length
    }

    private fun addLetter(textView: TextViewFont, letter: String) {
        // Appending "" turns the name into a String; charAt is the letter expected next, e.g. with
        // "Cat" and letterIndex 0 it is 'C'.
        val s = selectedImage.imageName + ""
        val charAt = s[letterIndex]
        // The comparison ignores case, so tapping "c" matches 'C'; the tapped letter, not the
        // name's own character, is what gets appended.
        if (charAt.toString().toUpperCase() == letter.toUpperCase()) {

            gridAnswer.append(letter)

            animateAnswer(false, textView)

            letterIndex++

            if (letterIndex == totalLetter) {
                score++
                nextGameLevel(false)
            }
        } else {

            lives++
            animateAnswer(true, textView)

            // With totalLives 3 the fourth wrong tap makes lives 4. From then on onKeypadClick
            // rejects input, and the next level starts after a one-second delay so the shake
            // animation and sound can finish. The lives label is not updated on that tap and keeps
            // showing 0.
            if (lives > totalLives) {
                Handler().postDelayed({
                    nextGameLevel(false)
                }, 1000)
            } else {
                txtLives.text = "" + (totalLives - lives)
            }
        }
    }

    private fun loadImage(imageData: ImageData, imageView: ImageView) {
        Picasso.with(this)
                .load(imageData.completeURL)
                .fit()
                .placeholder(R.drawable.bg_progress)
                .error(R.drawable.ic_retry)
                .into(imageView, object : com.squareup.picasso.Callback {

                    override fun onSuccess() {
                        // After a successful load the image is no longer clickable; after a
                        // failure it becomes clickable so that a tap retries through the listener
                        // set in onCreate.
                        imgItem.isClickable = false
                        imageData.isLoaded = true
                    }

                    override fun onError() {
                        imgItem.isClickable = true
                        imageData.isError = true
                    }
                })
    }

    /**
     * fetch() only downloads into Picasso's cache without showing anything, so the later loadImage
     * for this URL can be served quickly.
     */
    private fun preloadImage(imageData: ImageData) {
        Picasso.with(this)
                .load(imageData.completeURL)
                .fetch()
    }

    private fun animateAnswer(isError: Boolean, txtView: TextViewFont) {

        if (isError) {
            if (!Util.isMute(this)) {
                val mMediaPlayer = MediaPlayer.create(this, R.raw.wrong_answer)
                // Each sound uses a new MediaPlayer that releases itself when playback completes.
                mMediaPlayer.setOnCompletionListener { mediaPlayer ->
                    mediaPlayer?.release()
                }
                // Logarithmic scaling of the playback volume
                val maxVolume = 50
                // With maxVolume 50 this is 1 - ln 40 / ln 50, about 1 - 3.689 / 3.912, or roughly
                // 0.057.
                val leftVolume = (1 - Math.log((maxVolume - 10).toDouble()) / Math.log(maxVolume.toDouble())).toFloat()
                mMediaPlayer.setVolume(leftVolume, leftVolume)
                mMediaPlayer.start()
            }
            txtView.setTextColor(Util.getColor(this, R.color.text_wrong))
            // The red tint is set before the shake and is cleared in onAnimationEnd, so the key
            // goes back to white after each wrong tap.
            val shake = AnimationUtils.loadAnimation(this.applicationContext, R.anim.shake)
            txtView.startAnimation(shake)
            shake.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    txtView.setTextColor(Util.getColor(this@GuessBySpellActivity, R.color.white))
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
        } else {
            if (!Util.isMute(this)) {
                val mMediaPlayer = MediaPlayer.create(this, R.raw.correct_answer)
                mMediaPlayer.setOnCompletionListener { mediaPlayer -> mediaPlayer.release() }
                val maxVolume = 50
                // Same formula with 30: 1 - ln 30 / ln 50, about 1 - 3.401 / 3.912, or roughly
                // 0.13, so the correct-answer sound plays louder than the wrong one.
                val leftVolume = (1 - Math.log((maxVolume - 20).toDouble()) / Math.log(maxVolume.toDouble())).toFloat()
                mMediaPlayer.setVolume(leftVolume, leftVolume)
                mMediaPlayer.start()
            }
        }

    }

    override fun onBackPressed() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.exit_title))
        dialog.setMessage(getString(R.string.exit_message))
        dialog.setPositiveButton(
                getString(R.string.exit_btn_yes),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        dialogInterface.dismiss()
                        // Only the confirm button reaches the default back handling, which closes
                        // the activity; cancelling just dismisses the dialog.
                        super@GuessBySpellActivity.onBackPressed()
                    }
                })

        dialog.setNegativeButton(
                getString(R.string.exit_btn_No),
                { dialogInterface, i -> dialogInterface.dismiss() })
        dialog.show()
    }

    override fun onPause() {
        adView.pause()

        super.onPause()
        // Unregistering here pairs with the registration in onResume, so the receiver is active
        // only while the screen is in the foreground.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
        // Registering on each resume re-checks connectivity through broadcastReceiver when the
        // player comes back to the screen.
        Util.RegisterInternetReceiver(this, broadcastReceiver)
    }

    override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }

    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Reads the current online state instead of the intent's contents, so any connectivity
        // broadcast shows or hides the snackbar to match.
        override fun onReceive(context: Context, intent: Intent) {
            val status = Util.isOnline(context)
            if (!status) {
                snackbar.show()
            } else {
                snackbar.dismiss()
            }
        }
    }
}
