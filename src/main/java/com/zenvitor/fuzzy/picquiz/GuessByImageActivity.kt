/*
 * Runs a picture quiz: each level fetches a batch of named images, shows one picture chosen at
 * random and a grid of name cells, and scores a tap on the name whose image URL matches that
 * picture. Levels pass through nextGameLevel, requestNextLevel and loadNextLevel, which fill the
 * cells. Meanwhile the following batch is fetched ahead into nextImageDataList and its pictures
 * are warmed in the Picasso cache, so the next level can start at once. A tap removes every cell
 * listener, plays feedback and advances the level after a delay; once gameLevel passes totalLevel,
 * a ResultDialog offers quit or a reset. A connectivity receiver, registered in onResume and
 * removed in onPause, shows or hides an indefinite snackbar.
 */
package com.zenvitor.fuzzy.picquiz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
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
import com.skyfishjy.library.RippleBackground
import com.squareup.picasso.Picasso
import java.util.Random
import kotlinx.android.synthetic.main.activity_guess_by_image.*
import retrofit2.Call
import retrofit2.Response

class GuessByImageActivity : AppCompatActivity() {

    /**
     * Built in onCreate, before onResume registers the receiver that shows and dismisses it, so
     * the receiver always finds it set.
     */
    private lateinit var snackbar: Snackbar

    /**
     * The picture on screen for the current level; it is set only in loadNextLevel, so a picture
     * tap that can come before the first full batch must check isInitialized.
     */
    private lateinit var selectedImage: ImageData

    /**
     * Taken from the "names" extra; it is the number of cells, the batch size requested and the
     * exact size a batch must have to be shown.
     */
    var noOfNames: Int = 0
    /**
     * Column count used to turn a cell index into its row and column.
     */
    var grid: Int = 0

    var score: Int = 0
    /**
     * The cell holding the correct name, which showAns highlights after a wrong pick.
     */
    var txtViewAns: TextViewFont? = null
    /**
     * The level about to be played; it is raised on the tap, so after the tenth answer it is 11
     * and nextGameLevel shows the result.
     */
    var gameLevel: Int = 1
    var totalLevel: Int = 10

    var txtNameList: ArrayList<TextViewFont> = ArrayList()
    var rippleEffectList: ArrayList<RippleBackground> = ArrayList()

    /**
     * The batch on screen; it is cleared at each level start and refilled by loadNextLevel.
     */
    val imageDataList: ArrayList<ImageData> = ArrayList()
    /**
     * Prefetched batch for the next level, seeded from the "imageList" extra when present and
     * replaced by each later successful response.
     */
    var nextImageDataList: ArrayList<ImageData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guess_by_image)

        val adRequest = AdRequest.Builder().build()
        adView.visibility = View.GONE
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adView.visibility = View.VISIBLE
            }
        }
        adView.loadAd(adRequest)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        snackbar = Snackbar.make(bottombar, getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)

        // A list handed in by the caller lets the first level start without waiting for the
        // network.
        if (intent.extras.getSerializable("imageList") != null) {
            nextImageDataList = intent.extras.getSerializable("imageList") as ArrayList<ImageData>
        }
        noOfNames = intent.extras.getInt("names")

        // Only 4, 6 and 9 set a layout; 6 gives three columns over two rows.
        when (noOfNames) {
            4 -> {
                grid = 2
                gridLayout.columnCount = 2
                gridLayout.rowCount = 2
            }
            6 -> {
                grid = 3
                gridLayout.columnCount = 3
                gridLayout.rowCount = 2
            }
            9 -> {
                grid = 3
                gridLayout.columnCount = 3
                gridLayout.rowCount = 3
            }
        }

        // With 6 names and grid 3, index 4 lands at row 4 / 3 = 1, column 4 % 3 = 1.
        for (i in 0..(noOfNames-1)) {
            addView(gridLayout, i, grid)
        }

        // Click Listeners
        btnReset.setOnClickListener {

            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(getString(R.string.reset_title))
            dialog.setMessage(getString(R.string.reset_message))
            dialog.setPositiveButton(getString(R.string.reset_btn_yes)) { dialogInterface, _ ->
                resetGame()
                dialogInterface.dismiss()
            }
            dialog.setNegativeButton(getString(R.string.reset_btn_no)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            dialog.show()
        }

        imgItem.setOnClickListener {
            // Tapping the image retries only a load that failed; before the first batch there is
            // none.
            if (::selectedImage.isInitialized && selectedImage.isError) {
                loadImage(selectedImage, imgItem)
            }
        }

        // Flips the stored mute setting and sets the icon to match; animateAnswer reads the
        // setting each time it would play a sound.
        btnSound.setOnClickListener {
            if (Util.isMute(this)) {
                Util.isMute(this, false)
                btnSound.setImageResource(R.drawable.ic_sound)

            } else {
                Util.isMute(this, true)
                btnSound.setImageResource(R.drawable.ic_mute)
            }
        }

        // Starting icon follows the stored setting.
        if (Util.isMute(this)) {
            btnSound.setImageResource(R.drawable.ic_mute)
        } else {
            btnSound.setImageResource(R.drawable.ic_sound)
        }

        // With a handed-in batch, the first level draws from nextImageDataList and only the
        // following batch is fetched; otherwise the first response is shown directly.
        if (nextImageDataList.size > 0) {
            nextGameLevel(false)
        } else {
            nextGameLevel(true)
        }

    }

    private fun nextGameLevel(isFirstLevel: Boolean) {
        // A delayed step after the player has left starts nothing.
        if (isFinishing) return

        if (gameLevel > totalLevel) {
            // The tag check keeps a second result dialog from stacking if this runs again while
            // one is open.
            if (supportFragmentManager.findFragmentByTag("result_dialog") == null) {
                val dialog = ResultDialog.newInstance(score, totalLevel)
                dialog.show(supportFragmentManager, "result_dialog")
                dialog.setGameStatusListener(gameStatusListener)
                (applicationContext as MyApplication).displayInterstitial()
            }
        } else {
            /*
                Display interstitial on every 6 level
             */
            if (gameLevel % 6 == 0) {
                (applicationContext as MyApplication).displayInterstitial()
            }
            // Cells show the updating text until a batch fills them, and imageDataList is emptied
            // so the new batch doesn't append to the old one.
            initGameView()
            imageDataList.clear()
            requestNextLevel(isFirstLevel)
        }
    }

    private fun requestNextLevel(isFirstLevel: Boolean) {

        // Offline, nothing is requested and the cells keep their updating text.
        if (Util.isOnline(this)) {
            val apiInterface = APIClient.client?.create(APIInterface::class.java)

            val call = apiInterface?.getGridImages(noOfNames)

            // Retrofit delivers this callback after the current code has returned, so the
            // synchronous loadNextLevel below reads the old buffer before this response replaces
            // it.
            call?.enqueue(object : retrofit2.Callback<List<ImageData>> {
                override fun onResponse(call: Call<List<ImageData>>?, response: Response<List<ImageData>>?) {
                    if (response?.errorBody() == null) {
                        val imageList = response?.body()?.toMutableList()
                        // First level: the batch is shown at once, then one more request is made,
                        // and its response only fills the buffer.
                        if (isFirstLevel) {
                            loadNextLevel(imageList)
                            requestNextLevel(false)
                        } else {
                            // The buffer is replaced and its pictures fetched into the cache, so
                            // the next level's image can appear without a wait.
                            nextImageDataList.clear()
                            nextImageDataList.addAll(imageList!!)
                            preloadImage(nextImageDataList)
                        }
                    } else {
                        // Neither an error response nor a failure touches nextImageDataList, so
                        // the next level reuses that same batch.
                        if (Util.isOnline(this@GuessByImageActivity)) {
                            Toast.makeText(this@GuessByImageActivity, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@GuessByImageActivity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onFailure(call: Call<List<ImageData>>?, t: Throwable?) {
                    if (Util.isOnline(this@GuessByImageActivity)) {
                        Toast.makeText(this@GuessByImageActivity, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@GuessByImageActivity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                    }
                }

            })

            // Shows the batch fetched one step earlier; on the first level this is skipped because
            // the response shows its own batch.
            if (!isFirstLevel && nextImageDataList.size > 0) {
                loadNextLevel(nextImageDataList)
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Cell i shows item i of the batch, and one item picked at random becomes the answer.
     */
    private fun loadNextLevel(imageList: List<ImageData>?) {
        imageDataList.addAll(imageList!!)
        // A batch that doesn't fill the name cells exactly loads no level, as a failed request.
        if (noOfNames != imageList.size) {
            Toast.makeText(this, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
            return
        }
        // A batch shown again, when the next one hasn't come, keeps no earlier answer.
        for (imageData in imageList) imageData.isAns = false
        val random = Random()
        // nextInt(noOfNames) yields 0 to noOfNames - 1, one index per cell; with 4 names the
        // answer is one of indexes 0 to 3.
        val randomNo = random.nextInt(noOfNames)

        selectedImage = imageList.get(randomNo)
        selectedImage.isAns = true
        // Name taps count only after this load succeeds and sets isLoaded.
        loadImage(selectedImage, imgItem)

        for ((index, imageData) in imageList.withIndex()) {
            Log.i("IMAGE DATA", "$index , ${imageData.imgURL}")
            initializeImageText(index, imageData)
        }
    }

    /**
     * The cell's text and ripple views go into two lists at the same index, which
     * initializeImageText and the tap handler rely on.
     */
    private fun addView(gridLayout: GridLayout, index: Int, grid: Int) {
        val childView = LayoutInflater.from(this).inflate(R.layout.listitem_name, null)
        val txtName = childView.findViewById<TextViewFont>(R.id.txtName)
        val rippleEffect = childView.findViewById<RippleBackground>(R.id.rippleEffect)

        txtNameList.add(txtName)
        rippleEffectList.add(rippleEffect)

        val row: Int = index / grid
        val col: Int = index % grid

        Log.i("Row/Col , INDEX", "$row , $col  , $index")

        // Zero width and height with weight 1 on both specs share the grid's space evenly among
        // the cells.
        val layoutParms = GridLayout.LayoutParams()
        layoutParms.rowSpec = GridLayout.spec(row, 1f)
        layoutParms.columnSpec = GridLayout.spec(col, 1f)
        layoutParms.width = 0
        layoutParms.height = 0

        childView.layoutParams = layoutParms

        gridLayout.addView(childView)

    }

    /**
     * Quit closes the activity; retry starts over from level 1.
     */
    val gameStatusListener = object : GameStatusListener {
        override fun onQuit(dialog: ResultDialog) {
            dialog.dismiss()
            finish()
        }

        override fun onRetry(dialog: ResultDialog) {
            dialog.dismiss()
            resetGame()
        }

    }

    /**
     * Drops the prefetched batch and passes true, so the first level after a reset waits for a
     * fresh request instead of reusing old images.
     */
    fun resetGame() {
        gameLevel = 1
        score = 0
        nextImageDataList.clear()
        nextGameLevel(true)
    }

    private fun initGameView() {
        // Shown as "current / total", for example "3 / 10".
        txt_level_value.text = "$gameLevel / $totalLevel"
        txt_score_value.text = score.toString()
        imgItem.setImageResource(R.drawable.bg_progress)
        for (i in 0..(txtNameList.size - 1)) {
            txtNameList[i].text = getString(R.string.updating)
            // initializeImageText makes the cells clickable again, since setting a click listener
            // on an Android view makes it clickable.
            txtNameList[i].isClickable = false
        }

    }

    /**
     * Fills one cell, records it as txtViewAns when its item is the answer, and gives it the tap
     * handler for this level.
     */
    private fun initializeImageText(index: Int, imageData: ImageData) {
        val txtName = txtNameList[index]

        txtName.text = imageData.imageName
        txtName.isSelected = true

        if (imageData.isAns) {
            txtViewAns = txtName
        }

        txtName.setOnClickListener {
            // A tap counts only once the picture has loaded; if the load failed, the tap retries
            // it, and while it is still loading the tap only shows a toast.
            if (selectedImage.isLoaded) {
                // Raised before the feedback delay, so the later nextGameLevel sees the new level.
                gameLevel++
                if (selectedImage.imgURL.equals(imageData.imgURL)) {
                    score++
                    animateAnswer(false, txtName, rippleEffectList[index])

                } else {
                    animateAnswer(true, txtName, rippleEffectList[index])
                }
            } else if (selectedImage.isError) {
                loadImage(selectedImage, imgItem)
            } else {
                Toast.makeText(this, getString(R.string.images_loading), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Picasso shows the placeholder while loading and the retry icon on error; onError makes the
     * picture tappable so its listener can start the load again.
     */
    private fun loadImage(imageData: ImageData, imageView: ImageView) {
        Picasso.with(this)
                .load(imageData.completeURL)
                .fit()
                .placeholder(R.drawable.bg_progress)
                .error(R.drawable.ic_retry)
                .into(imageView, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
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
     * fetch() downloads each picture into Picasso's cache without any target view.
     */
    private fun preloadImage(imageDataList: List<ImageData>) {
        for (imageData in imageDataList) {
            Picasso.with(this)
                    .load(imageData.completeURL)
                    .fetch()
        }
    }

    /**
     * Clearing every listener after a pick stops a second answer in the same level; the next batch
     * installs new ones.
     */
    private fun handleClickListener() {
        for (font in txtNameList) {
            font.setOnClickListener(null)
        }
    }

    private fun animateAnswer(isError: Boolean, txtView: TextViewFont, rippleView: RippleBackground) {
        handleClickListener()
        if (isError) {
            if (!Util.isMute(this)) {
                val mp = MediaPlayer.create(this, R.raw.wrong_answer)
                // Each player releases itself when playback ends.
                mp.setOnCompletionListener { mediaPlayer ->
                    mediaPlayer?.release()
                }
                val maxVolume = 50
                // 1 - ln 40 / ln 50 ≈ 1 - 3.689 / 3.912 ≈ 0.057, the level applied to both
                // channels.
                val volume = 1 - (Math.log((maxVolume - 10).toDouble()) / Math.log(maxVolume.toDouble()))
                mp.setVolume(volume.toFloat(), volume.toFloat())
                mp.start()
            }
            Util.setDrawable(this, txtView, R.drawable.text_bg_error)
            val shake = AnimationUtils.loadAnimation(applicationContext, R.anim.shake)
            txtView.startAnimation(shake)
        } else {
            if (!Util.isMute(this)) {
                val mp = MediaPlayer.create(this, R.raw.correct_answer)
                mp.setOnCompletionListener { mediaPlayer ->
                    mediaPlayer.release()
                }
                val maxVolume = 50
                val volume = 1 - (Math.log((maxVolume - 10).toDouble()) / Math.log(maxVolume.toDouble()))
                mp.setVolume(volume.toFloat(), volume.toFloat())
                mp.start()
            }
            rippleView.startRippleAnimation()
        }

        // After 2000 ms, a right answer stops the ripple and advances; a wrong one restores the
        // cell and passes to showAns, which adds 1000 ms more.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (!isError) {
                    rippleView.stopRippleAnimation()
                    Util.setDrawable(this@GuessByImageActivity, txtView, R.drawable.text_bg)
                    nextGameLevel(false)
                } else {
                    Util.setDrawable(this@GuessByImageActivity, txtView, R.drawable.text_bg)
                    showAns()
                }
            }
        }, 2000)

    }

    /**
     * Marks the correct cell for one second, then restores it and advances.
     */
    private fun showAns() {
        Util.setDrawable(this, txtViewAns, R.drawable.text_bg_ans)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                Util.setDrawable(this@GuessByImageActivity, txtViewAns, R.drawable.text_bg)
                nextGameLevel(false)
            }
        }, 1000)
    }

    /**
     * On each broadcast it checks connectivity again and shows or dismisses the snackbar.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = Util.isOnline(context)
            if (!status) {
                snackbar.show()
            } else {
                snackbar.dismiss()
            }
        }
    }

    /**
     * Asks before leaving, and the toolbar's navigation button routes here too; only the positive
     * button runs the default back handling.
     */
    override fun onBackPressed() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.exit_title))
        dialog.setMessage(getString(R.string.exit_message))
        dialog.setPositiveButton(getString(R.string.exit_btn_yes)) { dialogInterface, _ ->
            dialogInterface.dismiss()
            super.onBackPressed()
        }
        dialog.setNegativeButton(getString(R.string.exit_btn_No)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog.show()
    }

    /**
     * Unregistering here pairs with the registration in onResume.
     */
    override fun onPause() {
        adView.pause()
        super.onPause()
        unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
        Util.RegisterInternetReceiver(this, broadcastReceiver)
    }

    override fun onDestroy() {
        // The ad view is paused, resumed and destroyed with the activity's lifecycle.
        adView.destroy()
        super.onDestroy()
    }

}
