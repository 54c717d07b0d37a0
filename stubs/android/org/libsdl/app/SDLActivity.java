/*
 * Stand-in for SDL3's Java glue (org.libsdl.app.SDLActivity), which no package registry serves.
 * Only the members the game's activity uses are here. It loads no native library: the game's
 * library and libSDL3 are not part of this project. Its main stands for the game's: it runs on
 * its own thread from the first resume until the activity is destroyed, as SDL's does until the
 * game quits.
 */
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The running activity, as SDL keeps it for the native side. */
    public static SDLActivity mSingleton;

    /** The id of the message box button chosen; the waiting thread is woken on it. */
    protected static final int[] messageboxSelection = new int[1];

    private Thread sdlThread;
    private final Object quit = new Object();
    private volatile boolean quitting;

    /** The libraries SDL would load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    /** The arguments handed to the game's main. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        // SDL's surface: here a plain black view.
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sdlThread == null && !isFinishing()) {
            sdlThread = new Thread(this::main, "SDLThread");
            sdlThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        // SDL sends the game a quit and waits for its main to return.
        synchronized (quit) {
            quitting = true;
            quit.notifyAll();
        }
        if (sdlThread != null) {
            try {
                sdlThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }

    /** The game's main: runs until the activity goes away. */
    protected void main() {
        Log.i(TAG, "main(" + String.join(" ", getArguments()) + ")");
        synchronized (quit) {
            while (!quitting) {
                try {
                    quit.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Called by the native side: shows a message box and waits for the chosen button's id. */
    public int messageboxShowMessageBox(int flags, String title, String message,
            int[] buttonFlags, int[] buttonIds, String[] buttonTexts, int[] colors) {
        Bundle args = new Bundle();
        args.putInt("flags", flags);
        args.putString("title", title);
        args.putString("message", message);
        args.putIntArray("buttonFlags", buttonFlags);
        args.putIntArray("buttonIds", buttonIds);
        args.putStringArray("buttonTexts", buttonTexts);
        args.putIntArray("colors", colors);
        synchronized (messageboxSelection) {
            messageboxSelection[0] = -1;
            runOnUiThread(() -> messageboxCreateAndShow(args));
            try {
                messageboxSelection.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            return messageboxSelection[0];
        }
    }

    /** Shows the message box on the UI thread; the activity draws its own. */
    protected void messageboxCreateAndShow(Bundle args) {
    }
}
