package com.renrivio.renrivio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher screen leads to Home with the four products. Run alone, it is the
 * program's start command: it prints what the screen shows and writes target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startReachesHomeWithTheFourProducts() throws Exception {
        Activity home = startApp();
        assertTrue(home instanceof HomeActivity);

        View screen = home.getWindow().getDecorView();
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(home.getString(R.string.startphotobook),
                home.getString(R.string.startmagnets), home.getString(R.string.startlargeprint),
                home.getString(R.string.startphotoprint))));

        System.out.println("Home screen shows: " + shown);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/home.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
