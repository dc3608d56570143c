/*
 * Stand-in for SDL's Java activity, which no registry serves. It holds only what RTNActivity
 * uses: it loads the native libraries that getLibraries() names, and shows a message box for
 * SDL's native side, waiting for the chosen button. The native game is not part of this project.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    // The dialog's dismiss notifies this monitor once the chosen button id is in its first slot.
    protected final int[] messageboxSelection = new int[1];

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError ex) {
                Log.e(TAG, "could not load native library " + library + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Called from SDL's native thread: shows the message box on the UI thread and blocks until
     * a button is chosen, returning its id.
     */
    public int messageboxShowMessageBox(int flags, String title, String message,
            int[] buttonFlags, int[] buttonIds, String[] buttonTexts) {
        final Bundle messageboxData = new Bundle();
        messageboxData.putInt("flags", flags);
        messageboxData.putString("title", title);
        messageboxData.putString("message", message);
        messageboxData.putIntArray("buttonFlags", buttonFlags);
        messageboxData.putIntArray("buttonIds", buttonIds);
        messageboxData.putStringArray("buttonTexts", buttonTexts);

        // The lock is taken before posting, so that the dismiss can't notify before the wait.
        synchronized (messageboxSelection) {
            messageboxSelection[0] = -1;
            runOnUiThread(new Runnable() {
                public void run() {
                    messageboxCreateAndShow(messageboxData);
                }
            });
            try {
                messageboxSelection.wait();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            return messageboxSelection[0];
        }
    }

    /**
     * Empty in this stub, so unless a subclass overrides it nothing is shown and the waiting
     * caller is never woken, unlike SDL, whose version builds and shows the dialog.
     */
    protected void messageboxCreateAndShow(Bundle messageboxData) {
    }
}
