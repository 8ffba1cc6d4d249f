package com.fenlarex.fenlarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric (the README's start command; `mvn test` skips it):
 * starts MainActivity against the site that the JVM's http.proxyHost/http.proxyPort point at,
 * prints the drawer's entries and the page the WebView loaded, and draws the window with the
 * drawer open to target/drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.startApp();
        for (IDrawerItem item : activity.mDrawer.getDrawerItems()) {
            System.out.println(MainActivityTest.name(activity, item));
            if (item.getSubItems() != null) {
                for (Object subItem : item.getSubItems()) {
                    System.out.println("    " + MainActivityTest.name(activity, (IDrawerItem) subItem));
                }
            }
        }
        StringBuilder footer = new StringBuilder("sticky footer:");
        for (int id : MainActivityTest.FOOTER_ICONS) {
            footer.append(' ').append(((TextView) activity.findViewById(id)).getText());
        }
        System.out.println(footer);
        System.out.println("WebView loaded: " + MainActivityTest.lastUrl(activity));

        activity.mDrawer.openDrawer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/drawer.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window with the drawer open: target/drawer.png");
    }
}
