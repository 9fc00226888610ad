package com.zenvitor.fuzzy.picquiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import picserver.PicServer;

/**
 * The host's part for the tests: the stand-in picture server, pointed at by the app's setting, and
 * the two raw sounds made known to Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final File PICTURES = new File("stubs/server/playerImages");
    final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    com.sun.net.httpserver.HttpServer server;

    @Before
    public void host() throws IOException {
        serve(PICTURES);
        for (int sound : new int[] {R.raw.correct_answer, R.raw.wrong_answer}) {
            ShadowMediaPlayer.addMediaInfo(source(sound), new ShadowMediaPlayer.MediaInfo(250, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Points the app at a stand-in server for the pictures in folder. */
    void serve(File folder) throws IOException {
        if (server != null) server.stop(0);
        server = PicServer.start(0, folder);
        System.setProperty("picquiz.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** A folder holding only the named pictures of the stand-in's. */
    static File pictures(String... names) throws IOException {
        Path folder = Files.createTempDirectory("pictures");
        for (String name : names) Files.copy(new File(PICTURES, name).toPath(), folder.resolve(name));
        return folder.toFile();
    }

    /**
     * Runs the main looper, while the network's and Picasso's threads work, until done holds. The
     * clock moves too, as Picasso hands its results on in batches after a delay.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            later(50);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Lets the app's delayed steps run. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void offline(boolean offline) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(offline ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    static void connectivityChanged(Activity activity) {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the screen shows a text. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The intent a menu button sends once the menu's fetch is in. */
    static Intent fromMenu(int button) throws InterruptedException {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] sent = new Intent[1];
        waitFor(() -> {
            sent[0] = click(menu, button);
            return sent[0].hasExtra("imageList") || sent[0].hasExtra("image");
        });
        return sent[0];
    }

    /** Taps a menu button and gives the intent it started, if any. */
    static Intent click(MainActivity menu, int button) {
        menu.findViewById(button).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View screen, int id) {
        return text(screen.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static int drawn(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** What MediaPlayer.create plays for a raw resource. */
    private static DataSource source(int sound) {
        return DataSource.toDataSource("android.resource://com.zenvitor.fuzzy.picquiz/" + sound);
    }

    void assertPlayed(int sound) {
        ShadowMediaPlayer player = sounds.get(sounds.size() - 1);
        assertEquals(source(sound), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /** Answers the dialog on screen with its yes (BUTTON_POSITIVE) or no button. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        later(0);
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
