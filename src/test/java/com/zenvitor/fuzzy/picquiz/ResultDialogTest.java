/*
 * Tests the result dialog shown over a game. 6 of 10 shows a win and 5 of 10 a loss, each with its
 * own icon and quit-button colour. Rate-us opens the store page for the package, and quit finishes
 * the game through the listener the game hands over.
 */
package com.zenvitor.fuzzy.picquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import com.zenvitor.fuzzy.picquiz.dialog.ResultDialog;
import org.junit.Test;

public class ResultDialogTest extends AppTest {
    @Test
    public void sixOfTenWinsFiveLosesAndTheButtonsAct() {
        // No pictures are needed, since the game only hosts the dialog.
        GuessByNameActivity game = start(GuessByNameActivity.class, new Intent().putExtra("images", 4));
        // 6 of 10 wins and 5 of 10 loses, so the line lies between them.
        View won = show(game, 6, 10);
        assertEquals("WINNER", text(won, R.id.txtStatus));
        assertEquals("6/10", text(won, R.id.txtScore));
        assertEquals(R.drawable.winner, drawn(((ImageView) won.findViewById(R.id.icStatus)).getDrawable()));
        assertEquals(R.drawable.btn_green_bg, drawn(won.findViewById(R.id.btnQuit).getBackground()));

        View lost = show(game, 5, 10);
        assertEquals("LOSER", text(lost, R.id.txtStatus));
        assertEquals("5/10", text(lost, R.id.txtScore));
        assertEquals(R.drawable.ic_lost, drawn(((ImageView) lost.findViewById(R.id.icStatus)).getDrawable()));
        assertEquals(R.drawable.btn_red_bg, drawn(lost.findViewById(R.id.btnQuit).getBackground()));

        lost.findViewById(R.id.btnRateUs).performClick();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's package name.
        assertEquals("market://details?id=com.zenvitor.fuzzy.picquiz", store.getDataString());
        lost.findViewById(R.id.btnQuit).performClick();
        // Quit reaches the game through its status listener and finishes it.
        assertTrue(game.isFinishing());
    }

    private static View show(GuessByNameActivity game, int score, int totalLevel) {
        // Each call makes a new dialog under its own tag, so both stay shown.
        ResultDialog dialog = ResultDialog.Companion.newInstance(score, totalLevel);
        dialog.show(game.getSupportFragmentManager(), "result " + score);
        dialog.setGameStatusListener(game.getGameStatusListener());
        // Runs the pending fragment transaction, so getView is no longer null.
        later(0);
        return dialog.getView();
    }
}
