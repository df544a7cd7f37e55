/*
 * Checks NativeLib's content services against a running MainActivity started by Harness. Calls
 * that post to the UI thread only take effect once a test idles the main looper, and a
 * string-returning custom method needs its own thread, because it waits for an answer the UI
 * thread gives only while the test keeps idling. Texture and text tests read back the last image
 * handed to FakeGl, measuring ink by column to check width, alignment and overflow. Settings are
 * written under one activity and read under the next, showing they outlast it.
 */
package es.no2.shinobit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.FakeGl;

/** Custom methods, closing, textures, text, fonts, files and settings. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    @Test
    public void customMethodsRunOnTheUiThreadByName() throws Exception {
        MainActivity activity = Harness.start().get();
        // A public MainActivity method is found by its name alone; unknown names, with or without
        // arguments, neither throw nor finish the activity.
        NativeLib.call_custom_method_void("showBanner");
        NativeLib.call_custom_method_void("noSuchMethod");
        NativeLib.call_custom_method_void("noSuchMethod", "x");
        NativeLib.call_custom_method_void("noSuchMethod", new Object[] { "x" });
        // The calls were posted to the UI thread: until the looper runs them the banner isn't
        // shown.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.ads.isBannerShown());
        assertFalse(activity.isFinishing());

        // A void method gives null, the same as an unknown one, yet its side effect still happens.
        assertNull(callStringFromEngine("statsReportPageView", "menu"));
        assertEquals(Arrays.asList("pageview menu"), activity.analytics.reports());
        assertNull(callStringFromEngine("noSuchMethod", "x"));
    }

    /**
     * The call runs on another thread because it waits for the UI thread, which here only works
     * while this loop idles the main looper.
     */
    private static String callStringFromEngine(final String method, final String param) throws Exception {
        // A one-element array lets the Runnable hand its value out; "not returned" tells a missing
        // answer apart from null.
        final String[] result = { "not returned" };
        Thread engine = new Thread(new Runnable() {
            public void run() {
                result[0] = NativeLib.call_custom_method_string(method, param);
            }
        });
        engine.start();
        // At most 500 rounds of a 10 ms join, about five seconds, before the thread counts as
        // stuck.
        for (int i = 0; i < 500 && engine.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            engine.join(10);
        }
        assertFalse("the engine's thread still waits", engine.isAlive());
        return result[0];
    }

    @Test
    public void closeAppFinishesTheActivity() {
        MainActivity activity = Harness.start().get();
        // close_app posts its work, so finishing shows only after the looper has run.
        NativeLib.close_app();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    private static void assertPaddedRedImage(NativeLib.TextureDesc texture, int name) {
        assertEquals(name, texture.name);
        // A 3x5 image is padded to the next powers of two, 4x8: pixel (2, 4) is still inside the
        // red content, (3, 7) lies in the transparent padding.
        assertArrayEquals(new float[] { 4, 8, 3, 5 }, new float[] { texture.textureWidth, texture.textureHeight,
                texture.contentWidth, texture.contentHeight }, 0f);
        assertEquals(Color.RED, FakeGl.lastImage.getPixel(2, 4));
        assertEquals(Color.TRANSPARENT, FakeGl.lastImage.getPixel(3, 7));
    }

    @Test
    public void texturesArePaddedToPowersOfTwo() {
        Harness.start();
        // Texture names rise by one per texture: n, then n + 1 for the same file with a leading
        // slash, then n + 2 from its bytes.
        int name = NativeLib.load_texture("red.png").name;
        assertPaddedRedImage(NativeLib.load_texture("/red.png"), name + 1);
        assertPaddedRedImage(NativeLib.create_texture_from_buffer(NativeLib.load_file("red.png")), name + 2);
        // A missing file and bytes that are no image both give null.
        assertNull(NativeLib.load_texture("missing.png"));
        assertNull(NativeLib.create_texture_from_buffer("not an image".getBytes()));
    }

    private static NativeLib.TextureDesc text(String text, float width, int alignment, int overflow, int maxLines,
            float fontSize, float minScale, float scale) {
        // The first two and the last argument are fixed at 1, false and 1; the rest arrive in this
        // helper's order and are passed in the engine's.
        return NativeLib.create_text_texture2(text, 1, false, fontSize, width, alignment, overflow, maxLines, minScale, scale, 1);
    }

    /** The first and the last column of the last texture image with any ink. */
    private static int[] inkColumns() {
        Bitmap image = FakeGl.lastImage;
        int first = -1, last = -1;
        // Column by column, so first is the leftmost column with any non-zero alpha and last the
        // rightmost; both stay -1 on an empty image.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (Color.alpha(image.getPixel(x, y)) != 0) {
                    if (first < 0)
                        first = x;
                    last = x;
                }
        return new int[] { first, last };
    }

    @Test
    public void textWrapsBreaksAndFitsItsWidth() {
        Harness.start();
        // Width 0 means no fixed width, so one line results; its baseLine differs from 0.5, while
        // the wrapped text's is exactly 0.5.
        NativeLib.TextureDesc line = text("longer line", 0, 0, 0, 0, 20, 1, 1);
        assertNotEquals(0.5f, line.baseLine, 0f);
        NativeLib.TextureDesc wrapped = text("longer line again", 70, 0, 0, 0, 20, 1, 1);
        assertEquals(0.5f, wrapped.baseLine, 0f);
        // At width 70 the text takes at least three lines, so its height passes twice that of one
        // line.
        assertTrue(wrapped.contentHeight > 2 * line.contentHeight);
        // automatic width: a line break always breaks, and the widest line sets the width
        NativeLib.TextureDesc broken = text("ab\nlonger line", 0, 0, 0, 0, 20, 1, 1);
        assertEquals(0.5f, broken.baseLine, 0f);
        assertEquals(line.contentWidth, broken.contentWidth, 0f);
        // The last inked column stays within the content width set by the longer line.
        assertTrue(inkColumns()[1] <= line.contentWidth);
    }

    @Test
    public void textOverflowOnTheLastLine() {
        Harness.start();
        // each word is wider than half of the largest texture, the automatic width's limit
        float limit = FakeGl.MAX_TEXTURE_SIZE + 2;
        // Overflow 0 keeps the whole last line, 1 cuts it, 2 ends it with an ellipsis; maxLines is
        // 1 and the font size 600.
        NativeLib.TextureDesc keep = text("aaaa bbbb cccc", 0, 0, 0, 1, 600, 1, 1);
        NativeLib.TextureDesc cut = text("aaaa bbbb cccc", 0, 0, 1, 1, 600, 1, 1);
        NativeLib.TextureDesc ellipsis = text("aaaa bbbb cccc", 0, 0, 2, 1, 600, 1, 1);
        assertTrue(keep.contentWidth > limit);
        assertTrue(cut.contentWidth < keep.contentWidth / 2);
        // The ellipsis version fits the limit yet keeps more than the cut one, at the same height
        // as the kept line.
        assertTrue(ellipsis.contentWidth <= limit && ellipsis.contentWidth > cut.contentWidth);
        assertEquals(keep.contentHeight, ellipsis.contentHeight, 0f);
    }

    @Test
    public void textAlignsAndScales() {
        Harness.start();
        // In a 200-wide box, alignment 0 starts the ink within 5 columns, 1 centres it near 101, 2
        // ends it near 201, each within 3.
        text("hi", 200, 0, 0, 0, 20, 1, 1);
        assertTrue(inkColumns()[0] < 5);
        text("hi", 200, 1, 0, 0, 20, 1, 1);
        int[] centre = inkColumns();
        assertEquals(101, (centre[0] + centre[1]) / 2f, 3);
        text("hi", 200, 2, 0, 0, 20, 1, 1);
        assertEquals(201, inkColumns()[1], 3);

        NativeLib.TextureDesc plain = text("hi", 0, 0, 0, 0, 20, 1, 1);
        // A scale of 0.5 leaves contentWidth as at scale 1; scale 2 nearly doubles it, with
        // screenWidth at half the content.
        assertEquals(plain.contentWidth, text("hi", 0, 0, 0, 0, 20, 1, 0.5f).contentWidth, 0f);
        NativeLib.TextureDesc doubled = text("hi", 0, 0, 0, 0, 20, 1, 2);
        assertEquals(doubled.contentWidth / 2, doubled.screenWidth, 0f);
        assertTrue(doubled.contentWidth > 1.8f * plain.contentWidth);
    }

    @Test
    public void deprecatedTextTextureHoldsTheTextBounds() {
        Harness.start();
        NativeLib.TextureDesc texture = NativeLib.create_text_texture("Hello", "sans-serif", false, 20, 1, 1, 1);
        // The texture is at least one pixel larger than the content in each direction, and the ink
        // spans the content width to within one column.
        assertTrue(texture.contentWidth > 0 && texture.textureWidth >= texture.contentWidth + 1);
        assertTrue(texture.textureHeight >= texture.contentHeight + 1);
        int[] ink = inkColumns();
        assertTrue(ink[0] >= 0 && ink[1] - ink[0] + 1 >= texture.contentWidth - 1);
    }

    @Test
    public void fontsRegisterAsCustomIdsAndFallBackByName() {
        Harness.start();
        // The font registered with id 1 comes back from getTypeFace(11, ...); a monospaced file
        // makes "i" and "m" measure the same.
        NativeLib.font_register_with_id(1, "fonts/mono.ttf");
        Typeface custom = NativeLib.getTypeFace(11, false);
        Paint paint = new Paint();
        paint.setTypeface(custom);
        assertEquals(paint.measureText("i"), paint.measureText("m"), 0f);
        // For the registered font the bold flag changes nothing: the same instance comes back.
        assertSame(custom, NativeLib.getTypeFace(11, true));
        // An id with nothing registered still yields a face, just not the registered one.
        assertNotNull(NativeLib.getTypeFace(12, false));
        assertNotSame(custom, NativeLib.getTypeFace(12, false));

        // System faces are cached per id and bold flag: repeated calls return the same instance,
        // and only the bold one reports isBold.
        Typeface system = NativeLib.getTypeFace(3, false);
        assertSame(system, NativeLib.getTypeFace(3, false));
        Typeface bold = NativeLib.getTypeFace(3, true);
        assertTrue(bold.isBold() && !system.isBold());
        assertSame(bold, NativeLib.getTypeFace(3, true));
    }

    @Test
    public void filesAreReadAndCopiedFromAssets() throws Exception {
        Harness.start();
        byte[] hello = "Hello from the assets.\n".getBytes("UTF-8");
        assertEquals("Hello from the assets.\n", NativeLib.load_text_file("hello.txt"));
        assertArrayEquals(hello, NativeLib.load_file("hello.txt"));
        // The copy goes under get_documents_path() and must match the asset byte for byte.
        File copy = new File(NativeLib.get_documents_path(), "copy.txt");
        assertTrue(NativeLib.copy_file_from_assets("hello.txt", copy.getPath()));
        assertArrayEquals(hello, Files.readAllBytes(copy.toPath()));

        assertNull(NativeLib.load_text_file("missing.txt"));
        assertNull(NativeLib.load_file("missing.txt"));
        // A missing asset gives null when read and false when copied, to a path not used before.
        assertFalse(NativeLib.copy_file_from_assets("missing.txt", copy.getPath() + "2"));
    }

    @Test
    public void settingsOutliveTheActivity() {
        ActivityController<MainActivity> first = Harness.start();
        NativeLib.save_value("score", 42);
        NativeLib.save_string_value("name", "Ann");
        // The first activity is fully destroyed before the second starts, so the values live
        // beyond it; unknown keys read as 0 and null.
        first.pause().stop().destroy();
        Harness.start();
        assertEquals(42, NativeLib.load_value("score"));
        assertEquals("Ann", NativeLib.load_string_value("name"));
        assertEquals(0, NativeLib.load_value("missing"));
        assertNull(NativeLib.load_string_value("missing"));
    }
}
