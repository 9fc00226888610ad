/*
 * Tests the menu. Once its fetch is in, each grid button starts its game with the grid size and
 * that many served pictures, and each spell button sends its mode and one picture. Offline, the
 * buttons only toast and a snackbar shows until the connection returns. With too few pictures for
 * a grid, the game starts without a list and loads its own.
 */
package com.zenvitor.fuzzy.picquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import com.zenvitor.fuzzy.picquiz.model.ImageData;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends AppTest {
    @Test
    public void buttonsOpenTheirGamesWithTheFetchedPictures() throws Exception {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ad view is gone from the start.
        assertEquals(View.GONE, menu.findViewById(R.id.adView).getVisibility());
        // The spell button's intent gains "image" only once the fetch is in, so it serves as the
        // readiness signal. Each tap records a started activity.
        waitFor(() -> click(menu, R.id.btnBySpellGridEasy).hasExtra("image"));
        // The served file names. Every picture sent must have one of them as getImgURL.
        List<String> served = Arrays.asList(PICTURES.list());
        // Columns are the button id, the target activity, the name of the count extra and the
        // count. The buttons ending in _8 send 9.
        Object[][] buttons = {
            {R.id.btnByNameGrid_4, GuessByNameActivity.class, "images", 4},
            {R.id.btnByNameGrid_6, GuessByNameActivity.class, "images", 6},
            {R.id.btnByNameGrid_8, GuessByNameActivity.class, "images", 9},
            {R.id.btnByFaceGrid_4, GuessByImageActivity.class, "names", 4},
            {R.id.btnByFaceGrid_6, GuessByImageActivity.class, "names", 6},
            {R.id.btnByFaceGrid_8, GuessByImageActivity.class, "names", 9},
        };
        for (Object[] button : buttons) {
            Intent intent = click(menu, (int) button[0]);
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            assertEquals(button[3], intent.getIntExtra((String) button[2], 0));
            List<?> pictures = (List<?>) intent.getSerializableExtra("imageList");
            // The list holds exactly as many pictures as the grid has cells.
            assertEquals(button[3], pictures.size());
            for (Object picture : pictures) assertTrue(served.contains(((ImageData) picture).getImgURL()));
        }
        for (String mode : new String[] {"easy", "hard"}) {
            // Each spell button sends its mode as a string and a single picture under "image".
            Intent intent = click(menu, mode.equals("easy") ? R.id.btnBySpellGridEasy : R.id.btnBySpellGridHard);
            assertEquals(GuessBySpellActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(mode, intent.getStringExtra("mode"));
            assertTrue(served.contains(((ImageData) intent.getSerializableExtra("image")).getImgURL()));
        }
    }

    @Test
    public void offlineTheButtonsOnlyToast() throws Exception {
        // Going offline before the menu is built makes it toast as it starts.
        offline(true);
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No internet connection", latestToast());
        connectivityChanged(menu);
        assertTrue(shows(menu, "No internet connection"));
        // Offline, a tap starts nothing, so the next started activity is null.
        assertNull(click(menu, R.id.btnByNameGrid_4));

        offline(false);
        connectivityChanged(menu);
        // Gives the snackbar's hide time to run after the connection returns.
        later(1000);
        assertTrue(!shows(menu, "No internet connection"));
        assertEquals(GuessByNameActivity.class.getName(), click(menu, R.id.btnByNameGrid_4).getComponent().getClassName());
    }

    @Test
    public void tooFewPicturesForAGridStartItsGameWithoutThemAndTheGameOnlyToasts() throws Exception {
        // Three pictures are fewer than a 4-cell grid needs.
        serve(pictures("Black_Cat.png", "Green_Frog.png", "Red_Apple.png"));
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> click(menu, R.id.btnBySpellGridEasy).hasExtra("image"));
        GuessByNameActivity name = start(GuessByNameActivity.class, click(menu, R.id.btnByNameGrid_4));
        GuessByImageActivity image = start(GuessByImageActivity.class, click(menu, R.id.btnByFaceGrid_4));
        // Neither intent carries imageList. Each game then fetches for itself, ends with 3
        // pictures, toasts the error and shows Updating….
        assertFalse(name.getIntent().hasExtra("imageList") || image.getIntent().hasExtra("imageList"));
        waitFor(() -> name.getImageDataList().size() == 3 && image.getImageDataList().size() == 3);
        assertEquals("Error while loading images", latestToast());
        assertEquals("Updating…", text(name, R.id.txtName));
        assertEquals("Updating…", text(image.getTxtNameList().get(0)));
    }
}
