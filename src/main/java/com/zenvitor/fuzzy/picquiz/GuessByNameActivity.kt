/*
 * A picture quiz screen that shows a name over a grid of 4, 6 or 9 server images, where the player
 * taps the image that matches the name. onCreate builds the grid cells once, then nextGameLevel
 * runs each round: it resets the view and calls requestNextLevel, which shows one image set while
 * fetching the next into nextImageDataList. A tap goes through initializeImageView to
 * animateAnswer, which after a delay, plus showAns on a wrong pick, calls nextGameLevel again.
 * Once gameLevel passes totalLevel, a ResultDialog shows the score. Cell i of imageViewList and
 * imageFrameList shows image i of the current set.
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
import android.support.v7.widget.GridLayout
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.zenvitor.fuzzy.picquiz.api.APIClient
import com.zenvitor.fuzzy.picquiz.api.APIInterface
import com.zenvitor.fuzzy.picquiz.dialog.ResultDialog
import com.zenvitor.fuzzy.picquiz.listener.GameStatusListener
import com.zenvitor.fuzzy.picquiz.model.ImageData
import com.zenvitor.fuzzy.picquiz.model.ImageFrame
import com.zenvitor.fuzzy.picquiz.util.Util
import com.zenvitor.fuzzy.picquiz.view.TextViewFont
import com.skyfishjy.library.RippleBackground
import com.squareup.picasso.Picasso

import java.util.Random

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GuessByNameActivity : AppCompatActivity() {


    /**
     * Column count used by addView to turn a cell index into a row and column: 2 for 4 or 6
     * images, 3 for 9.
     */
    var grid = 0
    /**
     * Read from the "images" extra; a fetched set is shown only if it holds exactly this many
     * images.
     */
    var noOfImages = 0
    /**
     * Count of correct picks, shown by initGameView and passed to ResultDialog.
     */
    var score = 0
    /**
     * Set in loadNextLevel; the tap handler compares a tapped image with it by imgURL.
     */
    private lateinit var selectedImage: ImageData
    /**
     * Created in onCreate, before onResume registers the receiver that shows or dismisses it.
     */
    private lateinit var snackbar: Snackbar
    /**
     * Raised on every counted tap, right or wrong, so with totalLevel 10 the game ends after the
     * tenth answer.
     */
    var gameLevel = 1
    var totalLevel = 10
    /**
     * Filled once by addView, one entry per cell in grid order, and kept parallel to
     * imageFrameList.
     */
    var imageViewList = ArrayList<ImageView>()
    var imageFrameList = ArrayList<ImageFrame>()
    /**
     * The set on screen now; nextGameLevel clears it before each request.
     */
    var imageDataList = ArrayList<ImageData>()
    /**
     * The set fetched ahead for the following level; it may arrive through the "imageList" extra.
     */
    var nextImageDataList = ArrayList<ImageData>()


    /**
     * Attached to the result dialog: quit closes the screen, and retry restarts from level 1
     * through resetGame.
     */
    val gameStatusListener = object : GameStatusListener {
        override fun onQuit(dialog: ResultDialog) {
            dialog.dismiss()
            this@GuessByNameActivity.finish()
        }

        override fun onRetry(dialog: ResultDialog) {
            dialog.dismiss()
            resetGame()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guess_by_name)


        val adRequest = AdRequest.Builder().build()
        // The banner stays GONE, taking no space, until onAdLoaded reveals it.
        findViewById<AdView>(R.id.adView).visibility=View.GONE
        findViewById<AdView>(R.id.adView).adListener=object :AdListener(){
            override fun onAdLoaded() {
                super.onAdLoaded()
                findViewById<AdView>(R.id.adView).visibility=View.VISIBLE
            }
        }
        findViewById<AdView>(R.id.adView).loadAd(adRequest)


        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }
        )

        // Indefinite, so it stays visible until broadcastReceiver sees the connection return.
        snackbar = Snackbar.make(findViewById<View>(R.id.bottombar), getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)


        // A list passed in here becomes the first level's set, so the first screen needs no wait
        // for a fetch.
        if(intent.extras.getSerializable("imageList")!=null)
            this.nextImageDataList = intent.extras.getSerializable("imageList") as ArrayList<ImageData>
        this.noOfImages = intent.extras.getInt("images")
        // 4 images give 2×2 cells, 6 give 2 columns by 3 rows, and 9 give 3×3.
        if(noOfImages==4)
        {
            grid=2
            findViewById<GridLayout>(R.id.gridLayout).columnCount = 2
            findViewById<GridLayout>(R.id.gridLayout).rowCount = 2
        }
        else if (noOfImages==6)
        {
            grid = 2
            findViewById<GridLayout>(R.id.gridLayout).columnCount = 2
            findViewById<GridLayout>(R.id.gridLayout).rowCount = 3

        }
        else if (noOfImages==9)
        {
            grid = 3
            findViewById<GridLayout>(R.id.gridLayout).columnCount = 3
            findViewById<GridLayout>(R.id.gridLayout).rowCount = 3
        }

        // Cells are made once here and reused by every level; only their images and listeners
        // change.
        for(i in 0 until noOfImages)
        {
            addView(findViewById<GridLayout>(R.id.gridLayout),i,grid)
        }



        // Reset asks for confirmation first; confirming restarts at level 1 with a score of 0.
        findViewById<ImageView>(R.id.btnReset).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val dialog = AlertDialog.Builder(this@GuessByNameActivity)
                dialog.setTitle(getString(R.string.reset_title))
                dialog.setMessage(getString(R.string.reset_message))
                dialog.setPositiveButton(getString(R.string.reset_btn_yes), object : DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        resetGame()
                        p0!!.dismiss()
                    }

                })
                dialog.setNegativeButton(getString(R.string.reset_btn_no), object : DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        p0!!.dismiss()
                    }

                })
                dialog.show()
            }
        })
        // Flips the stored mute setting and swaps the icon; animateAnswer reads the setting again
        // on each answer.
        findViewById<ImageView>(R.id.btnSound).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if(Util.isMute(this@GuessByNameActivity)) {
                    Util.isMute(this@GuessByNameActivity,false)
                    findViewById<ImageView>(R.id.btnSound).setImageResource(R.drawable.ic_sound)
                }
                else
                {
                    Util.isMute(this@GuessByNameActivity,true)
                    findViewById<ImageView>(R.id.btnSound).setImageResource(R.drawable.ic_mute)
                }
            }
        })

        // Shows the icon for the stored setting at startup.
        if(Util.isMute(this)) {
            findViewById<ImageView>(R.id.btnSound).setImageResource(R.drawable.ic_mute)
        }
        else
        {
            findViewById<ImageView>(R.id.btnSound).setImageResource(R.drawable.ic_sound)
        }

        // With a passed-in set, the first level is shown from it at once (the non-first path);
        // without one, the first level is fetched.
        if(nextImageDataList.size>0)
            nextGameLevel(false)
        else
            nextGameLevel(true)

    }



    /**
     * Either ends the game or starts the round at gameLevel; it runs after each answer's delay and
     * on reset.
     */
    private fun nextGameLevel(isFirstLevel: Boolean) {

        // A delayed step after the player has left starts nothing.
        if (isFinishing) return

        if(gameLevel>totalLevel)
        {
            // The tag check keeps a second result dialog from stacking if this runs again after
            // the game ends.
            if (supportFragmentManager.findFragmentByTag("result_dialog") == null) {
                val dialog: ResultDialog = ResultDialog.newInstance(score, totalLevel)
                dialog.show(supportFragmentManager, "result_dialog")
                dialog.setGameStatusListener(gameStatusListener)
                (applicationContext as MyApplication).displayInterstitial()
            }
        }
        else
        {
            // Show an interstitial every sixth level
            if(gameLevel%6==0)
            {
                (applicationContext as MyApplication).displayInterstitial()
            }
            // Placeholders go up and the old set is dropped before the request, so no stale image
            // stays tappable.
            initGameView()
            imageDataList.clear()
            requestNextLevel(isFirstLevel)
        }
    }


    // On the first level the fetched images are shown right away and the next set is prefetched;
    // later levels show the prefetched set while the following one is requested.
    private fun requestNextLevel(isFirstLevel: Boolean) {

        // When offline nothing is requested, and the grid keeps its placeholders until a reset or
        // a later call.
        if (Util.isOnline(this)) {
            val call = APIClient.client?.create(APIInterface::class.java)?.getGridImages(noOfImages)
            call?.enqueue(object : Callback<List<ImageData>> {
                override fun onResponse(call: Call<List<ImageData>>?, response: Response<List<ImageData>>?) {
                    var imageList: MutableList<ImageData>? = null
                    // A response without an error body counts as success; its list replaces
                    // nothing until it is used below.
                    if (response?.errorBody() == null) {
                        imageList = response?.body()?.toMutableList()
                        if (isFirstLevel) {
                            // The first level is shown from this response, then a non-first
                            // request fetches the set for level two. After a reset
                            // nextImageDataList is empty, so that request loads nothing yet.
                            loadNextLevel(imageList)
                            requestNextLevel(false)
                        } else {
                            // The new set replaces the prefetched one, and preloadImage warms the
                            // image cache so it shows quickly later.
                            nextImageDataList.clear()
                            nextImageDataList.addAll(imageList!!)
                            preloadImage(nextImageDataList)
                        }
                    } else {
                        if (Util.isOnline(this@GuessByNameActivity)) {
                            Toast.makeText(this@GuessByNameActivity, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@GuessByNameActivity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onFailure(call: Call<List<ImageData>>?, t: Throwable?) {
                    if (Util.isOnline(this@GuessByNameActivity)) {
                        Toast.makeText(this@GuessByNameActivity, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@GuessByNameActivity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                    }

                }
            })

            // This runs right after enqueueing, before the response. For example, level 3 shows
            // set B, fetched during level 2, while set C is on its way.
            if(!isFirstLevel && nextImageDataList.size>0)
                loadNextLevel(nextImageDataList)
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
        }

    }



    private fun loadNextLevel(imageList: List<ImageData>?) {

        // Keeps references to the shown set, so clearing nextImageDataList later doesn't empty
        // imageDataList.
        imageDataList.addAll(imageList!!)
        // A set that doesn't fill the grid exactly loads no level, as a failed request.
        if (noOfImages != imageList.size) {
            Toast.makeText(this, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
            return
        }
        // A set shown again, when the next one hasn't come, keeps no earlier answer.
        for (imageData in imageList) imageData.isAns = false
        val random = Random()
        // Gives an index from 0 to noOfImages − 1, for example 0 to 8 for 9 images.
        val randomNo = random.nextInt(noOfImages)
        this.selectedImage = imageList.get(randomNo)
        this.selectedImage.isAns = true
        findViewById<TextViewFont>(R.id.txtName).text = selectedImage.imageName

        // Turns back on what initGameView turned off while loading.
        findViewById<TextViewFont>(R.id.txtName).isClickable=true

        // Image i goes to cell i, with its frame flagged when it is the answer.
        for((index,imageData) in imageList.withIndex()){
            Log.i("IMAGE DATA",index.toString()+" , "+imageData.imgURL)
            initializeImageView(index,imageData)
        }
    }



    /**
     * Inflates one cell and records its image and four frame views. With grid 3, index 5 gives row
     * 1 and column 2.
     */
    private fun addView(gridLayout: GridLayout, index: Int, grid:Int) {

        val childView = LayoutInflater.from(this).inflate(R.layout.listitem_gridview, null)

        imageViewList.add(childView.findViewById<ImageView>(R.id.imgItem))
        val imageFrame = ImageFrame(childView.findViewById<ImageView>(R.id.imgFrameTop),childView.findViewById<ImageView>(R.id.imgFrameBottom),childView.findViewById<ImageView>(R.id.imgFrameLeft),childView.findViewById<ImageView>(R.id.imgFrameRight))
        imageFrameList.add(imageFrame)
        val row = (index) / grid
        val col = (index) % grid
        Log.i("Row/Col , INDEX",row.toString()+" , "+col+"  , "+index)

        val layoutParms = GridLayout.LayoutParams()
        // Weight 1 with zero width and height makes the cells share the grid's space equally.
        layoutParms.rowSpec = GridLayout.spec(row, 1F)
        layoutParms.columnSpec = GridLayout.spec(col, 1F)
        layoutParms.width = 0
        layoutParms.height = 0

        childView.layoutParams = layoutParms
        // A tap anywhere on the cell's frame is forwarded to the image, so it answers the same
        // way.
        childView.findViewById<RelativeLayout>(R.id.btnFrame).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                childView.findViewById<ImageView>(R.id.imgItem).performClick()
            }
        })
        gridLayout.addView(childView)
    }


    /**
     * Clearing the prefetched set makes nextGameLevel(true) fetch a fresh first level.
     */
    internal fun resetGame() {
        gameLevel=1
        score=0
        nextImageDataList.clear()
        nextGameLevel(true)
    }


    private fun initGameView() {
        // Shows the level as, for example, "3 / 10".
        findViewById<TextView>(R.id.txt_level_value).text=gameLevel.toString()+" / "+totalLevel
        findViewById<TextView>(R.id.txt_score_value).text=""+score
        findViewById<TextViewFont>(R.id.txtName).text=getString(R.string.updating)
        findViewById<TextViewFont>(R.id.txtName).isClickable=false
        for(i in 0 until imageViewList.size)
        {
            imageViewList[i].setImageResource(R.drawable.bg_progress)
        }
    }


    /**
     * The tap handler captures this imageData; it reads isLoaded and isError, which loadImage's
     * callback sets.
     */
    private fun initializeImageView(index: Int, imageData: ImageData) {
        val imageView = imageViewList[index]
        imageFrameList[index].setAns(imageData.isAns)
        loadImage(imageData,imageView)
        imageView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(imageData.isLoaded)
                {
                    // A tap counts only once the image has loaded. A failed image retries on tap,
                    // and one still loading shows a toast.
                    gameLevel++
                    if(selectedImage.imgURL.equals(imageData.imgURL,false))
                    {
                        score++
                        animateAnswer(false)
                    }
                    else
                    {
                        animateAnswer(true)
                    }
                }
                else if (imageData.isError)
                {
                    loadImage(imageData,imageView)
                }
                else
                {
                    Toast.makeText(this@GuessByNameActivity,getString(R.string.images_loading),Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Shows a progress placeholder while loading and a retry icon on failure; the callback flags
     * drive the tap handler.
     */
    private fun loadImage(imageData: ImageData, imageView: ImageView) {
        Picasso.with(this).load(imageData.completeURL).fit().placeholder(R.drawable.bg_progress).error(R.drawable.ic_retry).into(imageView, object : com.squareup.picasso.Callback{
            override fun onSuccess() {
                imageData.isLoaded=true
            }

            override fun onError() {
                imageData.isError=true
            }
        })
    }


    /**
     * fetch() downloads into Picasso's cache without a target, so the later load can come from the
     * cache.
     */
    private fun preloadImage(imageDataList: List<ImageData>) {

        for(imageData in imageDataList)
        {
            Picasso.with(this).load(imageData.completeURL).fetch()
        }
    }

    private fun animateAnswer(isError : Boolean) {
        // Listeners are cleared first, so taps during the delay below can't count again or advance
        // the level twice.
        handleClickListener()

        if (isError)
        {
            if (!Util.isMute(this)) {
                // Each sound gets its own player, which its completion listener releases.
                val mp = MediaPlayer.create(this, R.raw.wrong_answer)
                mp.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                    override fun onCompletion(p0: MediaPlayer?) {
                        p0?.release()
                    }
                })
                val maxVolume = 50
                // 1 − ln(40)/ln(50) ≈ 1 − 3.689/3.912 ≈ 0.057, a quiet fixed volume.
                val volume = (1 - Math.log(maxVolume - 10.toDouble()) / Math.log(maxVolume.toDouble())).toFloat()
                mp.setVolume(volume, volume)
                mp.start()
            }
            // Gives the name a wrong-answer background and a shake; the delayed step below or
            // showAns restores the background.
            Util.setDrawable(this, findViewById<TextViewFont>(R.id.txtName), R.drawable.text_bg_error)
            val shake = AnimationUtils.loadAnimation(applicationContext, R.anim.shake)
            findViewById<TextViewFont>(R.id.txtName).startAnimation(shake)
        }
        else
        {
            if (!Util.isMute(this)) {
                val mp = MediaPlayer.create(this, R.raw.correct_answer)
                mp.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                    override fun onCompletion(p0: MediaPlayer) {
                        p0.release()
                    }
                })
                val maxVolume = 50
                val volume = (1 - Math.log(maxVolume - 10.toDouble()) / Math.log(maxVolume.toDouble())).toFloat()
                mp.setVolume(volume, volume)
                mp.start()
            }
            findViewById<RippleBackground>(R.id.rippleEffect).startRippleAnimation()
        }

        // After 2000 ms a correct pick moves on at once, while a wrong one first shows the answer
        // for another 1000 ms.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<RippleBackground>(R.id.rippleEffect).stopRippleAnimation()

                if (!isError) {
                    Util.setDrawable(this@GuessByNameActivity, findViewById<TextViewFont>(R.id.txtName), R.drawable.text_bg)
                    nextGameLevel(false)
                } else {
                    showAns()
                }
            }
        }, 2000)

    }

    /**
     * Looks for the frame flagged as the answer by initializeImageView; the !! needs loadNextLevel
     * to have flagged one.
     */
    private fun showAns() {
        var imageFrame:ImageFrame? = null
        for((index,image) in imageFrameList.withIndex())
        {
            if(image.ans)
            {
                imageFrame = imageFrameList[index]
            }
        }
        imageFrame!!.showAns(this)
        Handler().postDelayed(object : Runnable {
            override fun run() {

                // Returns the frame and name to normal before the next round starts.
                imageFrame.showNormal(this@GuessByNameActivity)
                Util.setDrawable(this@GuessByNameActivity, findViewById<TextViewFont>(R.id.txtName), R.drawable.text_bg)
                nextGameLevel(false)
            }
        },1000)
    }

    /**
     * initializeImageView sets the listeners again when the next set loads.
     */
    private fun handleClickListener() {
        for(view in imageViewList)
        {
            view.setOnClickListener(null)
        }
    }

    /**
     * Asks before leaving; confirming runs the default back handling, which ends the screen.
     */
    override fun onBackPressed() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.exit_title))
        dialog.setMessage(getString(R.string.exit_message))
        dialog.setPositiveButton(getString(R.string.exit_btn_yes), object : DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                p0!!.dismiss()
                super@GuessByNameActivity.onBackPressed()
            }

        })
        dialog.setNegativeButton(getString(R.string.exit_btn_No), object : DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                p0!!.dismiss()
            }

        })
        dialog.show()
    }

    /**
     * Shows or hides the offline snackbar each time it is told the connection changed.
     */
    var broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val status = Util.isOnline(context)

            if (!status) {
                snackbar.show()
            } else {
                snackbar.dismiss()
            }
        }
    }


    override fun onPause() {
        findViewById<AdView>(R.id.adView).pause()
        super.onPause()
        // Unregisters here to pair with the registration in onResume, so each pause and resume
        // registers it only once.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdView>(R.id.adView).resume()
        Util.RegisterInternetReceiver(this, broadcastReceiver)
    }

    override fun onDestroy() {
        // Releases the banner before the activity goes away.
        findViewById<AdView>(R.id.adView).destroy()
        super.onDestroy()
    }

}
