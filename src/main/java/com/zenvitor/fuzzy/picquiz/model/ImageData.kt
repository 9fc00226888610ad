/*
 * Gson fills one record of the image list from id, pic_url and info_text, while isAns, isLoaded
 * and isError are local state.
 */
package com.zenvitor.fuzzy.picquiz.model

import com.google.gson.annotations.SerializedName
import com.zenvitor.fuzzy.picquiz.api.APIClient

import java.io.Serializable

class ImageData : Serializable {
    @SerializedName("id")
    var id: Int = 0
        private set

    @SerializedName("pic_url")
    var imgURL: String? = null
        private set

    var isAns: Boolean = false
    var isLoaded: Boolean = false
    var isError: Boolean = false

    @SerializedName("info_text")
    val info: String = ""

    /**
     * Turns the file name into a display name, for example "john_smith-jr.jpg" becomes "john smith
     * jr".
     */
    val imageName: String?
        get() = imgURL?.replace("-", " ")?.replace("_", " ")?.replace(".jpg", "")?.replace(".JPG", "")?.replace(
            ".png",
            ""
        )?.replace(".PNG", "")

    /**
     * The path is joined first and its spaces then encoded as %20.
     */
    val completeURL: String
        get() = (APIClient.baseUrl + "playerImages/" + imgURL).replace(" ", "%20")
}
