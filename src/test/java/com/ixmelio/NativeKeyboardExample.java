/*
 * Drives NativeKeyboard the way a Unity game would: it builds an activity under Robolectric, shows
 * the input bar, types words into its field, clicks the send button and hides the bar. Along the
 * way it prints the bar's hint, text and position, and every message sent to the game. The
 * properties prompt, text and type set the hint, the starting text and the words typed. The find
 * helper is also used by NativeKeyboardTest.
 */
package com.ixmelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity game's part under Robolectric, and asserts nothing. Run it from the
 * project root with {@code mvn -B -q test -Dtest=NativeKeyboardExample -Dprompt=... -Dtext=...
 * -Dtype=...}.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeKeyboardExample {

    @Test
    public void play() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.stream = System.out; // every message that reaches the game, as it comes
        game.setContentView(new SurfaceView(game)); // Unity draws into a SurfaceView
        UnityPlayer.currentActivity = game;

        NativeKeyboard.registerReceiver("KeyboardListener");
        NativeKeyboard.showNativeInput(System.getProperty("prompt", "Say something"),
                System.getProperty("text", ""));
        // Runs the work queued on the main looper, so that the bar exists before the view tree is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = game.getWindow().getDecorView();
        // The bar is taken to be the decor view's last child, since showing it brings it to the
        // front.
        View bar = ((ViewGroup) decor).getChildAt(((ViewGroup) decor).getChildCount() - 1);
        EditText field = find(bar, EditText.class);
        System.out.println("hint: " + field.getHint());
        System.out.println("text: " + field.getText());
        System.out.println("top: " + bar.getY() + " of window height " + decor.getHeight());

        // Trimming and then splitting on runs of whitespace turns "  hello   world " into hello
        // and world; an empty property yields one empty word.
        for (String word : System.getProperty("type", "hello world").trim().split("\\s+")) {
            // A space goes in front of every word except one that lands in an empty field, so text
            // "Hi" and type "a b" give "Hi a b".
            field.append(field.length() == 0 ? word : " " + word);
        }
        find(bar, ImageView.class).performClick();
        NativeKeyboard.hideNativeInput();
        // Idles again so that the hide's queued work runs before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that class in the tree under v. */
    static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first in child order and checks v itself first, so a matching root
        // is returned as is.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Null when no view in the tree is of that class.
        return null;
    }
}
