/*
 * Tests what every game screen does alike. Reset and leaving ask first, and mute is remembered. A
 * picture that fails can be retried, and the offline snackbar shows. Taps before a picture arrives
 * do nothing, and a reused batch keeps exactly one answer. These tests use AppTest's server,
 * looper and sound hooks, and some reuse the per-game helpers from the other test classes.
 */
package com.zenvitor.fuzzy.picquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.zenvitor.fuzzy.picquiz.model.ImageData;
import com.zenvitor.fuzzy.picquiz.view.TextViewFont;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What every game screen does alike. */
public class ScreenTest extends AppTest {
    @Test
    public void resetAsksFirstThenStartsOver() throws Exception {
        GuessByImageActivity game = start(GuessByImageActivity.class, fromMenu(R.id.btnByFaceGrid_4));
        waitFor(() -> GuessByImageTest.loaded(game));
        // Scores one level first, so a reset has something to undo.
        game.getTxtViewAns().performClick();
        later(2000);
        game.findViewById(R.id.btnReset).performClick();
        // No keeps the game where it is, at level 2.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2 / 10", text(game, R.id.txt_level_value));
        game.findViewById(R.id.btnReset).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 / 10", text(game, R.id.txt_level_value));
        assertEquals("0", text(game, R.id.txt_score_value));
        waitFor(() -> GuessByImageTest.loaded(game));
    }

    @Test
    public void muteIsRememberedAcrossScreensAndSilencesAnswers() throws Exception {
        GuessByNameActivity name = start(GuessByNameActivity.class, new Intent().putExtra("images", 4));
        ImageView sound = name.findViewById(R.id.btnSound);
        assertEquals(R.drawable.ic_sound, drawn(sound.getDrawable()));
        sound.performClick();
        // The mute choice goes to preferences, so the spelling screen built next starts muted.
        assertEquals(R.drawable.ic_mute, drawn(sound.getDrawable()));

        GuessBySpellActivity spell = start(GuessBySpellActivity.class, fromMenu(R.id.btnBySpellGridEasy));
        assertEquals(R.drawable.ic_mute, drawn(((ImageView) spell.findViewById(R.id.btnSound)).getDrawable()));
        GuessBySpellTest.type(spell, "A");
        // Muted, a key tap creates no MediaPlayer at all.
        assertTrue(sounds.isEmpty());
        spell.findViewById(R.id.btnSound).performClick();
        GuessBySpellTest.type(spell, "A");
        // Unmuted, the same tap creates one player.
        assertEquals(1, sounds.size());
    }

    @Test
    public void backAndTheToolbarAskBeforeLeaving() {
        GuessBySpellActivity game = start(GuessBySpellActivity.class, new Intent().putExtra("mode", "easy"));
        game.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());
        Toolbar toolbar = game.findViewById(R.id.toolbarSpell);
        // Taps each ImageButton child of the toolbar, which includes its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    @Test
    public void aPictureThatFailsShowsRetryAndATapLoadsItAgain() throws Exception {
        File folder = pictures();
        File lost = new File(folder, "Lost_Key.png");
        // The folder holds only a link to a file that does not exist, so reading this picture
        // fails.
        Files.createSymbolicLink(lost.toPath(), new File(folder, "gone").toPath());
        serve(folder);
        GuessBySpellActivity game = start(GuessBySpellActivity.class, new Intent().putExtra("mode", "easy"));
        ImageView picture = game.findViewById(R.id.imgItem);
        waitFor(() -> drawn(picture.getDrawable()) == R.drawable.ic_retry);

        // REPLACE_EXISTING replaces the link itself with a real picture, so the retry can succeed.
        Files.copy(new File(PICTURES, "Red_Apple.png").toPath(), lost.toPath(), StandardCopyOption.REPLACE_EXISTING);
        picture.performClick();
        waitFor(() -> drawn(picture.getDrawable()) == -1); // a downloaded picture, made from no resource
    }

    @Test
    public void everyGameShowsTheOfflineSnackbarWhileOffline() {
        Intent extras = new Intent().putExtra("images", 4).putExtra("names", 4).putExtra("mode", "easy");
        for (Class<? extends Activity> screen : Arrays.asList(GuessByNameActivity.class, GuessByImageActivity.class, GuessBySpellActivity.class)) {
            // The screen is set up first and taken offline afterwards, so the snackbar comes from
            // the broadcast.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, extras).setup();
            Activity game = controller.get();
            offline(true);
            connectivityChanged(game);
            assertTrue(shows(game, "No internet connection"));
            offline(false);
            connectivityChanged(game);
            later(1000);
            assertFalse(shows(game, "No internet connection"));
            // Pauses the screen before the next one is built.
            controller.pause();
        }
    }

    @Test
    public void fontTextTakesItsFontAndBackgroundFromXml() {
        Activity screen = start(GuessByNameActivity.class, new Intent().putExtra("images", 4));
        // Inflating without a parent still applies the XML attributes.
        TextViewFont name = LayoutInflater.from(screen).inflate(R.layout.listitem_name, null).findViewById(R.id.txtName);
        assertNotEquals(Typeface.DEFAULT, name.getTypeface());
        assertEquals(R.drawable.text_bg, drawn(name.getBackground()));
    }

    @Test
    public void tapsBeforeTheFirstPictureIsInDoNothing() {
        // Offline, no picture arrives, so taps on the picture and the keys are ignored and the
        // lives stay at 4.
        offline(true);
        GuessBySpellActivity spell = start(GuessBySpellActivity.class, new Intent().putExtra("mode", "easy"));
        spell.findViewById(R.id.imgItem).performClick();
        GuessBySpellTest.type(spell, "A");
        assertEquals("4", text(spell, R.id.txtLives));
        // Only checks that the tap raises nothing.
        start(GuessByImageActivity.class, new Intent().putExtra("names", 4)).findViewById(R.id.imgItem).performClick();
    }

    @Test
    public void aBatchShownAgainWhenTheNextFailsToComeMarksOneAnswer() throws Exception {
        Intent names = fromMenu(R.id.btnByFaceGrid_4), pictures = fromMenu(R.id.btnByNameGrid_4);
        // Both intents already carry their lists. Removing the listing path makes every later
        // fetch fail, so each game shows its batch again.
        server.removeContext("/allPicsJason.php");
        GuessByImageActivity image = start(GuessByImageActivity.class, names);
        GuessByNameActivity name = start(GuessByNameActivity.class, pictures);
        for (int level = 1; level <= 10; level++) {
            waitFor(() -> GuessByImageTest.loaded(image) && GuessByNameTest.loaded(name));
            // Even when a batch is reused, exactly one picture is marked as the answer.
            assertEquals(1, image.getImageDataList().stream().filter(ImageData::isAns).count());
            assertEquals(1, GuessByNameTest.shown(name).stream().filter(ImageData::isAns).count());
            image.getTxtNameList().get(0).performClick();
            name.getImageViewList().get(0).performClick();
            // 3000 ms covers both the 2000 ms and the 1000 ms delays that follow a wrong tap.
            later(3000);
        }
    }
}
