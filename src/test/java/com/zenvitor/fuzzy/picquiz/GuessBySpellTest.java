/*
 * Tests the spelling game. Taps on the keypad build the answer letter by letter, and a wrong
 * letter costs a life. The mode sets the lives, and reset or try-again restarts the count of ten
 * levels. The server offers a single picture, so every level asks for the same name, typed as RED
 * APPLE.
 */
package com.zenvitor.fuzzy.picquiz;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import com.zenvitor.fuzzy.picquiz.dialog.ResultDialog;
import org.junit.Before;
import org.junit.Test;

public class GuessBySpellTest extends AppTest {
    @Before
    public void onePicture() throws Exception {
        // Serving one picture fixes the word for every level, so type can spell it without reading
        // the screen.
        serve(pictures("Red_Apple.png"));
    }

    @Test
    public void lettersInOrderSpellTheNameAndAWrongOneCostsALife() throws Exception {
        GuessBySpellActivity game = start(GuessBySpellActivity.class, fromMenu(R.id.btnBySpellGridEasy));
        assertEquals("1 / 10", text(game, R.id.txt_level_value));
        // Easy mode starts with 4 lives.
        assertEquals("4", text(game, R.id.txtLives));
        type(game, "RE");
        assertEquals("RE", text(game, R.id.gridAnswer));
        assertPlayed(R.raw.correct_answer);
        // After RE the next letter is D, so A is wrong. It costs a life and is not added to the
        // answer.
        type(game, "A");
        assertEquals("3", text(game, R.id.txtLives));
        assertPlayed(R.raw.wrong_answer);
        // The space is typed with its own key. Finishing the name scores, moves on, refills the
        // lives to 4 and clears the answer.
        type(game, "D APPLE");
        assertEquals("2 / 10", text(game, R.id.txt_level_value));
        assertEquals("1", text(game, R.id.txt_score_value));
        assertEquals("4", text(game, R.id.txtLives));
        assertEquals("", text(game, R.id.gridAnswer));
    }

    @Test
    public void livesFollowTheModeAndRunningOutMovesOn() throws Exception {
        // The lives come from the mode alone, so no picture is needed here.
        GuessBySpellActivity normal = start(GuessBySpellActivity.class, new Intent().putExtra("mode", "normal"));
        assertEquals("3", text(normal, R.id.txtLives));
        GuessBySpellActivity hard = start(GuessBySpellActivity.class, fromMenu(R.id.btnBySpellGridHard));
        assertEquals(View.INVISIBLE, hard.findViewById(R.id.layout_lives).getVisibility());
        // The answer is still empty after X and R. In hard mode the wrong X ends the level, and
        // the R is not taken. After 1000 ms the next level comes with no point scored.
        type(hard, "XR");
        assertEquals("", text(hard, R.id.gridAnswer));
        later(1000);
        assertEquals("2 / 10", text(hard, R.id.txt_level_value));
        assertEquals("0", text(hard, R.id.txt_score_value));
    }

    @Test
    public void resetAndTryAgainRestartAtLevelOneOfTen() throws Exception {
        GuessBySpellActivity game = start(GuessBySpellActivity.class, fromMenu(R.id.btnBySpellGridEasy));
        type(game, "RED APPLE");
        game.findViewById(R.id.btnResetSpell).performClick();
        // Yes on the reset dialog restarts at level 1 of 10 after one level was already won.
        answer(DialogInterface.BUTTON_POSITIVE);
        for (int level = 1; level <= 10; level++) {
            assertEquals(level + " / 10", text(game, R.id.txt_level_value));
            // Waits until the next level's letters are laid out before typing.
            waitFor(() -> game.getTotalLetter() > 0);
            type(game, "RED APPLE");
        }
        // Runs the posted steps so the result dialog's fragment is attached before it is looked
        // up.
        later(0);
        ResultDialog result = (ResultDialog) game.getSupportFragmentManager().findFragmentByTag("result_dialog");
        assertEquals("10/10", text(result.getView(), R.id.txtScore));
        result.getView().findViewById(R.id.btnTryAgain).performClick();
        assertEquals("1 / 10", text(game, R.id.txt_level_value));
        assertEquals("0", text(game, R.id.txt_score_value));
    }

    /** Taps the keypad's keys; a space taps txt_Space. */
    static void type(GuessBySpellActivity game, String letters) {
        // The keys are found as the siblings of the space key.
        ViewGroup keypad = (ViewGroup) game.findViewById(R.id.txt_Space).getParent();
        for (char letter : letters.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                View key = keypad.getChildAt(i);
                // Each character taps every key whose text equals it, or the space key for a
                // space.
                if (letter == ' ' ? key.getId() == R.id.txt_Space : text(key).equals(String.valueOf(letter))) key.performClick();
            }
        }
    }
}
