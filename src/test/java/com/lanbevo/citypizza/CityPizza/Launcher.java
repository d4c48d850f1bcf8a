package com.lanbevo.citypizza.CityPizza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README (mvn -B -q test -Dtest=Launcher): the backend stand-in, then
 * MainActivity under Robolectric pointed at it, as a device would run it; it prints the texts that
 * the home shows and writes the screen to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity ma = startApp();
        // The logo and the first frame of the home animation come from the stand-in too.
        waitFor(() -> ((ImageView) ma.findViewById(R.id.imgLogo)).getDrawable() != null
                && ((ImageView) ma.findViewById(R.id.imgPizza)).getDrawable() != null);
        View screen = ma.getWindow().getDecorView();
        print(screen);
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("home screen written to target/home.png");
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                print(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }
}
