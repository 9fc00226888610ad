/*
 * Small helpers the screens share. A mute flag is kept in the app's private preferences, and a
 * connectivity check and a receiver for connectivity broadcasts are set up here. Drawables and
 * colours are looked up through ContextCompat, and a rate-us link leads to the store. Every member
 * takes the caller's Context, and none of them keeps state of its own.
 */
package com.zenvitor.fuzzy.picquiz.util

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.View

object Util {
    /**
     * The getter and the setter open the same preferences file under this name, so a flag written
     * on one screen is read on the next.
     */
    private const val PREFERENCES = "picquiz"
    private const val MUTE = "mute"

    /**
     * Kept in SharedPreferences, so the choice lasts across screens and restarts.
     */
    fun isMute(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(MUTE, false)

    /**
     * Despite the name, this sets the flag. apply writes to disk in the background, while the
     * in-memory preferences return the new value at once.
     */
    fun isMute(context: Context, mute: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(MUTE, mute).apply()
    }

    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network. The safe call plus == true turns
        // that case into false, not a null Boolean.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun setDrawable(context: Context, view: View?, resId: Int) {
        // A null view is skipped without error.
        view?.background = ContextCompat.getDrawable(context, resId)
    }

    fun getColor(context: Context, resId: Int): Int = ContextCompat.getColor(context, resId)

    /**
     * Opens this app's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    fun RateUs(context: Context) {
        // The market scheme resolves only when a store app is installed. Otherwise startActivity
        // throws ActivityNotFoundException and the catch opens the web page instead.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
        }
    }

    fun RegisterInternetReceiver(context: Context, receiver: BroadcastReceiver) {
        // The receiver gets every CONNECTIVITY_ACTION broadcast. Nothing here unregisters it.
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
