/*
 * Checks through Robolectric that the game's launcher activity starts and that its message box,
 * asked for from a background thread, lays out, colours and answers as expected. Each message box
 * test calls ask, which starts a caller thread that blocks in messageboxShowMessageBox while the
 * test thread idles the main looper until the dialog shows. The test then clicks a button or
 * dispatches a key and calls answer, which waits for the caller thread to end and returns the id
 * it got. Button ids are 10 plus the button's index, so every expected answer names the chosen
 * button.
 */
package com.evvolix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RTNActivityTest {
    /**
     * These mirror SDL's message box flags: error and warning set the box's kind, and the two
     * defaults mark the buttons chosen by confirm and back keys.
     */
    private static final int ERROR = 0x10;
    private static final int WARNING = 0x20;
    private static final int RETURN_DEFAULT = 0x01;
    private static final int ESCAPE_DEFAULT = 0x02;

    /**
     * Launched lazily by the first ask, then reused by later asks in the same test.
     */
    private RTNActivity activity;
    private Thread caller;
    /**
     * Written by the caller thread; reading it after seeing that thread end with isAlive makes the
     * write visible here.
     */
    private int chosen;

    /** Starts the game as Android does, from the package's launcher intent. */
    private RTNActivity launch() throws Exception {
        // Resolving the manifest's launcher intent checks that RTNActivity is what the launcher
        // starts; without a launcher entry the intent is null, and a different launcher activity
        // fails the cast.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvolix.game");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return (RTNActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Asks for a message box from a thread of its own, as SDL's native side does, and returns it once shown. */
    private Dialog ask(int flags, String title, int[] buttonFlags, String... texts) throws Exception {
        if (activity == null) {
            activity = launch();
        }
        int[] ids = new int[texts.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = 10 + i;
        }
        // Taken before the call so that a dialog left from an earlier ask in the same test is not
        // mistaken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Run off the test thread, because the call blocks until a button is chosen, and the
        // dialog it posts can only show while this thread idles the main looper.
        caller = new Thread(() -> chosen = activity.messageboxShowMessageBox(
                flags, title, "message", buttonFlags, ids, texts));
        caller.start();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return dialog;
    }

    /** Idles the main looper, through which the dialog and its dismiss come, for up to five seconds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Times out without failing, so callers assert the condition afterwards and a stuck dialog
        // fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits until the caller has its answer. */
    private int answer() throws Exception {
        idleUntil(() -> !caller.isAlive());
        assertFalse(caller.isAlive());
        return chosen;
    }

    private static LinearLayout container(Dialog dialog) {
        // These helpers pin the layout: the content view's first child holds a group wrapping the
        // text block, and then the button row. Changing RTNActivity's layout breaks the casts
        // here.
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static LinearLayout textBlock(Dialog dialog) {
        return (LinearLayout) ((ViewGroup) container(dialog).getChildAt(0)).getChildAt(0);
    }

    private static TextView firstLine(Dialog dialog) {
        return (TextView) textBlock(dialog).getChildAt(0);
    }

    private static LinearLayout buttonBlock(Dialog dialog) {
        return (LinearLayout) container(dialog).getChildAt(1);
    }

    private static Button button(Dialog dialog, int index) {
        return (Button) buttonBlock(dialog).getChildAt(index);
    }

    private static boolean press(Dialog dialog, int action, int keyCode) {
        // Returns whether the dialog consumed the key.
        return dialog.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void startsFromTheLauncher() throws Exception {
        activity = launch();

        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(R.style.AppTheme, activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        // Expects some log message naming library main, such as the one logged when a native
        // library of that name fails to load; the activity must still not be finishing.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("library main")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void messageBoxReturnsTheTappedButton() throws Exception {
        Dialog dialog = ask(0, "Quit?", new int[]{RETURN_DEFAULT, 0}, "Yes", "No");
        assertEquals("Quit?", firstLine(dialog).getText().toString());
        assertEquals(LinearLayout.VERTICAL, container(dialog).getOrientation());
        assertEquals(LinearLayout.HORIZONTAL, buttonBlock(dialog).getOrientation());

        // Index 1 is "No", whose id is 10 + 1 = 11.
        button(dialog, 1).performClick();

        assertEquals(11, answer());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void titleIsColouredForErrorAndWarningAndLeftOutWhenEmpty() throws Exception {
        Dialog dialog = ask(ERROR, "Error", new int[]{0}, "OK");
        assertEquals(0xffe57373, firstLine(dialog).getCurrentTextColor());
        button(dialog, 0).performClick();
        // Each box is answered before the next ask, so only one caller thread is ever blocked.
        answer();

        dialog = ask(WARNING, "Warning", new int[]{0}, "OK");
        assertEquals(0xffffb74d, firstLine(dialog).getCurrentTextColor());
        button(dialog, 0).performClick();
        answer();

        dialog = ask(0, "", new int[]{0}, "OK");
        // With an empty title the text block holds only the message, so firstLine returns it.
        assertEquals(1, textBlock(dialog).getChildCount());
        assertEquals("message", firstLine(dialog).getText().toString());
        button(dialog, 0).performClick();
        answer();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeStacksTheButtonsBesideTheText() throws Exception {
        Dialog dialog = ask(0, "Quit?", new int[]{RETURN_DEFAULT, 0}, "Yes", "No");

        // In landscape the text and buttons sit side by side, and the buttons stack vertically,
        // the reverse of portrait.
        assertEquals(LinearLayout.HORIZONTAL, container(dialog).getOrientation());
        assertEquals(LinearLayout.VERTICAL, buttonBlock(dialog).getOrientation());
        button(dialog, 0).performClick();
        assertEquals(10, answer());
    }

    @Test
    public void backPressesTheEscapeDefaultOnRelease() throws Exception {
        Dialog dialog = ask(0, "Quit?", new int[]{RETURN_DEFAULT, ESCAPE_DEFAULT}, "Yes", "No");

        // Key down is consumed but must not close the box; only the release chooses.
        assertTrue(press(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        press(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // The release picks the escape default, "No" at index 1, which gives 11.
        assertEquals(11, answer());
    }

    @Test
    public void enterKeysPressTheFocusedElseTheDefaultElseTheFirstButton() throws Exception {
        Dialog dialog = ask(0, "Save?", new int[]{0, RETURN_DEFAULT, 0}, "Yes", "No", "Cancel");
        press(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        // With nothing focused, confirm picks the return default at index 1, which gives 11.
        assertEquals(11, answer());

        dialog = ask(0, "Save?", new int[]{0, RETURN_DEFAULT, 0}, "Yes", "No", "Cancel");
        assertTrue(button(dialog, 2).requestFocus());
        // A focused button beats the default: "Cancel" at index 2 gives 12.
        press(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(12, answer());

        dialog = ask(0, "Save?", new int[]{0, 0}, "Yes", "No");
        // With no default set, confirm falls back to the first button, id 10.
        press(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(10, answer());
    }

    @Test
    public void keysWithNoButtonAreSwallowed() throws Exception {
        Dialog dialog = ask(0, "Note", new int[]{0}, "OK");

        // Back-type keys with no escape default are consumed and leave the box open; the click
        // after that lets the caller thread end.
        assertTrue(press(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        button(dialog, 0).performClick();
        answer();
    }

    @Test
    public void returnedDocumentKeepsALastingReadGrant() throws Exception {
        activity = launch();
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        Uri document = Uri.parse("content://com.example.documents/document/7");
        activity.startActivityForResult(pick, 1);

        // A cancelled result must not persist any grant, even though it carries a document.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(document));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());

        // Only an OK result persists a read grant for the returned document.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(document, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().get(0).isReadPermission());
    }
}
