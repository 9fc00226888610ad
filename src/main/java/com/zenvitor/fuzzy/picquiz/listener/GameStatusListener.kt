/*
 * Callbacks from ResultDialog's quit and try-again buttons, each passed the dialog that raised it.
 */
package com.zenvitor.fuzzy.picquiz.listener

import com.zenvitor.fuzzy.picquiz.dialog.ResultDialog

interface GameStatusListener {
    fun onQuit(dialog: ResultDialog)
    fun onRetry(dialog: ResultDialog)
}
