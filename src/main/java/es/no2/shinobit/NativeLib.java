/*
 * Bridges a native engine library and the Android activity through static methods and static
 * shared state. The native methods declared here push touches, keys, text, sensor and location
 * data, commands and lifecycle changes into the library. The Java methods do work on its behalf:
 * they build OpenGL textures from assets, byte buffers or laid-out text, play music and sounds,
 * store preferences, read device and battery state, and show dialogs, banners and a single text
 * box. Work that needs the activity's UI thread is posted through app.mHandler, and text-box
 * events go back to the GL thread with queueEvent. app, assetManager, glContext and absoluteLayout
 * must be set before the methods that use them run.
 */
package es.no2.shinobit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds only static members, so every field is one shared copy for the whole process.
 */
public class NativeLib {

    private static final String TAG = "NativeLib";
    /**
     * A registered custom font id is shifted by this amount before it is stored, so id 1 is stored
     * under key 11; isCustomFont treats keys 11 to 15 as custom.
     */
    private static final int CUSTOM_FONT_OFFSET = 10;
    /**
     * Parent view that create_editbox adds the text box to and hide_editbox removes it from; it
     * must be set before either runs.
     */
    public static RelativeLayout absoluteLayout;
    /**
     * The activity that posted UI work, reflection calls, preferences, system services and dialogs
     * all go through.
     */
    public static MainActivity app;
    /**
     * Added to a system font id so the bold variant gets its own cache key; font 4 in bold is
     * cached under 68 and font 4 in regular under 4.
     */
    private static final int IS_BOLD = 64;

    static {
        // The shared C++ runtime is loaded before nativesrc. Older Android loaders do not resolve
        // a library's dependencies from the app's own folder, so this order matters.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("nativesrc");
    }
    
    /**
     * Every texture method issues GL calls on this context, so those methods must run on the
     * thread where it is current.
     */
    public static GL10 glContext;
    /**
     * Multiplier applied to the music player when play_music starts and whenever setMusicVolume
     * changes it.
     */
    public static float musicVolume = 1.0f;
    
    /**
     * Global multiplier, multiplied with the per-call volume in play_sound; changing it affects
     * later plays only.
     */
    public static float soundVolume = 1.0f;
	/**
	 * Present only while monitoring runs; stop_battery_monitoring uses it to tell whether a
	 * receiver is registered.
	 */
	static BroadcastReceiver batteryLevelReceiver;
    /**
     * Fraction from 0 to 1 once a broadcast carries a usable level and scale; it stays -1 until
     * then.
     */
    static float batteryLevel = -1;
    static int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    static int batteryTemperature = 0;
    static int batteryVoltage = 0;
    static int batteryHealth = BatteryManager.BATTERY_HEALTH_UNKNOWN;
    
    /**
     * Only records the value passed to force_orientation; nothing in this class reads it.
     */
    public static boolean landscape;
    
    /**
     * Result of every texture builder. textureWidth and textureHeight are the power-of-two GL
     * size, and content sizes are the part actually drawn. screenWidth and screenHeight are set
     * only by create_text_texture2, and baseLine is a fraction of the height.
     */
    public static class TextureDesc {
    	public int 	name;
    	public float textureWidth,textureHeight;
    	public float contentWidth,contentHeight;
    	public float baseLine;
    	public float screenWidth, screenHeight;
    }
        
    /**
     * Created lazily by play_sound or preload_sound together with mSoundPoolMap, and released and
     * nulled in onDestroy.
     */
    public static SoundPool mSoundPool;
    
    /**
     * Maps an asset path to the sound id returned by SoundPool.load; a path has an entry only if
     * it loaded without an exception.
     */
    public static HashMap<String, Integer> mSoundPoolMap;
    
	/**
	 * Holds the command passed with the last video request so it can be matched when the video
	 * activity returns.
	 */
	public static int mVideoCommand;
	
    //native methods
	public static native void touchBegan(int pointer_id,float x, float y, double timestamp);
	public static native void touchMoved(int pointer_id,float x, float y, double timestamp);
	public static native void touchEnded(int pointer_id,float x, float y, double timestamp);
	public static native void touchCancelled(int pointer_id,float x, float y, double timestamp);

    public static native void init();
    public static native void frame();
    public static native void pause();
    public static native void resume();
    public static native void resize(int width,int height);
    public static native void destroy();
    public static native void bootstrap();
    /**
     * The flag tells the library whether the text field ended through the keyboard's action
     * button; the editor-action listener passes true.
     */
    public static native void returnTextField(boolean backFromButton);
    public static native void syncTextFieldText(String text);
    public static native void sendKeyDown(int keyCode, String keyChars, int unicodeChar, double timeStamp, boolean altPressed);
    public static native void sendKeyUp(int keyCode, String keyChars, int unicodeChar, double timeStamp, boolean altPressed);
    public static native void sendCommand(int command, int result, String text);
	public static native void accelerometerEvent(float x, float y, float z);
	public static native void sendBackKey();
	public static native void updateLocation(double lat, double lon);
	public static native void locationError(int errorcode, String error);
	public static native void notificationPost(String title, String body);
	public static native void sendMenuKey();

    /** Custom methods of the activity, invoked by name on the UI thread **/
    public static String call_custom_method_string(final String methodname, final String param)
    {
    	// Used as a one-slot mailbox shared by the calling thread and the posted task; its monitor
    	// guards both the add and the wait.
    	final Vector<String> returnString = new Vector<String>();
    	app.mHandler.post(new Runnable() {
    		public void run() {
    			Method method = null;
    			// null is handed over when the method is missing or fails, so the caller never waits forever.
    			String value = null;
    			try {
    				// getMethod finds only public methods, inherited ones included, with exactly
    				// one String parameter.
    				method = app.getClass().getMethod(methodname, new Class[] { String.class });
    			} catch (SecurityException | NoSuchMethodException e) {
    			}
    			if (method != null) {
    				try {
    					value = (String) method.invoke(app, param);
    				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
    				}
    			}
    			synchronized (returnString) {
    				returnString.add(value);
    				returnString.notify();
    			}
    		}
    	});
    	// The calling thread blocks here. If it were the thread that mHandler runs on, the wait
    	// would hold up the very thread that has to run the posted task.
    	try {
    		// wait for the UI thread to hand over the result
    		synchronized (returnString) {
    			// Checking the size first covers the case where the UI thread already added the
    			// value and notified before this thread reached wait.
    			if (returnString.size() == 0)
    				returnString.wait();
    		}
    	} catch (InterruptedException e) {
    		// An interrupted wait gives up and returns null, the same value a missing or failing
    		// method yields.
    		return null;
    	}
    	return returnString.get(0);
    }

    /**
     * Fire-and-forget variant: the call returns at once, and a missing method or an exception it
     * throws is silently ignored on the UI thread.
     */
    public static void call_custom_method_void(final String methodname)
    {
    	app.mHandler.post(new Runnable() {
    		public void run() {
    			Method method = null;
    			try {
    				method = app.getClass().getMethod(methodname, new Class[0]);
    			} catch (SecurityException | NoSuchMethodException e) {
    			}
    			if (method != null) {
    				try {
    					method.invoke(app);
    				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
    				}
    			}
    		}
    	});
    }

    /**
     * Same as the no-argument variant, but looks up a public method that takes a single String and
     * passes param to it.
     */
    public static void call_custom_method_void(final String methodname, final String param)
    {
    	app.mHandler.post(new Runnable() {
    		public void run() {
    			Method method = null;
    			try {
    				method = app.getClass().getMethod(methodname, new Class[] { String.class });
    			} catch (SecurityException | NoSuchMethodException e) {
    			}
    			if (method != null) {
    				try {
    					method.invoke(app, param);
    				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
    				}
    			}
    		}
    	});
    }

    /**
     * Looks up a public method whose single parameter is Object[], and logs whether the lookup
     * failed.
     */
    public static void call_custom_method_void(final String methodname, final Object[] param)
    {
    	Log.v(TAG, "call_custom_method_void");
    	app.mHandler.post(new Runnable() {
    		public void run() {
    			Method method = null;
    			try {
    				method = app.getClass().getMethod(methodname, new Class[] { Object[].class });
    			} catch (SecurityException e) {
    				Log.v(TAG, "Security Exception");
    			} catch (NoSuchMethodException e) {
    				Log.v(TAG, "Method not found");
    			}
    			if (method == null)
    				return;
    			try {
    				Log.v(TAG, "Method found: invoking...");
    				// The array is wrapped in another array so it is passed as one argument;
    				// handing it over unwrapped would spread its elements as separate arguments.
    				method.invoke(app, new Object[] { param });
    			} catch (Exception e) {
    			}
    		}
    	});
    }
	
    /**
     * Returns null when anything fails: a missing asset, an undecodable image or a GL error. The
     * caller gets no other signal.
     */
    public static TextureDesc load_texture(String path)
    {        
        TextureDesc texture = null;
        try {
        	//if there's a slash it's absolute so we remove it to look inside assets
        	if(path.startsWith("/")){
        		path = path.substring(1);
        	}
            InputStream source = assetManager.open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(source);
            source.close();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = power_of_two(width);
            int newHeight = power_of_two(height);
            // Pads the image to power-of-two sides by drawing it at the top-left of a larger
            // transparent bitmap; 100x60 becomes 128x64, with content 100x60.
            if (newWidth != width || newHeight != height)
            {
                Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newBitmap);
                Paint paint = new Paint();
                canvas.drawBitmap(bitmap, 0, 0, paint);
                // The original is freed as soon as it has been copied; from here on bitmap refers
                // to the padded copy.
                bitmap.recycle();
                bitmap = newBitmap;
            }
            int[] tmp_tex = new int[1];
            glContext.glGenTextures(1, tmp_tex, 0);
            int name = tmp_tex[0];
            glContext.glBindTexture(GL10.GL_TEXTURE_2D, name);
            glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            // Clamping at the edges stops linear filtering from sampling the opposite side of the
            // texture at the borders.
            glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            // Uploads the bitmap to the bound texture. GL keeps its own copy, so the bitmap is
            // recycled right after.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            texture=new TextureDesc();
        	texture.name = name;
        	texture.textureWidth = newWidth;
        	texture.textureHeight = newHeight;
        	texture.contentWidth = width;
        	texture.contentHeight = height;
        }
        catch(Exception e) {
            Log.v(TAG, "load_texture:fail: " + e);
        }
        
        return texture;
    }

    /**
     * Keys are custom ids 11 to 15 or system ids, with 64 added for bold; created lazily by
     * whichever font method runs first.
     */
    public static HashMap<Integer, Typeface> mTypefacesMap;
    
    /**
     * The typeface is loaded from the asset path and stored under fontId + 10. A load failure is
     * only logged, so getTypeFace later falls back to a named system font for that id.
     */
    public static void font_register_with_id(int fontId, String fontPath) {
    	if (mTypefacesMap == null)
    		mTypefacesMap = new HashMap<Integer, Typeface>();
    	
    	fontId += CUSTOM_FONT_OFFSET;
    	try {
    		mTypefacesMap.put(fontId, Typeface.createFromAsset(assetManager, fontPath));
    	} catch (Exception e) {
    		Log.d(TAG, e.getMessage());
    	}
	}
    
	/**
	 * Lays text out into lines that fit rectWidth and draws it into a power-of-two alpha texture.
	 * Sizes are scaled by scaleFactor, which is raised to minScale when smaller, so 0.5 with a
	 * minimum of 1 renders at 1.
	 */
	public static TextureDesc create_text_texture2(String string, int fontType, boolean fontBold, float fontSize, float rectWidth, int horizontalAlignment, int overflow, int maxLines, float minScale, float scaleFactor, float lineSpacing) {

		scaleFactor = scaleFactor > minScale ? scaleFactor : minScale;
		Paint paint = new Paint();
		paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextSize(fontSize * scaleFactor);
		Typeface face = getTypeFace(fontType, fontBold);
		paint.setTypeface(face);

		// a width of 0 means the texture fits the longest line
		boolean autoWidth = rectWidth == 0;
		// A width of 0 is replaced by the GL maximum texture size, so wrapping happens only at
		// newline characters or at that limit.
		rectWidth *= scaleFactor;
		if (rectWidth == 0) {
			int[] maxTexSize = new int[1];
			glContext.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTexSize, 0);
			rectWidth = maxTexSize[0];
		}

		Rect rc = new Rect();
		// The bounds of a space are kept so empty lines have a height to draw with, and spaceWidth
		// is added between words.
		paint.getTextBounds(" ", 0, 1, rc);
		float spaceWidth = paint.measureText(" ");

		// now create a string that fits in the rect
		Vector<String> lines = new Vector<String>();
		StringBuffer currentTxt = new StringBuffer();
		StringBuffer currentLine = new StringBuffer();
		int charPos = 0, mxPos = string.length();
		boolean lastLine = false;
		int lineCount = 0;
		// The outer loop builds one line per pass, and the inner loop adds one word per pass until
		// the line is full or a newline ends it.
		while (charPos < mxPos) {
			// add a line
			float currentLineWidth = 0;
			boolean firstWord = true;
			// With maxLines 3, the third line (lineCount 2) is the last; after it the outer loop
			// stops, and any text left over is handled by overflow. 0 means no limit.
			if (maxLines > 0 && lineCount == maxLines - 1)
				lastLine = true;
			while (charPos < mxPos) {
				currentTxt.setLength(0);
				int wordStart = charPos;
				// add word
				char ch = string.charAt(charPos);
				// A word runs up to the next space or newline; charPos is left on that separator
				// or at the end of the string.
				while ((ch != ' ') && (ch != '\n') && (charPos < mxPos)) {
					currentTxt.append(ch);
					charPos++;
					if (charPos < mxPos)
						ch = string.charAt(charPos);
				}
				float wordWidth = paint.measureText(currentTxt.toString());
				// before we add the word check if its long, if it is we have to
				// cut it...
				if ((firstWord && (currentLineWidth + wordWidth) > rectWidth)
						&& !lastLine) {
					wordWidth = paint.measureText(currentTxt.toString());
					charPos--;
					while (wordWidth > rectWidth && currentTxt.length() > 1) {
						currentTxt.deleteCharAt(currentTxt.length() - 1);
						wordWidth = paint.measureText(currentTxt.toString());
						charPos--;
					}
				}
				// A later word needs its width plus a space to fit; a first word only its own
				// width.
				if (((firstWord && (currentLineWidth + wordWidth) > rectWidth))
						|| (!firstWord && (currentLineWidth + wordWidth + spaceWidth) > rectWidth)) {
					// we break the line
					if (lastLine && overflow == 0) { // we put the last word
						if (!firstWord) {
							currentLine.append(' ');
							currentLine.append(currentTxt);
							currentLineWidth += spaceWidth;
						} else
							currentLine.append(currentTxt);
						lines.add(currentLine.toString());
						lineCount++;
						currentLine.setLength(0);
					} else if (lastLine && overflow == 2) { // we put the last
															// word with elipsis
						if (!firstWord) {
							currentLine.append(' ');
							currentLine.append(currentTxt);
							currentLineWidth += spaceWidth;
						} else
							currentLine.append(currentTxt);
						currentLine.append("...");
						currentLineWidth = paint
								.measureText(currentLine.toString());
						while (currentLineWidth > rectWidth
								&& currentLine.length() > 3) {
							// Removes the character just before "..." until the line fits, so
							// "Hello..." becomes "Hell..."; at worst only "..." remains.
							currentLine.delete(currentLine.length() - 4,
									currentLine.length() - 3);
							currentLineWidth = paint.measureText(currentLine
									.toString());
						}
						lines.add(currentLine.toString());
						lineCount++;
						currentLine.setLength(0);
					} else {
						lines.add(currentLine.toString());
						lineCount++;
						currentLine.setLength(0);
						// the word starts the next line
						charPos = wordStart;
					}
					break;
				}
				// An empty word that is not first comes from a run of spaces; skipping it
				// collapses the run into one space.
				if (wordWidth > 0 || firstWord) {
					if (!firstWord) {
						currentLine.append(' ');
						currentLine.append(currentTxt);
						wordWidth += spaceWidth;
					} else
						currentLine.append(currentTxt);
				}
				currentLineWidth += wordWidth;
				// Consuming the newline here stops the next pass from seeing an empty word at the
				// start of a line; "a\n\nb" gives the lines "a", "" and "b".
				if (charPos < mxPos && string.charAt(charPos) == '\n') {
					// a line break ends the current line
					lines.add(currentLine.toString());
					currentLine.setLength(0);
					charPos++;
					lineCount++;
					break;
				}
				firstWord = false;
				charPos++;
			}
			if (lastLine)
				break;
		}
		// Whatever is left in currentLine when the text runs out becomes the final line.
		if (currentLine.length() > 0) {
			lines.add(currentLine.toString());
			lineCount++;
			currentLine.setLength(0);
		}
		// get width for the texture
		if (autoWidth) {
			rectWidth = 0;
			for (int i = 0; i < lines.size(); i++) {
				float w = paint.measureText(lines.elementAt(i));
				if (w > rectWidth) {
					rectWidth = w;
				}
			}
		}

		Paint.FontMetrics metrics = paint.getFontMetrics();
		// metrics.top is negative, so this is the full line height; the last line needs no spacing
		// below it. With a line height of 20, 3 lines and spacing 1.5: 20*2*1.5+20+1 = 81.
		float lineHeight = -metrics.top + metrics.bottom + metrics.leading;
		float rectHeight = lineHeight * (lines.size() - 1) * lineSpacing
				+ lineHeight + 1;
		// With no lines the formula gives lineHeight*(1-lineSpacing)+1, which can drop below zero
		// when lineSpacing is large.
		if (rectHeight < 0)
			rectHeight = 0;
		// now the texture itself
		int paddedWidth = (int) Math.ceil(rectWidth) + 2;
		int paddedHeight = (int) Math.ceil(rectHeight) + 2;
		int texW = power_of_two(paddedWidth);
		int texH = power_of_two(paddedHeight);

		// A single-channel alpha bitmap is enough because the paint is opaque white; only the
		// coverage of the glyphs is stored.
		Bitmap bitmap = Bitmap.createBitmap(texW, texH, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);

		Rect drawRect = new Rect();
		float posY = 1;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.elementAt(i);
			paint.getTextBounds(line, 0, line.length(), drawRect);
			if (line.length() == 0)
				drawRect.set(rc);
			float transX = 1;
			// Offsets use the glyph ink width, not the advance width. clamp keeps text that is
			// wider than the rect at the left edge.
			if (horizontalAlignment == 1) // CENTER
				transX += clamp((rectWidth - drawRect.width()) / 2, 0,
						rectWidth);
			else if (horizontalAlignment == 2) // RIGHT
				transX += clamp((rectWidth - drawRect.width()), 0, rectWidth);
			// Subtracting the negative metrics.top moves the baseline down, so the top of the line
			// sits at posY.
			canvas.drawText(line, transX, posY - metrics.top, paint);
			posY += lineHeight * lineSpacing;

		}

		TextureDesc texture = new TextureDesc();
		int[] tmp_tex = new int[1];
		glContext.glGenTextures(1, tmp_tex, 0);
		int name = tmp_tex[0];
		glContext.glBindTexture(GL10.GL_TEXTURE_2D, name);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);

		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);

		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();

		texture.name = name;
		texture.textureWidth = texW;
		texture.textureHeight = texH;
		// Content sizes include the two-pixel border, and screen sizes divide out the scale; a
		// padded width of 83 at scale 2 gives 41.5.
		texture.contentWidth = paddedWidth;
		texture.contentHeight = paddedHeight;
		texture.screenWidth = paddedWidth / scaleFactor;
		texture.screenHeight = paddedHeight / scaleFactor; 
		// For several lines the baseline is reported as the middle; for one line it is the
		// fraction of the line height from the top to the baseline.
		if (lines.size() > 1)
			texture.baseLine = 0.5f;
		else
			texture.baseLine = -metrics.top / lineHeight;
		return texture;
	}

	public static boolean isCustomFont(int fontType) {
		// Ids 11 to 15 are the keys that font_register_with_id produces for ids 1 to 5.
		return (fontType >= 11 && fontType <= 15);
	}
	public static Typeface getTypeFace(int fontType, boolean bold) {
		if (mTypefacesMap == null) //typefaces not cached yet
			mTypefacesMap = new HashMap<Integer, Typeface>();
		
		Typeface result;
		// The first 5 are system fonts
		if (isCustomFont(fontType)) { 
			// An unregistered custom id falls back to getFontNameFromId, which gives "Arial" for
			// 11 to 15. This fallback is created again on each call and not cached.
			if (mTypefacesMap.get(fontType) == null) { // custom font not registered
				result = Typeface.create(getFontNameFromId(fontType),
						bold ? Typeface.BOLD : Typeface.NORMAL);
			} else {
				result = mTypefacesMap.get(fontType); // get from cache
			}

		} else {
			// System typefaces are created once per id and weight; font 3 in bold is cached under
			// 67.
			int fontTypeAndBold = fontType + (bold ? IS_BOLD : 0);
			if (mTypefacesMap.containsKey(fontTypeAndBold)) {
				result = mTypefacesMap.get(fontTypeAndBold); // get from cache
			} else {
				result = Typeface.create(getFontNameFromId(fontType),
						bold ? Typeface.BOLD : Typeface.NORMAL);
				mTypefacesMap.put(fontTypeAndBold, result); // save to cache
			}
		}
		return result;
	}
    
	/**
	 * Only ids 1 to 5 have names; every other id, the custom range included, gets "Arial".
	 */
	public static String getFontNameFromId(int fontType) {
		switch (fontType) {
		case 1:
			return "Helvetica";
		case 2:
			return "Lucida Console";
		case 3:
			return "Times New Roman";
		case 4:
			return "Arial";
		case 5:
			return "Roboto Thin";
		}
		return "Arial";
	}
    
    public static float clamp(float aValue,float aLower,float aUpper)
    {
        // The upper bound is applied first, and the lower bound wins if the bounds are reversed:
        // clamp(5, 0, -1) returns 0.
        if(aValue > aUpper) aValue = aUpper;
        if(aValue < aLower) return aLower;
        return aValue;
    }
    
    public static int power_of_two(int number)
    {
        // Doubles from 1 up to the first power of two not below number: 83 gives 128, 64 stays 64,
        // and any value up to 1 gives 1.
        int result = 1;
        
        while (result < number)
        {
            result *= 2;
        }
        
        return result;
    }

    /**
     * Source for every asset read in this class, including textures, fonts, text, music and
     * sounds.
     */
    public static AssetManager assetManager;
    public static MediaPlayer mediaPlayer;
    /**
     * Frees the Java-side media before the native destroy call. The typeface map is cleared but
     * kept, so fonts must be registered again after it.
     */
    public static void onDestroy() {
    	
    	if(mediaPlayer!=null) {
    		mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer=null;
    	}
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool=null;
		}
		if (mTypefacesMap != null) {
			mTypefacesMap.clear();
		}
    	
   	 	// Unregisters the battery receiver so the activity does not keep it registered after
   	 	// destruction.
   	 	NativeLib.stop_battery_monitoring();
		NativeLib.destroy();
	}
	public static void onPause() {
		if(mediaPlayer!=null) {
			try {
       			mediaPlayer.pause();
       		} catch (Exception e) {
       			Log.v(TAG, "play_music:fail: " + e);
       		}
		}
		if(mAccelerometer!=null && mSensorManager!=null) {
			// The activity itself is the sensor listener, so unregistering it stops all of its
			// sensor callbacks.
			mSensorManager.unregisterListener(NativeLib.app);
		}
		if(locationManager!=null && locationListener!=null) {
			// The listener and manager stay set so that onResume can register them again.
			locationManager.removeUpdates(locationListener);
		}
		NativeLib.pause();
	}
	public static void onResume() {
		if(mediaPlayer!=null) {
			try {
   				mediaPlayer.start();
   			} catch (Exception e) {
   				Log.v(TAG, "play_music:fail: " + e);
   			}
		}
		// Re-registers only what start_accelerometer set up and stop_accelerometer has not
		// cleared.
		if(mAccelerometer!=null && mSensorManager!=null) {
			mSensorManager.registerListener(NativeLib.app, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		if(locationManager!=null && locationListener!=null) {
			// Listens to both the GPS and the network provider with no time or distance threshold,
			// like start_location_update.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0, locationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,0, locationListener);
		}
		NativeLib.resume();
	}
    
    /**
     * Copies in 1 KB chunks and returns true only if the whole copy ran without an exception. The
     * try-with-resources closes both streams even on failure.
     */
    public static boolean copy_file_from_assets(String assets,String dest)
    {
    	boolean result = false;
    	try (InputStream myInput = assetManager.open(assets);
		     OutputStream myOutput = new FileOutputStream(new File(dest))) {

		    // Transfer bytes from myInput to myOutput
		    byte[] buffer = new byte[1024];
		    int length;
		    while ((length = myInput.read(buffer))>0){
		        myOutput.write(buffer, 0, length);
		    }

			// Close the output stream
			myOutput.close(); 
			result = true;
		} catch (Exception e) { 
			Log.d(TAG, e.getMessage()); 
		} 
    	return result;
    }

    /**
     * Reads the whole asset into memory; toString decodes with the platform default charset.
     * Returns null on any failure.
     */
    public static String load_text_file(String path)
    {
        String result = null;
        try {
			InputStream is = assetManager.open(path);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int length;
			while((length = is.read(buffer)) != -1) { baos.write(buffer, 0, length); }

			baos.close();
			is.close();

			result = baos.toString();
		} catch (Exception e) { 
			Log.v(TAG, "load_text_file:fail: " + e); 
		}
        return result;
    }
    
    /**
     * Returns the raw bytes of the whole asset, or null on any failure.
     */
    public static byte[] load_file(String path)
    {
        byte[] result = null;
        try {
			InputStream is = assetManager.open(path);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int length;
			while((length = is.read(buffer)) != -1) { baos.write(buffer, 0, length); }

			baos.close();
			is.close();
			result=baos.toByteArray();
		} catch (Exception e) { 
			Log.v(TAG, "load_file:fail: " + e); 
		}
        
        return result;
    }

    /**
     * Same padding and GL setup as load_texture, but the image is decoded from bytes in memory.
     */
    public static TextureDesc create_texture_from_buffer(byte[] buffer)
    {        
        TextureDesc texture = null;
        
        try {

            // Undecodable data makes decodeByteArray return null; the getWidth call then throws,
            // and the catch returns null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = power_of_two(width);
            int newHeight = power_of_two(height);
            if (newWidth != width || newHeight != height)
            {
            	Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newBitmap);
                Paint paint = new Paint();
                canvas.drawBitmap(bitmap, 0, 0, paint);
                bitmap.recycle();
                bitmap = newBitmap;
            }
            int[] tmp_tex = new int[1];
            glContext.glGenTextures(1, tmp_tex, 0);
            int name = tmp_tex[0];
            glContext.glBindTexture(GL10.GL_TEXTURE_2D, name);
            glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            
            bitmap.recycle();
            
            texture = new TextureDesc();
            texture.name = name;
            texture.textureWidth = newWidth;
            texture.textureHeight = newHeight;
            texture.contentWidth = width;
            texture.contentHeight = height;

        }
        catch(Exception e) {
        	Log.v(TAG, "load_texture:fail: " + e);
        }
        
        return texture;
    }
    
    /** Manage Shared Preferences **/
    public static void save_string_value(String key,String value)
    {
        // Save preferences
        
        try {
	        // Preferences private to this activity; commit writes synchronously before returning.
	        // Any failure is dropped silently.
	        SharedPreferences preferences = app.getPreferences(Context.MODE_PRIVATE);
	        
	        //Editor
	        SharedPreferences.Editor editor = preferences.edit();
	        
	        editor.putString(key,value);
	        
	        // Commit changes
	        editor.commit();
	    } catch (Exception e) {
	    }
    }
    
    /**
     * Returns null both for a missing key and for a failure, so the two cannot be told apart.
     */
    public static String load_string_value(String key)
    {
        // Get preferences
        String result = null;
        
	    try {
	    	SharedPreferences preferences = app.getPreferences(Context.MODE_PRIVATE);
	        result = preferences.getString(key,null);
        } catch (Exception e) {
        }
        return result;
    }
    
    public static void save_value(String key,int value)
    {
        
        try {
	        // Save preferences
	        SharedPreferences preferences = app.getPreferences(Context.MODE_PRIVATE);
	        
	        //Editor
	        SharedPreferences.Editor editor = preferences.edit();
	        
	        editor.putInt(key,value);
	        
	        // Commit changes
	        editor.commit();

        } catch (Exception e) {
        }
    }
    
    /**
     * A missing key, a failure, and a key stored with another type all return 0, the same as a
     * stored 0.
     */
    public static int load_value(String key)
    {
        // Get preferences
        int result = 0;
        try {
	        SharedPreferences preferences = app.getPreferences(Context.MODE_PRIVATE);
	        result = preferences.getInt(key,0);
        } catch (Exception e) {
        	
        }
        return result;
    }
    
    /**
     * If no app can handle the URL, the exception from startActivity is swallowed and nothing
     * happens.
     */
    public static void open_url(String url)
    {
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(url));
    	try {
    		app.startActivity(i);
    	} catch (Exception e) {
    	}
    }
       
    /** Video Full Screen **/
    public static void play_fullscreen_video(final String videoName,final int command)
    {    	
		// Runs on the UI thread because it starts another activity; request code 0 identifies the
		// result when the video ends.
		app.mHandler.post(new Runnable() {
			public void run () {
				mVideoCommand=command;
		    	// Full http or https URLs are opened as they are; any other name is treated as a
		    	// path inside the app's assets.
		    	if(videoName.startsWith("http://") || videoName.startsWith("https://")){
		    		//is online
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(videoName), "video/*");
					app.startActivityForResult(i, 0);
				}else{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse("file:///android_asset/" + videoName), "video/*");
					app.startActivityForResult(i, 0);			
				}
			}
		});
    }
    
    /**
     * Reuses one player: reset clears the previous source before the new one is set, and prepare
     * loads synchronously. openFd works only for assets stored uncompressed in the package.
     */
    public static void play_music(String resource_name,boolean loop)
    {
    	if(mediaPlayer==null) {
    		mediaPlayer = new MediaPlayer();  
    	}
    	try {
			mediaPlayer.reset();
			AssetFileDescriptor descriptor = assetManager.openFd(resource_name);
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.setLooping(loop);
			// Applies the current music volume on every start, so a change made while nothing was
			// playing still takes effect.
			mediaPlayer.setVolume(musicVolume, musicVolume);
 			mediaPlayer.start();
		} catch (Exception e) {
			Log.v(TAG, "play_music:fail: " + e);
		}
    }
    
    public static void play_sound(String resource_name,final float volume)
    {
    	if (mSoundPool == null){
    		// A pool of up to 16 simultaneous streams on the music stream, created together with
    		// its name-to-id map.
    		mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC,0);
    		mSoundPoolMap = new HashMap<String, Integer>();
    	}
		
    	// The first play of a name loads it on demand. SoundPool loads asynchronously, so that
    	// first play may not be heard.
    	if (!mSoundPoolMap.containsKey(resource_name))
    		preload_sound(resource_name);
    	// A sound whose asset could not be opened has no entry and is not played.
    	if (!mSoundPoolMap.containsKey(resource_name))
    		return;
     
    	int soundID = mSoundPoolMap.get(resource_name);
        // Both channels get the product of the two volumes, 0.5 * 0.8 = 0.4; priority 0, no loop,
        // normal rate.
        mSoundPool.play(soundID, NativeLib.soundVolume * volume, NativeLib.soundVolume * volume, 0, 0, 1.0f);
    }
    
    public static void preload_sound(String resource_name)
    {
    	if (mSoundPool == null){
    		mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC,0);
    		mSoundPoolMap = new HashMap<String, Integer>();    		
    	}
    	// A name already in the map is not loaded again, so calling this twice is harmless.
    	if (!mSoundPoolMap.containsKey(resource_name)) {    		
    		try {
    			AssetFileDescriptor afd=NativeLib.assetManager.openFd(resource_name);
    			int soundID = mSoundPool.load(afd, 1);
    			afd.close();
    			mSoundPoolMap.put(resource_name, soundID);            
    		}
    		catch (Exception e) {
    			Log.v(TAG, "preload_sound:fail: " + e);
    		}
    	}
    }
    
    /**
     * Frees the pool slot and forgets the name; doing nothing when the pool or the entry is
     * missing.
     */
    public static void unload_sound(String resource_name)
    {
    	if(mSoundPool!=null) {
    		if (mSoundPoolMap.containsKey(resource_name)) {
    			int soundID = mSoundPoolMap.get(resource_name);
    			mSoundPool.unload(soundID);
    			mSoundPoolMap.remove(resource_name);
    		}
    	}
    }
    
    /** Info Devices Methods */
	public static boolean is_tablet_device() {
		// Estimates the diagonal in inches from pixels and dpi: 1080/400 = 2.7 and 1920/400 = 4.8
		// give about 5.5, not a tablet. 6 or more counts as a tablet.
		boolean tablet = false; 
	    try {
	        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
	        float wi = metrics.widthPixels / metrics.xdpi;
	        float hi = metrics.heightPixels / metrics.ydpi;
	        double x = Math.pow(wi,2);
	        double y = Math.pow(hi,2);
	        double screenInches = Math.sqrt(x+y);
	        tablet = screenInches >= 6.0;	        
	    }
	    catch(Throwable t) {
	    	Log.v(TAG, "Failed to compute screen size", t);
	    }
	    return tablet;
	}

    /** Sound Volume Methods */
 	public static float getSoundVolume() { return soundVolume; }

    /**
     * Only future play_sound calls use the new value; sounds already playing keep their volume.
     */
    public static void setSoundVolume(float volume) { soundVolume = volume; }
    
    public static float getMusicVolume() { return musicVolume; }
    
    /**
     * Changes the volume of any current music right away and stores it for later play_music calls.
     */
    public static void setMusicVolume(float volume) {
    	if (mediaPlayer!=null) {
    		mediaPlayer.setVolume(volume, volume);
    	}
    	musicVolume = volume;
    }
    
    /**
     * The player is released and nulled, so the next play_music creates a new one.
     */
    public static void stop_music() {
        if (mediaPlayer!=null) {
            try {
               mediaPlayer.stop();
               mediaPlayer.release();
               mediaPlayer = null;
            } catch (Exception e) {
                
            }
        }
    }    
    
    public static void force_orientation(boolean isLandscape)
    {
    	if (isLandscape){
    		Log.v(TAG, "Forcing orientation: landscape");
    		landscape=true;
    	}
    	else{
    		Log.v(TAG, "Forcing orientation: portrait");
    		landscape=false;
    	}
    }
	  
	/**
	 * finish is posted to the UI thread rather than called from the caller's thread.
	 */
	public static void close_app()
	{
		   app.mHandler.post(new Runnable() {
			      public void run () {
			            app.finish();
			      }
			   });
	}
	  
	public static String get_documents_path()
	{
	   // Private internal storage of the app, the usual destination for copy_file_from_assets.
	   return app.getFilesDir().getAbsolutePath();
	}

    public static void show_banner(){
           app.mHandler.post(new Runnable() {
              public void run () {
                    app.showBanner();
              }
           });

		
	}

	public static void preloadFullScreen()
	{
		app.mHandler.post(new Runnable() {
			public void run () {
				app.preloadFullScreen();
			}
		});
	}


	public static void showFullScreen(final int command)
	{
    	app.mHandler.post(new Runnable() {
    		public void run () {
    			app.showFullScreen(command);
    		}
    	});
	}

	/**
	 * Does the same as show_banner; both post showBanner.
	 */
	public static void refresh_banner(){
           app.mHandler.post(new Runnable() {
              public void run () {
                    app.showBanner();
              }
           });
	} 
	
	public static void hide_banner(){
           app.mHandler.post(new Runnable() {
              public void run () {
                    app.hideBanner();
              }
           });
	}

	public static void stats_pageview(final String page_name)
	{
           app.mHandler.post(new Runnable() {
              public void run () {
                    app.statsReportPageView(page_name);
              }
           });
		
	}
	
	public static void stats_log_event(final String event_name){
    	app.mHandler.post(new Runnable() {
    		public void run () {
    			app.statsReportLogEvent(event_name);
    		}
    	});
	}
	
	/**
	 * The dialog cannot be dismissed with back or an outside tap, so the user has to press a
	 * button. Each button sends command with 0 for cancel, 1 for ok, 2 for other; a null ok or
	 * other leaves that button out.
	 */
	public static void show_alert(final String title, final String text,final int command, final String cancel,final String ok,final String other)
	{
		final MainActivity myapp=NativeLib.app;
        app.mHandler.post(new Runnable() {
           public void run () {


                AlertDialog.Builder alertDialog = new AlertDialog.Builder( myapp );
            	alertDialog.setTitle( title );
            	alertDialog.setMessage( text );
    			alertDialog.setCancelable(false);

            	alertDialog.setNegativeButton( cancel, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			myapp.sendCommand(command, 0);
                    }
                });
                if(ok!=null){
	            	alertDialog.setPositiveButton( ok, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			myapp.sendCommand(command, 1);
	            		}
	            	});                
                }
                if(other!=null){
                	alertDialog.setNeutralButton(other,new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog,int which) {
            				myapp.sendCommand(command, 2);
            			}
            		});
                } 
            	  
            	alertDialog.show();
            }
        });                                
		
	}
	
	//CREATE TEXT TEXTURE
	@Deprecated
	public static TextureDesc create_text_texture(String text, String fontName, boolean bold, float fontSize, float scaleX, float scaleY, float scale)
	{
		// Single-line texture with separate x and y scale; the font comes from its family name,
		// not the id cache.
		Paint paint = new Paint();
		paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		paint.setAntiAlias(true);		
		paint.setSubpixelText(true);
		paint.setTextSize(fontSize);
 		Typeface face = Typeface.create(fontName, bold ? Typeface.BOLD : Typeface.NORMAL);
		paint.setTypeface(face);
		
		//get bound bX,bY bW, bH
		Rect rc=new Rect();
		paint.getTextBounds(text,0,text.length(),rc);
		// The height used is at least the ink height of the text, in case the glyphs are taller
		// than the nominal size.
		if (rc.height() > fontSize)
			fontSize = rc.height();
		float realW = rc.width();
		float realH = fontSize;
				
		// the size is the text bounds scaled, plus one pixel of border
		int width = (int) Math.ceil(realW * scaleX) + 1;
		int height = (int) Math.ceil(realH * scaleY) + 1;
		float sX = realW * scaleX;
		float sY = realH * scaleY;
		int pow = power_of_two(width);
		int powH = power_of_two(height);
		
		Bitmap bitmap = Bitmap.createBitmap(pow, powH, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);
		
		// shift by the left bearing and put the text at the bottom of the texture
		canvas.translate(-rc.left * scaleX, powH - height - rc.top * scaleY);
		canvas.scale(scaleX, scaleY);
		canvas.drawText(text, 1,1,paint);
		TextureDesc texture = new TextureDesc();		
    	int[] tmp_tex = new int[1];
	 	glContext.glGenTextures(1, tmp_tex, 0);
	 	int name = tmp_tex[0];
		glContext.glBindTexture(GL10.GL_TEXTURE_2D, name);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
			
		Paint.FontMetrics metrics = paint.getFontMetrics();
		texture.name = name;
		texture.textureWidth = pow;
		texture.textureHeight = powH;
		// Content sizes leave out the one-pixel border. Unlike create_text_texture2, the baseline
		// fraction here ignores leading.
		texture.contentWidth = sX;
		texture.contentHeight = sY;
		texture.baseLine = (-metrics.top) / (-metrics.top + metrics.bottom);
		return texture;
	}
	
	/**
	 * Set by start_accelerometer and cleared by stop_accelerometer; onPause and onResume use them
	 * to decide whether to unregister and register.
	 */
	static SensorManager mSensorManager;
	static Sensor mAccelerometer;

	public static void start_accelerometer(){
        mSensorManager = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the sensor field stays null, and the lifecycle methods then
        // skip the sensor.
        if (mAccelerometer!=null) {
			mSensorManager.registerListener(NativeLib.app, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);		
        }
	}
	
	public static void stop_accelerometer(){
		if (mSensorManager!=null) {
			mSensorManager.unregisterListener(NativeLib.app);
			// Clearing both fields stops onResume from registering the listener again.
			mSensorManager=null;
			mAccelerometer=null;
		}
	}

	public static float get_touch_slop() {
		// Both values come from the platform's view configuration and are in pixels scaled for
		// this screen's density.
		return ViewConfiguration.get(app).getScaledTouchSlop();
	}
	
	public static float get_max_scroll_velocity() {
		return ViewConfiguration.get(app).getScaledMaximumFlingVelocity();
	}

	public static void start_battery_monitoring(){
		// Removes any earlier receiver first, so at most one is registered.
		stop_battery_monitoring();
		batteryLevelReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
				batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
				batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

				// A missing level or a zero scale leaves the previous fraction unchanged; level 45
				// with scale 100 gives 0.45.
				if(level >= 0 && scale > 0) {
					batteryLevel = (float) level / scale;
				}
				Log.v(TAG, "Battery status:" + batteryStatus + " Level:" + batteryLevel + " Temperature:" + batteryTemperature + " Voltage:" + batteryVoltage + " Health:" + batteryHealth);
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Battery broadcasts are sticky, so registering delivers the current state at once and
		// fills the fields.
		app.registerReceiver(batteryLevelReceiver, filter);	}
	
	public static void stop_battery_monitoring(){
		if(batteryLevelReceiver != null) {
			app.unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver = null;
		}
	}

	/**
	 * The getters return the last cached broadcast values, or the initial defaults if monitoring
	 * never ran.
	 */
	public static int get_battery_voltage(){
		return batteryVoltage;
	}
	
	public static int get_battery_temperature(){
		return batteryTemperature;
	}
	
	public static int get_battery_health(){
		return batteryHealth;
	}

	public static int get_battery_status(){
		return batteryStatus;
	}
	
	public static float get_battery_level(){
		return batteryLevel;
	}
	
	public static String get_current_language(){
		// The language part of the default locale, such as "en", without a region.
		return Locale.getDefault().getLanguage();
	}
	
	public static String get_device_model() {
		return Build.MODEL;
	}

	public static LocationListener locationListener;
	public static LocationManager locationManager;
	
	public static void start_location_update(final int accuracy)
	{				
		Log.v(TAG, "Starting location update");
		// Posted to the UI thread because requestLocationUpdates with a listener delivers through
		// the calling thread's Looper.
		app.mHandler.post(new Runnable() {
			public void run() {
				try {
					locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
					// A cached GPS fix, if there is one, is sent at once so the library has a
					// position before the first update arrives.
					Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location != null)
						updateLocation(location.getLatitude(), location.getLongitude());
					
					// The listener is created once and reused, so a repeated start registers the
					// same object again rather than a second one.
					if (locationListener == null) {
						locationListener = new LocationListener() {
							public void onLocationChanged(final Location location) {
								Log.v(TAG, "Location change: " + location);
								// Each fix is posted to the UI thread again before updateLocation
								// is called.
								app.mHandler.post(new Runnable() {
									public void run() {updateLocation(location.getLatitude(), location.getLongitude());}
								});//delivered on the UI thread
							}

							public void onProviderDisabled(String provider) {}
							public void onProviderEnabled(String provider) {}
							public void onStatusChanged(String provider, int status, Bundle extras)	{}
						};
					}
					long minTime = 0;// ms
					float minDistance = 0f; // meters
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);			
				} catch (Exception e) {
					Log.v(TAG, "Error on location manager:" + e.toString());
					// Any failure while setting up, a missing location permission included, is
					// reported to the library with code 1 and the exception text.
					locationError(1, e.toString());
				}
			}
		});
		
	}
	
	/**
	 * Runs on the caller's thread. Nulling both fields stops onPause and onResume from touching
	 * location again.
	 */
	public static void cancel_location_update() {
		if (locationManager != null) {
			if (locationListener != null)
				locationManager.removeUpdates(locationListener);
			
			locationManager = null;
			locationListener = null;
		}
	}

	public static void hide_editbox()
	{		
		Log.v(TAG, "hide editbox");
		app.mHandler.post(new Runnable() {
			  public void run ()
			  {
			   // Read on the UI thread, after an edit box created just before has been added.
			   final EditText et = currentEditText;
			   // Cleared before the view goes away, so text-change callbacks that check
			   // currentEditText stop sending text.
			   currentEditText = null;
			   if (et!=null){		    
				    Log.v(TAG,"Hiding textfield");
				    InputMethodManager imm = (InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE);
				    // The keyboard is hidden through the window token, so it has to happen before
				    // the view is removed from the layout.
				    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				    et.clearFocus();
				    et.setVisibility(View.GONE);
				    absoluteLayout.removeView(et);
			   }}});
	}
	
	/**
	 * The single text box currently on screen, or null. It is replaced, moved and removed only on
	 * the UI thread.
	 */
	static EditText currentEditText = null;
	public static void create_editbox(final float x, final float y, final float w, final float h, final float fontSize, final float fontR, final float fontG, final float fontB, final float fontA, final String text, final int fontType, final float opacity, final boolean doBold)
	{
		app.mHandler.post(new Runnable() {
			public void run()
			{
				// Only one box exists at a time; a box still showing is removed before the new one
				// is built.
				if(currentEditText != null) { absoluteLayout.removeView(currentEditText); currentEditText=null; }
				currentEditText = new EditText(app);
				currentEditText.setBackgroundColor(Color.TRANSPARENT);
				 				 
				// Color components run from 0 to 1 and are scaled to 0–255; 0.5 becomes 127.
				currentEditText.setTextColor( Color.argb((int)(fontA*0xFF),(int)(fontR*0xFF),(int)(fontG*0xFF),(int)(fontB*0xFF)) );
				if(text != null)
					currentEditText.setText(text);
				currentEditText.setMaxLines(1);
				currentEditText.setSingleLine();
				// The size is in raw pixels, matching the pixel position and size given in the
				// layout parameters.
				currentEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				currentEditText.setTypeface(getTypeFace(fontType, doBold));
				currentEditText.setPadding(0, 0, 0, 0);
                
				//opacity
				if(opacity != 1.0f) {
	                // A zero-length animation with fillAfter keeps the box at the given alpha,
	                // from opacity to the same opacity.
	                AlphaAnimation alpha = new AlphaAnimation(opacity, opacity);
	                alpha.setDuration(0);
	                alpha.setFillAfter(true);
	                currentEditText.startAnimation(alpha);
	            }
				
                // Places the box by left and top margins inside the relative layout, in pixels.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
                params.leftMargin = (int)x;
                params.topMargin = (int)y;
                absoluteLayout.addView(currentEditText, params);

                currentEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
					public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                        // Pressing the keyboard action returns control to the library on the GL
                        // thread; returning false leaves the default handling in place.
                        app.getGLView().queueEvent( new Runnable() {
                            public void run() {
                                returnTextField( true );
                            }
                        });
                        return false;
					}} );
                currentEditText.addTextChangedListener(new TextWatcher() {
									
					public void afterTextChanged(Editable arg0) {}
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if(NativeLib.currentEditText != null) {
							// The text is read on the UI thread and the copy is handed to the GL
							// thread, so the view is never touched there.
							final String value = NativeLib.currentEditText.getText().toString();
							app.getGLView().queueEvent( new Runnable() {
								public void run() {
									NativeLib.syncTextFieldText(value);
								}
							});
						}
					}
				});
                
                currentEditText.requestFocus();				
				InputMethodManager imm = (InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the keyboard open right after focus, so typing can start at once.
				imm.showSoftInput (currentEditText,InputMethodManager.SHOW_FORCED);
			}
		});
	 
	}
	
	public static void sync_editbox(final float x, final float y, final float w, final float h, final float scale)
	{
		// Checked once on the caller's thread to skip posting, and again inside, because
		// hide_editbox may run in between.
		if(currentEditText != null) {
			app.mHandler.post(new Runnable() {
				public void run()
				{
					if(currentEditText != null) {
		   				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)currentEditText.getLayoutParams();
		   	   			params.leftMargin = (int)x;
		   	   			params.topMargin = (int)y;
		   	   			// Moves and resizes the box to follow the library's layout;
		   	   			// setLayoutParams applies the changed margins and size.
		   	   			params.width = (int)w;
		   	   			params.height = (int)h;
		   	            currentEditText.setLayoutParams(params);
					}
				}
			});
		}
	}

}
