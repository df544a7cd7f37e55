/*
 * Stand-in for the device's GL: a GL10 whose glGenTextures hands out fresh names and whose
 * glGetIntegerv(GL_MAX_TEXTURE_SIZE) answers 2048, every other call doing nothing; and the GL
 * thread's part for a GLSurfaceView, which Robolectric never gives a surface: its renderer is
 * handed this GL's surface, created and then changed to a size, and draws frames. The image last
 * handed to GLUtils.texImage2D is kept, as the GL keeps a texture's pixels.
 */
package stubs;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

public class FakeGl implements InvocationHandler {

    public static final int MAX_TEXTURE_SIZE = 2048;

    private int lastName = 0;

    /** A copy of the image last loaded into a texture. */
    public static volatile Bitmap lastImage;

    @Implements(GLUtils.class)
    public static class ShadowGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            lastImage = bitmap.copy(bitmap.getConfig(), false);
        }
    }

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new FakeGl());
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("glGenTextures")) {
            int count = (Integer) args[0];
            int[] names = (int[]) args[1];
            int offset = (Integer) args[2];
            for (int i = 0; i < count; i++)
                names[offset + i] = ++lastName;
        } else if (method.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
            ((int[]) args[1])[(Integer) args[2]] = MAX_TEXTURE_SIZE;
        }
        Class<?> type = method.getReturnType();
        // glGetError thus always gives 0, GL_NO_ERROR, whereas a real GL reports its errors.
        return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
    }

    /** Does the GL thread's part: the renderer gets a new surface of width by height, then draws the frames. */
    public static GL10 drawSurface(GLSurfaceView view, int width, int height, int frames) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        GL10 gl = create();
        // A real GL thread passes its chosen EGLConfig here, but this stub passes null.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        for (int i = 0; i < frames; i++)
            renderer.onDrawFrame(gl);
        return gl;
    }
}
