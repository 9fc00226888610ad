/*
 * Checks that an ImageData parsed by Gson from pic_url derives two values. Its name drops the
 * extension and turns underscores and hyphens into spaces. Its address joins the picquiz.server
 * setting, playerImages/ and the file name with the space percent-encoded.
 */
package com.zenvitor.fuzzy.picquiz;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.zenvitor.fuzzy.picquiz.model.ImageData;
import org.junit.Test;

public class ImageDataTest {
    @Test
    public void theNameAndAddressComeFromTheFileName() {
        System.setProperty("picquiz.server", "http://127.0.0.1:8089/");
        ImageData jpg = new Gson().fromJson("{\"pic_url\": \"red_car-1.jpg\"}", ImageData.class);
        ImageData png = new Gson().fromJson("{\"pic_url\": \"Blue Whale.PNG\"}", ImageData.class);
        assertEquals("red car 1", jpg.getImageName());
        assertEquals("Blue Whale", png.getImageName());
        // The extension's case does not matter to the name, and the address keeps it as given.
        assertEquals("http://127.0.0.1:8089/playerImages/Blue%20Whale.PNG", png.getCompleteURL());
    }
}
