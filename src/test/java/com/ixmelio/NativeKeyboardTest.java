/*
 * Checks NativeKeyboard against a real Robolectric window. Each test builds a fresh activity, sets
 * UnityPlayer.currentActivity to it, shows the bar and inspects the decor view, the soft-input
 * mode, focus and the IME state. What reaches the game is read back from the lines UnityPlayer
 * logs under its tag, in the form "receiver.method(message)". Because NativeKeyboard's state is
 * static, tearDown removes any bar and resets the receiver, colors and send icon, and the later
 * tests rely on those defaults. Most calls are followed by an idle of the main looper, so that
 * work queued on the UI thread has run before the asserts.
 */
package com.ixmelio;

import static com.ixmelio.NativeKeyboardExample.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeKeyboardTest {
    /**
     * The library's bundled send icon, which the tests use to tell the default apart from
     * android.R.drawable.ic_menu_send.
     */
    private static final int SEND_ICON = com.ixmelio.icons.R.drawable.send_icon;

    private Activity activity;
    private ViewGroup decor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        decor = (ViewGroup) activity.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        // NativeKeyboard's state is static and outlives the test's activity.
        NativeKeyboard.hideOverlayOnly();
        // Tests that never register expect KeyboardListener as the receiver, so the receiver is
        // reset here.
        NativeKeyboard.registerReceiver(null);
        NativeKeyboard.setUseSystemColors(true);
        NativeKeyboard.setSendIcon(null);
        NativeKeyboard.setSendIconRotation(0f);
    }

    /**
     * Shows the bar, lets the UI thread run, and returns the decor view's front child.
     */
    private FrameLayout show(String prompt, String current) {
        NativeKeyboard.showNativeInput(prompt, current);
        shadowOf(Looper.getMainLooper()).idle();
        return bar();
    }

    /** The bar is brought to the front of the decor view. */
    private FrameLayout bar() {
        return (FrameLayout) decor.getChildAt(decor.getChildCount() - 1);
    }

    /** What reached the game, as "receiver.method(message)". */
    private static List<String> messages() {
        List<String> out = new ArrayList<>();
        // Only lines under UnityPlayer.TAG count. The log keeps growing until ShadowLog.clear, so
        // a test that checks for no messages clears it first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) out.add(item.msg);
        return out;
    }

    private static String lastMessage() {
        List<String> all = messages();
        // Null when nothing was sent, which keeps an assertEquals readable instead of throwing.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds, so at density 1 dp(52) is 52, and at density 2.625
        // dp(8) is 21.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private int softInputMode() {
        return activity.getWindow().getAttributes().softInputMode;
    }

    private boolean keyboardShown() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return shadowOf(imm).isSoftInputVisible();
    }

    /** Calls as the engine does, from its own thread, then lets the UI thread run. */
    private static void fromEngineThread(Runnable call) throws Throwable {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame is laid out
        Throwable[] thrown = new Throwable[1];
        // Anything thrown on the engine thread, assertion errors included, is kept in a one-slot
        // array so that it can be rethrown on the test thread; JUnit would not see it otherwise.
        // The array is used because a lambda can only capture effectively final locals.
        Thread engine = new Thread(() -> { try { call.run(); } catch (Throwable t) { thrown[0] = t; } });
        engine.start();
        // After join the write to thrown[0] is visible here, and the call has finished before the
        // looper runs.
        engine.join();
        if (thrown[0] != null) throw thrown[0];
        // Runs whatever the engine-thread call queued for the UI thread, so its effect can be
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int iconOf(ImageView send) {
        return shadowOf(send.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showAddsTheBarAtTheWindowBottomOnce() {
        int children = decor.getChildCount();
        FrameLayout bar = show("Your name", "Ann");
        EditText field = find(bar, EditText.class);

        assertSame(decor, bar.getParent());
        // Two views are added: the touch guard and the bar.
        assertEquals(children + 2, decor.getChildCount()); // the touch guard and the bar
        assertEquals("Your name", field.getHint().toString());
        assertEquals("Ann", field.getText().toString());
        // While the bar is up, the window neither resizes nor pans for the keyboard, and asks for
        // the keyboard to be visible.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE, softInputMode());
        assertTrue(keyboardShown());
        assertTrue(field.hasFocus());
        int inset = decor.getRootWindowInsets().getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).bottom;
        // The bar's top should sit 52dp plus the bottom inset of the system bars and cutout above
        // the window bottom, within 1px. For example, a window 800 high at density 1 with no inset
        // gives 748.
        assertEquals(decor.getHeight() - dp(52) - inset, bar.getY(), 1f);

        // Showing again while the bar is up reuses it and keeps the text already in it, ignoring
        // the new current text.
        show("Other", "text");
        assertSame(bar, bar());
        assertEquals(children + 2, decor.getChildCount());
        assertEquals("Ann", field.getText().toString());
    }

    @Test
    public void editsGoToTheRegisteredReceiver() {
        // An empty receiver name falls back to KeyboardListener.
        NativeKeyboard.registerReceiver("");
        EditText field = find(show("", ""), EditText.class);
        field.append("hi");
        // Every edit reports the whole text, not just what was added.
        assertEquals("KeyboardListener.OnNativeTextChanged(hi)", lastMessage());

        NativeKeyboard.registerReceiver("Chat");
        // Changing the receiver takes effect on a bar that is already up.
        field.append("!");
        assertEquals("Chat.OnNativeTextChanged(hi!)", lastMessage());
    }

    @Test
    public void sendButtonAndDoneSendTheTextAndKeepTheBar() {
        FrameLayout bar = show("", "see you");
        EditText field = find(bar, EditText.class);

        find(bar, ImageView.class).performClick();
        assertEquals("KeyboardListener.OnNativeSend(see you)", lastMessage());

        ShadowLog.clear();
        // Only IME_ACTION_DONE sends; other editor actions such as GO send nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(messages().isEmpty());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("KeyboardListener.OnNativeSend(see you)", lastMessage());
        assertSame(decor, bar.getParent());
    }

    @Test
    public void hideRemovesTheBarRestoresTheModeAndTellsTheGame() {
        int children = decor.getChildCount();
        // A mode set before the bar is shown must come back once it is hidden.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        FrameLayout first = show("", "");

        NativeKeyboard.hideNativeInput();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(first.getParent());
        assertEquals(children, decor.getChildCount());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, softInputMode());
        assertFalse(keyboardShown());
        assertEquals("KeyboardListener.OnNativeOverlayHidden()", lastMessage());

        // After a hide, the next show builds a new bar instead of reusing the old one.
        FrameLayout second = show("", "");
        assertNotSame(first, second);
        assertSame(decor, second.getParent());
        // hideOverlayOnly also removes the bar and restores the mode; no message is checked here.
        NativeKeyboard.hideOverlayOnly();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(second.getParent());
        assertEquals(children, decor.getChildCount());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, softInputMode());
    }

    @Test
    @Config(instrumentedPackages = "com.ixmelio") // so that its clock is the looper's
    public void backClosesTheBarOnlyOnceItHasBeenUpFor250ms() {
        FrameLayout bar = show("", "");
        EditText field = find(bar, EditText.class);
        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // Back is consumed even within the first 250ms, where it leaves the bar up.
        assertTrue(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, backUp));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(decor, bar.getParent());

        // Advancing exactly 250ms is enough, so the limit includes 250ms itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, backUp));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(bar.getParent());
        assertEquals("KeyboardListener.OnNativeOverlayHidden()", lastMessage());
    }

    @Test
    public void aTouchMoreThan8dpAboveTheBarClosesIt() {
        FrameLayout bar = show("", "");
        // Touches from this line downward keep the bar. With the bar at 748 and density 1, the
        // limit is 740: a touch at 740 keeps the bar and one at 739 closes it.
        float limit = bar.getY() - dp(8);

        // A touch on the bar itself does not close it.
        touch(bar.getY() + 1);
        touch(limit);
        assertSame(decor, bar.getParent());

        touch(limit - 1);
        assertNull(bar.getParent());
        assertEquals("KeyboardListener.OnNativeOverlayHidden()", lastMessage());
    }

    private void touch(float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at x 10 go through the decor view, where the touch guard receives them.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void silentTextIsNotReportedButTheNextEditIs() {
        EditText field = find(show("", "a"), EditText.class);
        ShadowLog.clear();

        // The silent set replaces the text, and with true puts the cursor at the end, here 5,
        // without telling the game.
        NativeKeyboard.setNativeTextSilently("hello", true);
        assertEquals("hello", field.getText().toString());
        assertEquals(5, field.getSelectionEnd());
        field.setSelection(0);
        // The cursor goes back to the end even when the text is unchanged.
        NativeKeyboard.setNativeTextSilently("hello", true);
        assertEquals(5, field.getSelectionStart());
        assertTrue(messages().isEmpty());

        // The next real edit is reported again, with the full text.
        field.append("!");
        assertEquals("KeyboardListener.OnNativeTextChanged(hello!)", lastMessage());
    }

    private static void assertColors(FrameLayout bar, int bg, int fieldBg, int text, int hint, int sendBg) {
        EditText field = find(bar, EditText.class);
        // The bar's color is read from its first child's background, and the field and send button
        // from their GradientDrawable fills.
        assertEquals(bg, ((ColorDrawable) bar.getChildAt(0).getBackground()).getColor());
        assertEquals(fieldBg, ((GradientDrawable) field.getBackground()).getColor().getDefaultColor());
        assertEquals(text, field.getCurrentTextColor());
        assertEquals(hint, field.getCurrentHintTextColor());
        assertEquals(sendBg, ((GradientDrawable) find(bar, ImageView.class).getBackground())
                .getColor().getDefaultColor());
    }

    @Test
    public void setColorsOverridesTheSystemPaletteUntilItIsBroughtBack() {
        FrameLayout bar = show("", "");
        // The day system palette.
        assertColors(bar, 0xFFFFFFFF, 0xFFF2F2F7, 0xFF111111, 0x66000000, 0xFF1E88E5);

        NativeKeyboard.setColors(0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005);
        assertColors(bar, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005);
        // Bringing back system colors repaints a bar that is already up.
        NativeKeyboard.setUseSystemColors(true);
        assertColors(bar, 0xFFFFFFFF, 0xFFF2F2F7, 0xFF111111, 0x66000000, 0xFF1E88E5);

        NativeKeyboard.hideOverlayOnly();
        // Colors set while no bar is up apply to the next bar.
        NativeKeyboard.setColors(0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005);
        assertColors(show("", ""), 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005);
        NativeKeyboard.hideOverlayOnly();
        NativeKeyboard.setUseSystemColors(true);
        assertColors(show("", ""), 0xFFFFFFFF, 0xFFF2F2F7, 0xFF111111, 0x66000000, 0xFF1E88E5);
    }

    @Test
    @Config(qualifiers = "night")
    public void systemColorsFollowNightMode() {
        // The night qualifier switches the system palette to the dark values; the send button
        // stays the same blue.
        assertColors(show("", ""), 0xFF1E1E1E, 0xFF2A2A2A, 0xFFFFFFFF, 0x88FFFFFF, 0xFF1E88E5);
    }

    @Test
    public void sendIconAndRotationApplyNowAndToLaterBars() throws Throwable {
        ImageView send = find(show("", ""), ImageView.class);
        assertEquals(SEND_ICON, iconOf(send));

        // A resource id applies at once to the live bar.
        NativeKeyboard.setSendIconResId(android.R.drawable.ic_menu_send);
        assertEquals(android.R.drawable.ic_menu_send, iconOf(send));
        // An icon is also found by its drawable name; an unknown name leaves the icon that is
        // showing.
        NativeKeyboard.setSendIcon("send_icon");
        assertEquals(SEND_ICON, iconOf(send));
        NativeKeyboard.setSendIcon("no_such_icon");
        assertEquals(SEND_ICON, iconOf(send));
        NativeKeyboard.setSendIconRotation(90f);
        assertEquals(90f, send.getRotation(), 0f);
        // The same calls made from another thread also land on the live bar once the looper has
        // run.
        fromEngineThread(() -> NativeKeyboard.setSendIconResId(android.R.drawable.ic_menu_send));
        assertEquals(android.R.drawable.ic_menu_send, iconOf(send));
        fromEngineThread(() -> NativeKeyboard.setSendIcon("send_icon"));
        assertEquals(SEND_ICON, iconOf(send));
        NativeKeyboard.setSendIcon(null);
        assertEquals(SEND_ICON, iconOf(send));

        NativeKeyboard.hideOverlayOnly();
        NativeKeyboard.setSendIconResId(SEND_ICON);
        send = find(show("", ""), ImageView.class);
        assertEquals(SEND_ICON, iconOf(send));
        // The rotation set earlier carries over to a new bar, since nothing reset it in between.
        assertEquals(90f, send.getRotation(), 0f);

        NativeKeyboard.hideOverlayOnly();
        NativeKeyboard.setSendIcon("no_such_icon");
        assertEquals(android.R.drawable.ic_menu_send, iconOf(find(show("", ""), ImageView.class)));
    }

    @Test
    public void debugSendReachesTheReceiver() {
        NativeKeyboard.registerReceiver("Probe");
        // A null message arrives as an empty one, so the line ends in "()".
        NativeKeyboard.debugSend("OnPing", null);
        assertEquals("Probe.OnPing()", lastMessage());
    }
}
