/*
 * Drives the app from its launch activity through at most four screens under Robolectric with
 * native graphics, building each next activity from the intent the previous one started. A Shop is
 * opened before the first screen and closed after the last. On the login screen the seeded store
 * code, user and password are typed, the screen is saved, and the button is pressed before the
 * next intent is read. Each screen's decor view is drawn to a PNG, and its visible texts are
 * written beside it, both named by step number and class name.
 */
package com.fenbetia.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galla.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * README's start: runs the launcher, SplashScreen, as Android would, with the store stand-in up,
 * and follows it from screen to screen. On the login screen it signs in as the seeded owner. Each
 * screen it reaches is left in target/start/ as a PNG and a list of its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Shop shop = new Shop();
        File out = new File("target/start");
        out.mkdirs();
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The loop ends after the fourth screen or when a screen starts nothing, so a screen that
        // keeps redirecting cannot run the loop forever.
        for (int step = 1; screen != null && step <= 4; step++) {
            // Two seconds of main-looper time let delayed posts, such as a splash timer, run
            // before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (screen instanceof ActivityLogin) {
                ((EditText) screen.findViewById(R.id.login_store_code)).setText("CM1001");
                ((EditText) screen.findViewById(R.id.login_username)).setText("owner");
                ((EditText) screen.findViewById(R.id.login_password)).setText("owner123");
                // The screen is saved before the click so that the picture shows the filled form
                // rather than the screen after login.
                save(screen, out, step);
                screen.findViewById(R.id.login_button).performClick();
                Activity login = screen;
                // The intent read before the click comes from before the login, so it is read
                // again once the activity is finishing.
                Shop.idleUntil(login::isFinishing);
                next = shadowOf(screen).getNextStartedActivity();
            } else {
                save(screen, out, step);
            }
            // The next activity is built from the started intent's component class, and the intent
            // is passed in so its extras reach the new screen.
            screen = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        shop.close();
    }

    private static void save(Activity screen, File out, int step) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Before layout the decor view can measure 0 by 0, and createBitmap rejects a zero size,
        // so each side is at least 1 pixel.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String name = step + "-" + screen.getClass().getSimpleName();
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            collectTexts(root, texts);
        }
        System.out.println("Screen " + step + ": " + screen.getClass().getName() + " -> target/start/" + name + ".png");
    }

    private static void collectTexts(View view, PrintWriter texts) {
        // Returning here also skips every child, so nothing under a hidden view is listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // An empty field reports its hint instead, so the placeholder texts of a form still
            // appear in the list.
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
