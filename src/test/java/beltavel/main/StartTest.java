/*
 * Uses native graphics so the decor view can be drawn into a real bitmap. The splash screen is set
 * up, the looper is moved three seconds ahead so it starts the next screen, and the intent it
 * started is used to build MainActivity. The test then walks the visible view tree for its texts,
 * checks for the login and sign-up labels, and encodes the screen as a PNG.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import beltavel.main.common.SplashActivity;
import beltavel.main.main.MainActivity;
import beltavel.main.main.MainApplication;

/**
 * Starts the app as a launcher tap does: MainApplication, the splash screen, then the welcome
 * screen of a logged-out user. Prints the visible texts and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsWelcomeScreen() throws Exception {
        // Robolectric builds the application class declared in the manifest, so this checks that
        // MainApplication is the one declared.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash moves on within three seconds of looper time.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the splash's intent keeps whatever extras the splash put in
        // it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        View root = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Visible texts: " + texts);
        // The login and sign-up labels mark the welcome screen of a logged-out user.
        assertTrue(texts.contains(main.getString(R.string.login)));
        assertTrue(texts.contains(main.getString(R.string.sign_up)));

        // The decor view has been laid out by setup, so its width and height are the screen size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException; try-with-resources closes the file either way.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so a whole hidden subtree is
        // skipped.
        if (!view.isShown()) return;
        // Empty texts are left out; the texts come in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
