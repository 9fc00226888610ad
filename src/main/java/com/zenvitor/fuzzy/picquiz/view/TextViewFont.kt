/*
 * A text view that applies a font asset and a background drawable named in its XML attributes.
 * Every constructor calls init. When attributes are null, init does nothing, so the default
 * typeface stays.
 */
package com.zenvitor.fuzzy.picquiz.view

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.util.Log

import com.zenvitor.fuzzy.picquiz.R
import com.zenvitor.fuzzy.picquiz.util.Util

class TextViewFont : AppCompatTextView {

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        if (attrs != null) {
            // See if the XML declaration contains a reference to a font asset to load.
            val ta = context.obtainStyledAttributes(attrs, R.styleable.FontText)
            if (ta != null) {
                // Index 1 of FontText holds the font path relative to the assets folder, and an
                // empty value leaves the typeface as it is.
                val fontAsset = ta.getString(1)
                if (fontAsset!!.isNotEmpty()) {
                    val tf = Typeface.createFromAsset(context.assets, fontAsset)
                    if (tf != null) {
                        setTypeface(tf)
                    } else {
                        Log.d("FontText", String.format("Could not create a font from asset: %s", fontAsset))
                    }
                }
                // Index 0 holds a background drawable reference, and -1 marks it as absent.
                val background = ta.getResourceId(0, -1)
                if (background != -1) {
                    Util.setDrawable(context, this, background)
                }
                // Returns the TypedArray for reuse, so it must come after every read from ta.
                ta.recycle()
            } else {
                // Falls back to a bundled bold font asset when no styled attributes were obtained.
                val tf = Typeface.createFromAsset(context.assets, "font/caviar_dreams_bold.ttf")
                if (tf != null) {
                    setTypeface(tf)
                }
            }
        }
    }
}
