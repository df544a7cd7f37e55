/*
 * Launches MainActivity under Robolectric through create, start, resume and visible, has FakeGl
 * play the GL thread with an 800 by 480 surface and three frames, then prints the engine calls
 * ShadowEngine recorded and the view tree.
 */
package es.no2.shinobit;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FakeGl;
import stubs.ShadowEngine;

/** Starts the app as a device would (README: mvn -q test -Dtest=Start) and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Robolectric gives the GL view no surface, so its renderer runs only through this call.
        FakeGl.drawSurface(activity.getGLView(), 800, 480, 3);
        System.out.println("The engine received:");
        for (String call : ShadowEngine.calls())
            System.out.println("  " + call);
        System.out.println("On screen:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first; a view not yet laid out prints 0x0.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
