/*
 * Plays two levels of the pick-the-name game on a six-name grid. The first level is answered right
 * and the second wrong. It checks the sound played, the score, the level counter and the name
 * backgrounds as the delays pass.
 */
package com.zenvitor.fuzzy.picquiz;

import static org.junit.Assert.assertEquals;

import com.zenvitor.fuzzy.picquiz.view.TextViewFont;
import org.junit.Test;

public class GuessByImageTest extends AppTest {
    @Test
    public void theRightNameScoresAndAWrongOneHighlightsTheRightName() throws Exception {
        // fromMenu waits for the menu's fetch, so the intent already carries the picture list.
        GuessByImageActivity game = start(GuessByImageActivity.class, fromMenu(R.id.btnByFaceGrid_6));
        waitFor(() -> loaded(game));
        game.getTxtViewAns().performClick();
        assertPlayed(R.raw.correct_answer);
        later(2000);
        assertEquals("2 / 10", text(game, R.id.txt_level_value));
        assertEquals("1", text(game, R.id.txt_score_value));

        waitFor(() -> loaded(game));
        TextViewFont right = game.getTxtViewAns();
        // Taps index 0 unless the right name is there, in which case it taps index 1, so this tap
        // is always wrong.
        TextViewFont wrong = game.getTxtNameList().get(game.getTxtNameList().indexOf(right) == 0 ? 1 : 0);
        wrong.performClick();
        assertPlayed(R.raw.wrong_answer);
        assertEquals(R.drawable.text_bg_error, drawn(wrong.getBackground()));
        later(2000);
        // After 2000 ms the right name is marked. A further 1000 ms restores the background and
        // moves to level 3.
        assertEquals(R.drawable.text_bg_ans, drawn(right.getBackground()));
        later(1000);
        assertEquals(R.drawable.text_bg, drawn(right.getBackground()));
        assertEquals("3 / 10", text(game, R.id.txt_level_value));
        assertEquals("1", text(game, R.id.txt_score_value));
    }

    /** The picture of the level has loaded. */
    static boolean loaded(GuessByImageActivity game) {
        // A level is ready once the picture marked as the answer has loaded.
        return game.getImageDataList().stream().anyMatch(picture -> picture.isAns() && picture.isLoaded());
    }
}
