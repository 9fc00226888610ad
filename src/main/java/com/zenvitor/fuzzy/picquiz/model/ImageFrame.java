/*
 * Holds the four ImageViews that form a frame's sides and switches all four at once between a
 * normal and an answer background; the answer flag is kept separately, and neither display method
 * reads or changes it.
 */
package com.zenvitor.fuzzy.picquiz.model;

import android.content.Context;
import android.widget.ImageView;

import com.zenvitor.fuzzy.picquiz.R;

public class ImageFrame {

    private ImageView imgTop, imgBottom, imgLeft, imgRight;
    /**
     * Stays null until setAns is called, so unboxing getAns() to a boolean before then throws a
     * NullPointerException.
     */
    private Boolean isAns;

    public ImageFrame(ImageView imgTop, ImageView imgBottom, ImageView imgLeft, ImageView imgRight) {
        this.imgTop = imgTop;
        this.imgBottom = imgBottom;
        this.imgLeft = imgLeft;
        this.imgRight = imgRight;
    }

    public Boolean getAns() {
        return isAns;
    }

    public void setAns(Boolean ans) {
        isAns = ans;
    }

    /**
     * The Context is used only to look up the drawable and is not stored, so each call must pass
     * one.
     */
    public void showNormal(Context mContext) {
        imgTop.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.large_frame_sides));
        imgBottom.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.large_frame_sides));
        imgLeft.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.large_frame_sides));
        imgRight.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.large_frame_sides));
    }

    public void showAns(Context mContext) {
        imgTop.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.large_frame_sides_ans));
        imgBottom.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.large_frame_sides_ans));
        imgLeft.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.large_frame_sides_ans));
        imgRight.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.large_frame_sides_ans));
    }
}
