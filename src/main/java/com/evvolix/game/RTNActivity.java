/*
 * An SDL game activity that loads the native "main" library, keeps lasting read access to document
 * URIs returned to it, and replaces the message box with a custom dark dialog scaled in dp.
 * messageboxCreateAndShow reads the flags and the parallel button arrays from the bundle. It puts
 * the text in a height-capped scroll view and places the buttons in a row below it in portrait or
 * a column beside it in landscape. Clicks and key presses write the chosen id into the inherited
 * messageboxSelection array and dismiss the dialog. The dismiss listener then notifies on that
 * array, waking a thread waiting on its monitor.
 */
package com.evvolix.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;

public class RTNActivity extends SDLActivity {
    private static final String TAG = "RTN";
    /**
     * Message box flag bits that switch the title colour; error is tested first, so it wins when
     * both bits are set.
     */
    private static final int MESSAGEBOX_ERROR = 0x10;
    private static final int MESSAGEBOX_WARNING = 0x20;
    /**
     * Per-button flag bits: the first makes the button primary and the Enter target, the second
     * makes it the Back/Escape target.
     */
    private static final int BUTTON_RETURNKEY_DEFAULT = 0x01;
    private static final int BUTTON_ESCAPEKEY_DEFAULT = 0x02;

    @Override
    protected String[] getLibraries() {
        // SDL loads the native libraries named here; only "main" is listed.
        return new String[]{"main"};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result carrying a URI asks for lasting read permission; every result,
        // failures included, still reaches the superclass below.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    getContentResolver().takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ex) {
                    Log.w(TAG, "no lasting permission for " + uri, ex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest; at density 2.0,
     * dp(18) gives 36.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()));
    }

    /**
     * Builds a rounded solid background; a strokeColor of 0 means no border, any other value draws
     * a 2dp border.
     */
    private GradientDrawable panel(int color, int strokeColor, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dp(2), strokeColor);
        }
        return drawable;
    }

    /**
     * A ScrollView that never measures taller than maxHeight, so a long message scrolls instead of
     * pushing the buttons out of the window.
     */
    private static final class CappedScrollView extends ScrollView {
        private final int maxHeight;

        CappedScrollView(Context context, int maxHeight) {
            super(context);
            this.maxHeight = maxHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // With no parent limit (UNSPECIFIED), maxHeight alone applies; otherwise the smaller
            // wins. AT_MOST lets short text still wrap, e.g. an offer of 900 with maxHeight 600
            // becomes AT_MOST 600.
            int cappedSize = heightMode == MeasureSpec.UNSPECIFIED
                    ? maxHeight
                    : Math.min(heightSize, maxHeight);
            int cappedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(cappedSize,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, cappedHeightMeasureSpec);
        }
    }

    @Override
    protected void messageboxCreateAndShow(Bundle messageboxData) {
        final int flags = messageboxData.getInt("flags");
        // buttonFlags and buttonIds are read by the same index as buttonTexts, so they must be at
        // least as long.
        final int[] buttonFlags = messageboxData.getIntArray("buttonFlags");
        final int[] buttonIds = messageboxData.getIntArray("buttonIds");
        final String[] buttonTexts = messageboxData.getStringArray("buttonTexts");

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        View decorView = getWindow().getDecorView();
        // Before the first layout the decor view can report zero size, so the display metrics are
        // used instead.
        int windowWidth = decorView.getWidth() > 0
                ? decorView.getWidth()
                : displayMetrics.widthPixels;
        int windowHeight = decorView.getHeight() > 0
                ? decorView.getHeight()
                : displayMetrics.heightPixels;
        boolean landscape = windowWidth > windowHeight
                || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        int outerMargin = dp(12);
        int padding = dp(18);
        // The width is capped by both the window and a size that depends on orientation; for a
        // 1080px portrait window at density 3, 1080 - 72 = 1008 beats dp(520) = 1560.
        int maxDialogWidth = Math.min(windowWidth - outerMargin * 2,
                dp(landscape ? 820 : 520));
        int maxDialogHeight = windowHeight - outerMargin * 2;

        // Colours are ARGB; the background alpha of f2 leaves the panel slightly see-through.
        int backgroundColor = 0xf2151821;
        int titleColor = 0xffe8c66a;
        int textColor = 0xffe6e6e6;
        if ((flags & MESSAGEBOX_ERROR) != 0) {
            titleColor = 0xffe57373;
        } else if ((flags & MESSAGEBOX_WARNING) != 0) {
            titleColor = 0xffffb74d;
        }

        final Dialog dialog = new Dialog(this);
        Button defaultButton = null;
        Button escapeButton = null;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside cannot close it without a choice; Back is handled by the key listener
        // further down instead.
        dialog.setCancelable(false);
        // Clicks store the id in messageboxSelection before calling dismiss, so the notify here
        // always follows the stored choice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
           public void onDismiss(DialogInterface dialog) {
               synchronized (messageboxSelection) {
                   messageboxSelection.notify();
               }
           }
        });

        LinearLayout textBlock = new LinearLayout(this);
        textBlock.setOrientation(LinearLayout.VERTICAL);

        String titleText = messageboxData.getString("title");
        if (titleText != null && !titleText.isEmpty()) {
            TextView titleView = new TextView(this);
            titleView.setText(titleText);
            titleView.setTextColor(titleColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setPadding(0, 0, 0, dp(10));
            textBlock.addView(titleView);
        }

        TextView messageView = new TextView(this);
        messageView.setText(messageboxData.getString("message"));
        messageView.setTextColor(textColor);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setLineSpacing(0, 1.15f);
        textBlock.addView(messageView);

        LinearLayout buttonBlock = new LinearLayout(this);
        // Landscape stacks the buttons in a column beside the text; portrait lays them out in a
        // row under it.
        buttonBlock.setOrientation(landscape
                ? LinearLayout.VERTICAL
                : LinearLayout.HORIZONTAL);
        buttonBlock.setGravity(Gravity.CENTER);

        Button[] buttons = new Button[buttonTexts.length];
        for (int i = 0; i < buttonTexts.length; i++) {
            final int id = buttonIds[i];
            final boolean primary = (buttonFlags[i] &
                    BUTTON_RETURNKEY_DEFAULT) != 0;

            Button button = new Button(this);
            button.setText(buttonTexts[i]);
            button.setAllCaps(false);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setTypeface(primary ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            button.setTextColor(primary ? 0xff1a1405 : textColor);
            button.setMinHeight(dp(52));
            button.setMinWidth(dp(landscape ? 210 : 120));
            button.setPadding(dp(18), dp(10), dp(18), dp(10));
            button.setFocusable(true);

            StateListDrawable states = new StateListDrawable();
            int normalFill = primary ? titleColor : 0xff262b38;
            // The pressed and focused states draw a white border so keyboard or controller focus
            // is visible; the empty state set matches anything, so it must be added last.
            states.addState(new int[]{android.R.attr.state_pressed},
                    panel(normalFill, Color.WHITE, 8));
            states.addState(new int[]{android.R.attr.state_focused},
                    panel(normalFill, Color.WHITE, 8));
            states.addState(new int[]{},
                    panel(normalFill, primary ? 0 : 0xff5a4d2e, 8));
            button.setBackground(states);
            button.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   messageboxSelection[0] = id;
                   dialog.dismiss();
               }
            });

            LinearLayout.LayoutParams params;
            if (landscape) {
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                // Zero width with weight 1 splits the portrait row equally among all buttons.
                params = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1);
            }
            int buttonGap = dp(6);
            if (landscape) {
                params.setMargins(0, buttonGap, 0, buttonGap);
            } else {
                params.setMargins(buttonGap, 0, buttonGap, 0);
            }
            buttonBlock.addView(button, params);

            buttons[i] = button;
            // If several buttons carry the same flag, the last one in the array wins.
            if (primary) {
                defaultButton = button;
            }
            if ((buttonFlags[i] & BUTTON_ESCAPEKEY_DEFAULT) != 0) {
                escapeButton = button;
            }
        }
        // Enter falls back to the first button; it is null only when there are no buttons.
        final Button enterButton = defaultButton != null
                ? defaultButton
                : buttons.length > 0 ? buttons[0] : null;

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(landscape
                ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
        container.setPadding(padding, padding, padding, padding);
        container.setBackground(panel(backgroundColor, 0xff5a4d2e, 14));

        // Portrait also keeps 80dp for the button row under the text; a 2000px-tall window at
        // density 3 gives 2000 - 72 - 108 - 240 = 1580.
        int contentMaxHeight = maxDialogHeight - padding * 2;
        if (!landscape) {
            contentMaxHeight -= dp(80);
        }
        CappedScrollView scroll = new CappedScrollView(this, contentMaxHeight);
        scroll.setFillViewport(false);
        scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        scroll.addView(textBlock);

        if (landscape) {
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.addView(scroll, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(dp(20), 0, 0, 0);
            container.addView(buttonBlock, buttonParams);
        } else {
            container.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(0, dp(16), 0, 0);
            container.addView(buttonBlock, buttonParams);
        }

        dialog.setContentView(container);
        final Button escapeShortcut = escapeButton;
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                Button shortcut;
                // Back, Escape and B go to the escape button; the Enter-like keys go to the
                // focused button, or to enterButton when no button has focus.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_BUTTON_B:
                        shortcut = escapeShortcut;
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_BUTTON_START:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        View focused = dialog.getCurrentFocus();
                        shortcut = focused instanceof Button
                                ? (Button) focused
                                : enterButton;
                        break;
                    default:
                        return false;
                }

                // A mapped key with no target is still consumed, so Back cannot fall through to
                // default handling.
                if (shortcut == null) {
                    return true;
                }
                // The click fires only on key up, so one press gives one click, while the matching
                // key-down event is still consumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    shortcut.performClick();
                }
                return true;
            }
        });

        // The dialog is shown unfocusable so it can take over the game window's system UI state first.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // A transparent window background lets only the rounded panel show.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        dialog.show();
        if (dialogWindow != null) {
            // After show, the dialog copies the game window's system UI flags, becomes focusable
            // again, and takes the capped width.
            dialogWindow.getDecorView().setSystemUiVisibility(
                    decorView.getSystemUiVisibility());
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialogWindow.setLayout(maxDialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
        }
        // Initial focus on the Enter button means a D-pad or controller starts on it and Enter
        // activates the highlighted button.
        if (enterButton != null) {
            enterButton.requestFocus();
        }
    }
}
