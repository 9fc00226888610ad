/*
 * Tests the pick-the-picture game in several ways. It scores a right tap and marks a wrong one,
 * plays ten levels through to the result dialog and its try-again, and checks the grid shapes. The
 * helpers shown, loaded and right read the current level from the activity's picture list. Because
 * a reloaded level appends to that list, they look only at its last batch.
 */
package com.zenvitor.fuzzy.picquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.GridLayout;
import android.view.View;
import com.skyfishjy.library.RippleBackground;
import com.zenvitor.fuzzy.picquiz.dialog.ResultDialog;
import com.zenvitor.fuzzy.picquiz.model.ImageData;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GuessByNameTest extends AppTest {
    @Test
    public void theRightPictureScoresAndAWrongOneFramesTheRightOne() throws Exception {
        GuessByNameActivity game = start(GuessByNameActivity.class, fromMenu(R.id.btnByNameGrid_4));
        waitFor(() -> loaded(game));
        assertEquals("1 / 10", text(game, R.id.txt_level_value));
        // right(game) gives the grid index whose picture carries the name shown above the grid, so
        // this tap scores.
        game.getImageViewList().get(right(game)).performClick();
        assertPlayed(R.raw.correct_answer);
        // A right tap starts the ripple animation.
        assertTrue(((RippleBackground) game.findViewById(R.id.rippleEffect)).isRippleAnimationRunning());
        later(2000);
        assertEquals("2 / 10", text(game, R.id.txt_level_value));
        assertEquals("1", text(game, R.id.txt_score_value));

        waitFor(() -> loaded(game));
        int right = right(game);
        // (right + 1) % 4 is always another of the four cells. For example, 3 wraps to 0.
        game.getImageViewList().get((right + 1) % 4).performClick();
        assertPlayed(R.raw.wrong_answer);
        later(2000);
        // The right cell's top frame carries the answer mark after a wrong tap.
        View frame = ((GridLayout) game.findViewById(R.id.gridLayout)).getChildAt(right).findViewById(R.id.imgFrameTop);
        assertEquals(R.drawable.large_frame_sides_ans, drawn(frame.getBackground()));
        later(1000);
        assertEquals(R.drawable.large_frame_sides, drawn(frame.getBackground()));
        assertEquals("3 / 10", text(game, R.id.txt_level_value));
        assertEquals("1", text(game, R.id.txt_score_value));
    }

    @Test
    public void tenLevelsEndInTheResultAndTryAgainStartsOver() throws Exception {
        GuessByNameActivity game = start(GuessByNameActivity.class, fromMenu(R.id.btnByNameGrid_4));
        // Each pass waits for all four pictures, taps the right one and lets the 2000 ms delay
        // bring the next level. After level 10 this opens the result dialog instead.
        for (int level = 1; level <= 10; level++) {
            waitFor(() -> loaded(game));
            assertEquals(level + " / 10", text(game, R.id.txt_level_value));
            game.getImageViewList().get(right(game)).performClick();
            later(2000);
        }
        ResultDialog result = (ResultDialog) game.getSupportFragmentManager().findFragmentByTag("result_dialog");
        assertEquals("10/10", text(result.getView(), R.id.txtScore));
        assertEquals("WINNER", text(result.getView(), R.id.txtStatus));
        // The interstitial is asked for at the start, at level 6 and at the result.
        assertEquals(3, ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("interstitial")).count());

        // Try again returns to level 1 with a score of 0 and loads a new batch.
        result.getView().findViewById(R.id.btnTryAgain).performClick();
        waitFor(() -> loaded(game));
        assertEquals("1 / 10", text(game, R.id.txt_level_value));
        assertEquals("0", text(game, R.id.txt_score_value));
    }

    @Test
    public void gridsHoldTheirRowsAndColumns() {
        // Each row holds the cell count, then the expected rows, then the expected columns. For
        // example, 6 cells give 3 rows of 2.
        int[][] grids = {{4, 2, 2}, {6, 3, 2}, {9, 3, 3}};
        for (int[] grid : grids) {
            // Only the count extra is passed, with no pictures, since the layout alone decides the
            // grid.
            GuessByNameActivity game = start(GuessByNameActivity.class, new Intent().putExtra("images", grid[0]));
            assertCells((GridLayout) game.findViewById(R.id.gridLayout), grid[0], grid[1], grid[2]);
        }
        // In the name game, six cells lay out as 2 rows of 3, the opposite of the picture grid.
        GuessByImageActivity game = start(GuessByImageActivity.class, new Intent().putExtra("names", 6));
        assertCells((GridLayout) game.findViewById(R.id.gridLayout), 6, 2, 3);
    }

    /**
     * Children in one row share a top edge, and children in one column share a left edge. So the
     * numbers of distinct tops and lefts are the row and column counts. A 3 by 3 grid gives 3 of
     * each.
     */
    private static void assertCells(GridLayout grid, int cells, int rows, int columns) {
        Set<Integer> tops = new HashSet<>(), lefts = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            tops.add(grid.getChildAt(i).getTop());
            lefts.add(grid.getChildAt(i).getLeft());
        }
        assertEquals(cells, grid.getChildCount());
        assertEquals(rows, tops.size());
        assertEquals(columns, lefts.size());
    }

    /** The pictures in the grid: a level that is loaded twice keeps both lists. */
    static List<ImageData> shown(GuessByNameActivity game) {
        List<ImageData> pictures = game.getImageDataList();
        // Takes the last getNoOfImages entries. With 8 entries and 4 images this gives entries 4
        // to 7. Math.max keeps a list shorter than the count whole.
        return pictures.subList(Math.max(0, pictures.size() - game.getNoOfImages()), pictures.size());
    }

    static boolean loaded(GuessByNameActivity game) {
        // The empty check matters because allMatch is true on an empty list.
        return !shown(game).isEmpty() && shown(game).stream().allMatch(ImageData::isLoaded);
    }

    /** The picture that the name above the grid names. */
    static int right(GuessByNameActivity game) {
        String name = text(game, R.id.txtName);
        // The loop has no bound. If no picture matches, get throws IndexOutOfBoundsException.
        for (int i = 0; ; i++) if (name.equals(shown(game).get(i).getImageName())) return i;
    }
}
