/*
 * Main menu screen: it fetches image records from the API, warms Picasso's cache with their URLs,
 * and starts one of three quiz activities with a slice of that list attached as intent extras.
 * preloadData runs in onCreate and again in every onResume, and each successful response replaces
 * imageList wholesale. onResume also registers a receiver that shows an indefinite snackbar while
 * offline, and onPause unregisters it, so the two calls pair across the lifecycle. onClick refuses
 * to navigate while that snackbar is visible. A banner ad stays hidden until it reports a load.
 */
package com.zenvitor.fuzzy.picquiz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.zenvitor.fuzzy.picquiz.api.APIClient
import com.zenvitor.fuzzy.picquiz.api.APIInterface
import com.zenvitor.fuzzy.picquiz.model.ImageData
import com.zenvitor.fuzzy.picquiz.util.Util
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_main.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Starts empty in onCreate, so buttons pressed before a fetch completes fall into the branches
     * that send no list.
     */
    private lateinit var imageList: MutableList<ImageData>
    /**
     * Indefinite length keeps it visible until the receiver dismisses it, and onClick reads
     * isShown as the offline signal.
     */
    private lateinit var snackbar: Snackbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val adRequest = AdRequest.Builder().build()
        // GONE takes no layout space, so the bottom area does not leave a gap until onAdLoaded
        // reveals the banner.
        adView.visibility = View.GONE
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adView.visibility = View.VISIBLE
            }
        }
        adView.loadAd(adRequest)

        imageList = arrayListOf()
        // Must exist before onResume registers the receiver, because onReceive calls show and
        // dismiss on it; onCreate always precedes onResume.
        snackbar = Snackbar.make(bottombar, getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)
        preloadData()
    }

    private fun preloadData() {
        // Stays null when the client or the interface is null; the safe-call enqueue is then
        // skipped and no message is shown.
        var call: Call<List<ImageData>>? = null
        if (Util.isOnline(this)) {
            val apiInterface: APIInterface? = APIClient.client?.create(APIInterface::class.java)
            if (apiInterface != null) {
                // Requests 9 records, the largest count any button in onClick asks for.
                call = apiInterface.getGridImages(9)
            }
            call?.enqueue(object : Callback<List<ImageData>> {
                override fun onFailure(call: Call<List<ImageData>>?, t: Throwable?) {
                    // Connectivity is checked again at failure time, to choose between a
                    // load-error message and an offline message.
                    if (Util.isOnline(this@MainActivity)) {
                        Toast.makeText(this@MainActivity, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@MainActivity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call<List<ImageData>>?, response: Response<List<ImageData>>?) {
                    if (response?.errorBody() == null) {
                        // Replaces the whole list, so the prefixes onClick sends come from the
                        // most recent successful fetch.
                        imageList = response?.body()?.toMutableList()!!
                        preloadImage(imageList)
                    } else {
                        if (Util.isOnline(this@MainActivity)) {
                            Toast.makeText(this@MainActivity, getString(R.string.error_while_loading_images), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@MainActivity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
        }
    }

    private fun preloadImage(imageDataList: MutableList<ImageData>) {
        // fetch() downloads each image into Picasso's cache without a target, so quiz screens
        // loading the same URLs can be served from the cache.
        for(imageData in imageDataList) {
            Picasso.with(this).load(imageData.completeURL).fetch()
        }
    }


    /**
     * Each grid button sends its size under "images" or "names" and attaches the first N records
     * under "imageList" only when at least N were fetched; for example, with 6 records loaded, the
     * 6-grid sends six records while the 9-grid sends only the number 9.
     */
    fun onClick(view : View) {
        if (!snackbar.isShown) {
            var intent: Intent
            when (view.id) {
                R.id.btnByNameGrid_4 -> {
                    intent = Intent(this, GuessByNameActivity::class.java)
                    intent.putExtra("images", 4)
                    // With fewer than 4 images fetched, only the count is sent, as subList(0, 4)
                    // needs 4.
                    if (imageList.size >= 4) {
                        val imageData = imageList.subList(0, 4).toList()
                        intent.putExtra("imageList", ArrayList<ImageData>(imageData))
                    }
                    startActivity(intent)
                }
                R.id.btnByNameGrid_6 -> {
                    intent = Intent(this, GuessByNameActivity::class.java)
                    intent.putExtra("images", 6)
                    if (imageList.size >= 6) {
                        val imageData = imageList.subList(0, 6).toList()
                        intent.putExtra("imageList", ArrayList<ImageData>(imageData))
                    }
                    startActivity(intent)
                }
                R.id.btnByNameGrid_8 -> {
                    intent = Intent(this, GuessByNameActivity::class.java)
                    // The btnByNameGrid_8 button sends 9, not 8, and slices nine records.
                    intent.putExtra("images", 9)
                    if (imageList.size >= 9) {
                        val imageData = imageList.subList(0, 9).toList()
                        intent.putExtra("imageList", ArrayList<ImageData>(imageData))
                    }
                    startActivity(intent)
                }
                R.id.btnByFaceGrid_4 -> {
                    intent = Intent(this, GuessByImageActivity::class.java)
                    intent.putExtra("names", 4)
                    if (imageList.size >= 4) {
                        val imageData = imageList.subList(0, 4).toList()
                        intent.putExtra("imageList", ArrayList<ImageData>(imageData))
                    }
                    startActivity(intent)
                }
                R.id.btnByFaceGrid_6 -> {
                    intent = Intent(this, GuessByImageActivity::class.java)
                    intent.putExtra("names", 6)
                    if (imageList.size >= 6) {
                        val imageData = imageList.subList(0, 6).toList()
                        intent.putExtra("imageList", ArrayList<ImageData>(imageData))
                    }
                    startActivity(intent)
                }
                R.id.btnByFaceGrid_8 -> {
                    intent = Intent(this, GuessByImageActivity::class.java)
                    intent.putExtra("names", 9)
                    if (imageList.size >= 9) {
                        val imageData = imageList.subList(0, 9).toList()
                        intent.putExtra("imageList", ArrayList<ImageData>(imageData))
                    }
                    startActivity(intent)
                }
                R.id.btnBySpellGridEasy -> {
                    intent = Intent(this, GuessBySpellActivity::class.java)
                    // Spell modes take a single record, always the first, under "image"; with an
                    // empty list only the mode string is sent.
                    intent.putExtra("mode", "easy")
                    if (imageList.size > 0) {
                        intent.putExtra("image", imageList[0])
                    }
                    startActivity(intent)
                }

                R.id.btnBySpellGridHard -> {
                    intent = Intent(this, GuessBySpellActivity::class.java)
                    intent.putExtra("mode", "hard")
                    if (imageList.size > 0) {
                        intent.putExtra("image", imageList[0])
                    }
                    startActivity(intent)
                }
            }
        } else {
            // Navigation is blocked while the offline snackbar is showing, even if a list was
            // fetched earlier.
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
        }
    }

    // Shows the offline snackbar while there is no connection
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Connectivity is re-queried on every broadcast, without reading the received intent,
            // so any delivered broadcast refreshes the snackbar state.
            val status = Util.isOnline(context)
            if (!status) {
                snackbar.show()
            } else {
                snackbar.dismiss()
            }
        }
    }

    override fun onPause() {
        adView.pause()
        super.onPause()
        // Unregistering here balances the registration in onResume; a second unregister without a
        // matching register throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
        // Refetches on every return to the screen, so the list may change between visits.
        preloadData()
        Util.RegisterInternetReceiver(this, broadcastReceiver)
    }

    override fun onDestroy() {
        // Releases the ad view's resources before the activity is torn down.
        adView.destroy()
        super.onDestroy()
    }
}
