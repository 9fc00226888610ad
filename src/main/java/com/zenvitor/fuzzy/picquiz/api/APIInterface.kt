/*
 * Declares the image-list request: category_id is fixed in the path, and the grid count goes in
 * picNum.
 */
package com.zenvitor.fuzzy.picquiz.api

import com.zenvitor.fuzzy.picquiz.model.ImageData

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface APIInterface {
    @GET("allPicsJason.php?category_id=3")
    fun getGridImages(@Query("picNum") grid: Int): Call<List<ImageData>>
}
