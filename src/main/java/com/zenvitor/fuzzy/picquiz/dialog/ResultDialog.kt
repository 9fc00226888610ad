/*
 * Shows the end-of-game result as a dialog fragment. newInstance packs score and totalLevel into
 * the arguments, and onCreate reads them back. onViewCreated picks winner or loser styling from
 * the score percentage and wires three buttons. Quit and try-again report to the
 * GameStatusListener, which setGameStatusListener must supply before either is tapped, and rate-us
 * calls Util.RateUs. onStart then stretches the window to full width and dims what lies behind.
 */
package com.zenvitor.fuzzy.picquiz.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import com.zenvitor.fuzzy.picquiz.R
import com.zenvitor.fuzzy.picquiz.listener.GameStatusListener
import com.zenvitor.fuzzy.picquiz.util.Util
import com.zenvitor.fuzzy.picquiz.view.TextViewFont

class ResultDialog : DialogFragment() {

    /**
     * Stays 0 when the fragment has no arguments, as does totalLevel.
     */
    private var score = 0
    private var totalLevel = 0
    private lateinit var gameStatusListener: GameStatusListener
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            score = arguments.getInt("score")
            totalLevel = arguments.getInt("totalLevel")
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent drops the root's XML layout params; onStart sets the window
        // size instead.
        val view: View = inflater!!.inflate(R.layout.dialog_result, null)
        // A tap outside no longer dismisses the dialog, but the back button still can, since
        // newInstance sets isCancelable to true.
        dialog.setCanceledOnTouchOutside(false)
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Float division keeps fractions, so 6 of 10 gives 60.0, a win, and 5 of 10 gives 50.0, a
        // loss. With totalLevel 0, a score of 0 yields NaN, which fails the check and counts as a
        // loss, while a positive score yields Infinity, which counts as a win.
        val percent = score * 1.0F / totalLevel * 100
        if (percent >= 60) {
            getView().findViewById<TextViewFont>(R.id.txtStatus).text = getString(R.string.WINNER)
            getView().findViewById<ImageView>(R.id.icStatus).setImageResource(R.drawable.winner)
            getView().findViewById<ImageView>(R.id.imgBannerTop).setImageResource(R.drawable.green_ribbon_top)
            getView().findViewById<ImageView>(R.id.imgBannerBottom).setImageResource(R.drawable.green_ribbon)
            Util.setDrawable(context, getView().findViewById<TextViewFont>(R.id.btnQuit), R.drawable.btn_green_bg)
            Util.setDrawable(context, getView().findViewById<TextViewFont>(R.id.btnTryAgain), R.drawable.btn_green_bg)
            Util.setDrawable(context, getView().findViewById<TextViewFont>(R.id.btnRateUs), R.drawable.btn_green_bg)
        } else {
            getView().findViewById<TextViewFont>(R.id.txtStatus).text = getString(R.string.LOOSER)
            getView().findViewById<ImageView>(R.id.icStatus).setImageResource(R.drawable.ic_lost)
            getView().findViewById<ImageView>(R.id.imgBannerTop).setImageResource(R.drawable.red_ribbon_top)
            getView().findViewById<ImageView>(R.id.imgBannerBottom).setImageResource(R.drawable.red_ribbon)
            Util.setDrawable(context, getView().findViewById<TextViewFont>(R.id.btnQuit), R.drawable.btn_red_bg)
            Util.setDrawable(context, getView().findViewById<TextViewFont>(R.id.btnTryAgain), R.drawable.btn_red_bg)
            Util.setDrawable(context, getView().findViewById<TextViewFont>(R.id.btnRateUs), R.drawable.btn_red_bg)
        }
        // Shows the raw count, for example "6/10".
        getView().findViewById<TextViewFont>(R.id.txtScore).text = "$score/$totalLevel"
        getView().findViewById<TextViewFont>(R.id.btnQuit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // gameStatusListener is lateinit, so this click throws if setGameStatusListener
                // was never called.
                gameStatusListener.onQuit(this@ResultDialog)
            }
        })
        getView().findViewById<TextViewFont>(R.id.btnTryAgain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gameStatusListener.onRetry(this@ResultDialog)
            }
        })

        getView().findViewById<TextViewFont>(R.id.btnRateUs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Util.RateUs(this@ResultDialog.context)
            }
        })
    }


    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart, which is why sizing happens here rather than in
        // onCreateView.
        val window = dialog.window!!
        val windowParams = window.attributes
        windowParams.dimAmount = 0.5f
        // OR keeps the flags already set and adds dimming at the dimAmount of 0.5 above.
        windowParams.flags = windowParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = windowParams
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Must be called before the quit or try-again button is tapped, typically right after
     * newInstance.
     */
    fun setGameStatusListener(gameStatusListener: GameStatusListener) {
        this.gameStatusListener = gameStatusListener
    }

    companion object {
        /**
         * setStyle must run before the dialog is created, so it is done here before the fragment
         * is shown; theme 0 keeps the default theme for STYLE_NO_FRAME.
         */
        fun newInstance(score: Int, totalLevel: Int): ResultDialog {
            val args = Bundle()
            val fragment = ResultDialog()
            args.putInt("totalLevel", totalLevel)
            args.putInt("score", score)
            fragment.arguments = args
            fragment.isCancelable = true
            fragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0)
            return fragment
        }
    }
}
