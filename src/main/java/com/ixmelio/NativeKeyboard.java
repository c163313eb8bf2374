/*
 * Shows a single-line text bar with a send button over the current Unity activity, keeps it just
 * above the soft keyboard, and reports edits, sends and dismissal to a Unity GameObject through
 * UnitySendMessage. showNativeInput builds the views on the UI thread, adds a full-window touch
 * guard, attaches the bar to the decor view, and then repositions it through a burst of delayed
 * posts plus a window-insets listener. hideNativeInput asks the IME to close and tears everything
 * down through hideOverlayOnlyInternal, which restores the saved soft input mode and clears the
 * static view references. All state is static, and showNativeInput returns early while sContainer
 * is non-null, so only one bar exists at a time. The public setters store their values first and
 * then apply them on the UI thread only when the views already exist, so they can be called before
 * or during display.
 */
package com.ixmelio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class NativeKeyboard {
    // ------- constants -------
    private static final String TAG = "NIOKB";
    /**
     * Bound to the main looper, so every delayed reposition, surface push and IME retry runs on
     * the UI thread no matter which thread scheduled it.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    // 送信アイコンの既定回転角
    private static final float DEF_SEND_ROT_DEG = 0f;

    // ------- state -------
    private static FrameLayout sContainer; // 入力バー本体
    private static View sBg;               // 背景View（個別色をUI側で指定）
    private static EditText sEdit;         // 入力フィールド
    private static ImageView sSend;        // 送信ボタン
    private static String sGoName = "KeyboardListener"; // 通知先GameObject
    private static float sPlaneDeg = DEF_SEND_ROT_DEG;   // 送信アイコンの回転角（Inspector同期）
    /**
     * Soft input mode saved by showNativeInput before it is changed; -1 means nothing is saved,
     * and hideOverlayOnlyInternal restores and resets it only when it is not -1.
     */
    private static int sPrevSoftInputMode = -1;
    /**
     * Time of the last show, read by BackAwareEditText to swallow a Back press arriving within 250
     * ms of showing.
     */
    private static long sShownAtMs = 0L;

    /**
     * Raised by setNativeTextSilently around its setText call so the TextWatcher does not echo
     * programmatic text back to Unity as a user edit.
     */
    private static boolean sSuppressCallbacks = false; // ★ プログラム設定中のTextWatcherを抑制

    // ★ IME表示とみなす最小高さ（dp単位）
    private static final int MIN_IME_DP = 24;

    // ★ 背景の色は Inspector（UI側スクリプト）で上書きできるように保持しておく
    //   既定はシステムテーマから決め打ち（必要なら上書き可）
    private static boolean sUseSystemColors = true;

    // 個別色（UI側で上書きされる場合の既定）
    private static int sColorBg = 0;
    /**
     * The custom colors stay 0 until setColors runs; as ARGB, 0 is fully transparent, so turning
     * system colors off without setColors leaves those parts invisible.
     */
    private static int sColorFieldBg = 0;
    private static int sColorText = 0;
    private static int sColorHint = 0;
    private static int sColorSendBg = 0;

    // 送信アイコンの見た目（Inspectorからの上書き可能）
    private static String sSendIconName = null;  // drawableリソース名
    /**
     * An explicit resource id wins over sSendIconName when the bar is built; 0 means none, and the
     * two icon setters clear each other's value.
     */
    private static int sSendIconResId = 0;
    /**
     * Bar height in dp, used as the placement height until the container has been measured and
     * reports a real height.
     */
    private static final int CONTAINER_H_DP = 52;
    private static final int FIELD_H_DP = 44;

    // ===== Overlay(Panel) 制御 =====
    private static boolean sUsePanelOverlay = false;       // 使うかどうかはInspectorからのオプション
    /**
     * Set to true only by attachAsPanel after WindowManager accepts the view; it picks the
     * coordinate system for placement and the removal path in hideOverlayOnlyInternal.
     */
    private static boolean sUsingPanel = false;            // 実際にパネルで表示中か
    private static WindowManager sWm = null;
    private static WindowManager.LayoutParams sWmLp = null;

    private static final long HIDE_MS = 0;                    // フェードなし

    /**
     * Decor view captured when the bar is shown and nulled on hide; on API 30+ imeInsetWindow and
     * placeForDecor read insets only through it.
     */
    private static View sRoot; // decorView

    /**
     * Non-null while the outside-tap catcher is attached, which also stops addTouchGuard from
     * adding a second one.
     */
    private static View sTouchGuard;

// ---------- utils ----------
    private static Activity act() { return UnityPlayer.currentActivity; }

    /**
     * Falls back to a density of 3 if the resources cannot be read.
     */
    private static float density(Activity a) {
        try { return a.getResources().getDisplayMetrics().density; } catch (Throwable t) { return 3f; }
    }
    /**
     * Rounds dp to pixels, e.g. 52 dp at density 2.75 gives 143 px; with no activity the value is
     * returned unchanged and used as pixels.
     */
    private static int dp(Activity a, int v) { return a == null ? v : Math.round(v * density(a)); }

    /**
     * Reads the display metrics height, falls back to the Display object's metrics, and returns 0
     * if both fail.
     */
    private static int screenH(Activity a) {
        if (a == null) return 0;
        try { return a.getResources().getDisplayMetrics().heightPixels; }
        catch (Throwable t) {
            try {
                DisplayMetrics dm = new DisplayMetrics();
                @SuppressWarnings("deprecation")
                android.view.Display d = a.getWindowManager().getDefaultDisplay();
                d.getMetrics(dm);
                return dm.heightPixels;
            } catch (Throwable ignore) { return 0; }
        }
    }

    // ウィンドウ（decorView）高さを優先して取得（dp配置は常にこの座標系で）
    private static int windowH() {
        try {
            if (sRoot != null) {
                int h = sRoot.getHeight();
                if (h > 0) return h;
                View r = sRoot.getRootView();
                if (r != null && r.getHeight() > 0) return r.getHeight();
            }
            Activity a = act();
            if (a == null) return 0;
            View decor = a.getWindow().getDecorView();
            if (decor != null && decor.getHeight() > 0) return decor.getHeight();
            return screenH(a);
        } catch (Throwable t) { return 0; }
    }

    /**
     * True only when the configuration's night bit is set; a null activity or any error counts as
     * light.
     */
    private static boolean isDark(Activity a) {
        if (a == null) return false;
        try {
            int mode = a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return mode == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable t) { return false; }
    }

    /**
     * A null message is sent as an empty string, and failures are logged rather than thrown so
     * that UI-thread callers keep running.
     */
    private static void sendToUnity(String method, String msg) {
        try { UnityPlayer.UnitySendMessage(sGoName, method, msg == null ? "" : msg); }
        catch (Throwable t) { Log.w(TAG, "UnitySendMessage failed: " + t); }
    }

    /**
     * The radius is converted from dp when an activity is available and used as raw pixels
     * otherwise; on any exception a plain drawable with no color is returned.
     */
    private static GradientDrawable roundedRect(int argb, int radiusDp) {
        try {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(argb);
            Activity a = act();
            gd.setCornerRadius(a == null ? radiusDp : dp(a, radiusDp));
            return gd;
        } catch (Throwable t) {
            return new GradientDrawable();
        }
    }

    // ナビゲーションバー（3ボタン等）安定高さ
    private static int stableBottomInset(Activity a) {
        if (a == null) return 0;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                WindowInsets wins = a.getWindow().getDecorView().getRootWindowInsets();
                if (wins != null) {
                    android.graphics.Insets sb =
                            wins.getInsets(WindowInsets.Type.systemBars());
                    return sb.bottom; // 3ボタンならナビバーの高さ
                }
            } catch (Throwable ignore) {}
        } else {
            try {
                WindowInsets wins = a.getWindow().getDecorView().getRootWindowInsets();
                if (wins != null) {
                    int stable = wins.getStableInsetBottom();
                    if (stable > 0) return stable; // 3ボタン想定
                }
            } catch (Throwable ignore) {}
            try {
                int resId = a.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resId > 0) return a.getResources().getDimensionPixelSize(resId);
            } catch (Throwable ignore) {}
        }
        return 0;
    }

    // ---------- UI helpers ----------
    private static void applyColorsToViews(Activity a, boolean dark) {
        int bg, fieldBg, text, hint, sendBg;
        if (sUseSystemColors) {
            // システムテーマ準拠（必要なら変えてもOK）
            bg      = dark ? 0xFF1E1E1E : 0xFFFFFFFF;
            fieldBg = dark ? 0xFF2A2A2A : 0xFFF2F2F7;
            text    = dark ? 0xFFFFFFFF : 0xFF111111;
            hint    = dark ? 0x88FFFFFF : 0x66000000;
            // The send button background is the same blue in light and dark themes.
            sendBg  = 0xFF1E88E5; // 送信ボタンはやや強調色
        } else {
            // Inspectorで上書きされた色を使う
            bg      = sColorBg;
            fieldBg = sColorFieldBg;
            text    = sColorText;
            hint    = sColorHint;
            sendBg  = sColorSendBg;
        }
        try {
            if (sBg != null)    sBg.setBackgroundColor(bg);
            if (sEdit != null) {
                sEdit.setTextColor(text);
                sEdit.setHintTextColor(hint);
                sEdit.setBackground(roundedRect(fieldBg, 10));
            }
            if (sSend != null) {
                sSend.setBackground(roundedRect(sendBg, 12));
                // アイコン着色はしない（PNGの色を尊重）
                sSend.setImageTintList(null);
            }
        } catch (Throwable ignore) {}
    }

    // ===== SurfaceView を“常に背面”へ押し下げる =====
    private static void pushSurfaceViewsBehindUi(Activity a) {
        // Any SurfaceView found has its on-top and media-overlay z-ordering cleared and its
        // elevation zeroed so that ordinary views such as the bar can draw above it; the content
        // pass covers a subtree of the decor again.
        try {
            View decor = a.getWindow().getDecorView();
            adjustSvsRecursive(decor);

            // 念のため content 直下も
            ViewGroup content = a.findViewById(android.R.id.content);
            if (content != null) adjustSvsRecursive(content);
        } catch (Throwable t) {
            Log.w(TAG, "pushSurfaceViewsBehindUi: " + t);
        }
    }

    // ===== 子を再帰的に走査してSurfaceViewを操作 =====
    private static void adjustSvsRecursive(View v) {
        // Walks the tree depth first; each setter is guarded separately so that one failure does
        // not stop the others.
        if (!(v instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = vg.getChildAt(i);
            if (c instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView) c;

                try { sv.setZOrderOnTop(false); } catch (Throwable ignore) {}
                try { sv.setZOrderMediaOverlay(false); } catch (Throwable ignore) {}
                try { sv.setElevation(0f); } catch (Throwable ignore) {}
                try { sv.setTranslationZ(0f); } catch (Throwable ignore) {}
            }
            adjustSvsRecursive(c);
        }
    }

    // ===== 表示後の間欠再配置でもう一度“押し下げ”を適用 =====
    private static void reassertSurfaceOrder() {
        // Schedules six more passes at 0, 80, 160, 240, 320 and 400 ms, all against the activity
        // captured here.
        Activity a = act(); if (a == null) return;
        for (int i = 0; i < 6; i++) {
            sHandler.postDelayed(() -> pushSurfaceViewsBehindUi(a), 80 * i);
        }
    }

    // ========= IME可視判定（API差吸収・透過IME対応） =========
    private static int imeInsetWindow() { // window座標のIME高さ(px)
        // Returns the IME height in window pixels, or 0 when it is below MIN_IME_DP. On API 30+ it
        // uses the root's ime inset and returns 0 if the root has no insets. Below 30 it subtracts
        // the stable inset from the system window inset, then falls back to the visible frame: for
        // example, root 2400 and visible bottom 1500 hide 900 px, and minus a 126 px nav bar that
        // leaves 774, which exceeds 24 dp (66 px at 2.75).
        Activity a = act(); if (a == null) return 0;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsets ins = (sRoot != null) ? sRoot.getRootWindowInsets() : null;
                if (ins != null) {
                    android.graphics.Insets ime = ins.getInsets(WindowInsets.Type.ime());
                    int h = ime.bottom;
                    return (h >= dp(a, MIN_IME_DP)) ? h : 0;
                }
            } else {
                try {
                    WindowInsets ins = a.getWindow().getDecorView().getRootWindowInsets();
                    if (ins != null) {
                        int vis = ins.getSystemWindowInsetBottom();
                        int stable = ins.getStableInsetBottom();
                        int h = Math.max(0, vis - stable);
                        if (h >= dp(a, MIN_IME_DP)) return h;
                    }
                } catch (Throwable ignore) {}

                Rect vis = new Rect();
                View root = (sRoot != null) ? sRoot.getRootView() : null;
                if (root != null) {
                    root.getWindowVisibleDisplayFrame(vis);
                    int visBottom = vis.bottom;
                    int rootH = root.getHeight();
                    int hidden = Math.max(0, rootH - visBottom);
                    int inset = hidden - stableBottomInset(a);
                    int imeVis = (inset > 0) ? inset : 0;
                    if (imeVis >= dp(a, MIN_IME_DP)) return imeVis;
                }
            }
        } catch (Throwable ignore) {}
        return 0;
    }

    /**
     * Calls InputMethodManager.getInputMethodWindowVisibleHeight by reflection; if the method is
     * missing, blocked, or returns something other than an Integer, the result is 0.
     */
    private static int imeVisibleHeightScreen() { // 画面座標の「IME高さ」(px)
        Activity a = act(); if (a == null) return 0;
        try {
            InputMethodManager imm = (InputMethodManager)
                    a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return 0;
            java.lang.reflect.Method m = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
            Object res = m.invoke(imm);
            if (res instanceof Integer) {
                int h = Math.max(0, (Integer) res);
                return (h >= dp(a, MIN_IME_DP)) ? h : 0;
            }
        } catch (Throwable ignore) {}
        return 0;
    }

    /**
     * Returns the screen-coordinate bottom of the visible display frame, or 0 when no root has
     * been captured or the call fails.
     */
    private static int visibleBottomScreenPx() { // 可視領域の下端(screen座標)
        try {
            if (sRoot == null) return 0;
            Rect vis = new Rect();
            View root = sRoot.getRootView();
            ((root != null) ? root : sRoot).getWindowVisibleDisplayFrame(vis);
            return vis.bottom; // 画面座標の下端
        } catch (Throwable t) { return 0; }
    }

    // ---------- 追従配置（4段階フォールバック：立ち上がり追従強化） ----------
    // facts:
    //   • window下端 B(window) = windowH()
    //   • ime高さ k(window)    = imeInsetWindow()
    // 期待top(window) = B(window) - k(window) - barH
    private static void placeForDecor() {
        Activity a = act();
        if (a == null || sContainer == null) return;

        int barH    = (sContainer.getHeight() > 0) ? sContainer.getHeight() : dp(a, CONTAINER_H_DP);
        int winH    = windowH();               // ★ dp配置は常にwindow高さ

        if (Build.VERSION.SDK_INT >= 30) {
            try {
                WindowInsets wins = (sRoot != null) ? sRoot.getRootWindowInsets() : null;
                if (wins != null) {
                    android.graphics.Insets imeIn = wins.getInsets(WindowInsets.Type.ime());
                    android.graphics.Insets sbIn  = wins.getInsets(
                            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    int k = (imeIn.bottom >= dp(a, MIN_IME_DP)) ? imeIn.bottom : sbIn.bottom;
                    int y = Math.max(0, winH - barH - k);
                    applyYIfChanged(y);
                    return;
                }
            } catch (Throwable ignore) {}
        }

        // The legacy path treats the IME as shown if either the visible-frame gap or
        // imeInsetWindow reaches MIN_IME_DP.
        int visBottomScreen = visibleBottomScreenPx();
        int imeWinH = imeInsetWindow(); // 透過IME対応の window 側IME高さ

        boolean keyboardVisibleScreen = false;
        if (visBottomScreen > 0) {
            int hiddenInWin = Math.max(0, winH - visBottomScreen);
            keyboardVisibleScreen = (hiddenInWin >= dp(a, MIN_IME_DP));
        }
        boolean keyboardVisibleWin = (imeWinH >= dp(a, MIN_IME_DP));
        boolean showWinIme = keyboardVisibleScreen || keyboardVisibleWin;

        int y;
        if (showWinIme && visBottomScreen > 0) {
            // Places the bar directly above the visible frame, clamped so it never sits below the
            // window bottom; a visible bottom of 1500 with a 143 px bar gives 1357.
            y = Math.max(0, Math.min(winH - barH, visBottomScreen - barH)); // 実IMEの直上
        } else if (showWinIme) {
            y = Math.max(0, winH - barH - imeWinH);           // 取得失敗→window方式（透過IME含む）
        } else {
            // With no keyboard detected, the bar rests on top of the navigation bar inset.
            y = Math.max(0, winH - barH - stableBottomInset(a)); // IME非表示：3ボタン直上
        }
        applyYIfChanged(y);
    }

    /**
     * Uses the same three-way choice as placeForDecor's legacy branch, measured against the screen
     * height and the reflection-based IME height instead of window values.
     */
    private static void placeForPanel() {
        Activity a = act();
        if (a == null || sContainer == null) return;

        int barH    = (sContainer.getHeight() > 0) ? sContainer.getHeight() : dp(a, CONTAINER_H_DP);
        int screenH = screenH(a);              // ★ pxの物差し

        int visBottomScreen = visibleBottomScreenPx();
        int imeScreenH = imeVisibleHeightScreen();

        boolean keyboardVisibleScreen = false;
        if (visBottomScreen > 0) {
            int hiddenInScreen = Math.max(0, screenH - visBottomScreen);
            keyboardVisibleScreen = (hiddenInScreen >= dp(a, MIN_IME_DP));
        }
        boolean keyboardVisibleApi = (imeScreenH >= dp(a, MIN_IME_DP));
        boolean showIme = keyboardVisibleScreen || keyboardVisibleApi;

        int y;
        if (showIme && visBottomScreen > 0) {
            y = Math.max(0, Math.min(screenH - barH, visBottomScreen - barH));
        } else if (showIme) {
            y = Math.max(0, screenH - barH - imeScreenH);
        } else {
            y = Math.max(0, screenH - barH - stableBottomInset(a));
        }
        applyYIfChanged(y);
    }

    /**
     * Picks the placement routine that matches how the bar is attached.
     */
    private static void placeAtBottomConsideringIme() {
        if (sUsingPanel) {
            placeForPanel();   // 画面座標 & addView 前提
        } else {
            placeForDecor();   // window座標 & decor貼り付け
        }
    }

    /**
     * Posts 30 placements at 16 ms steps (0 to 464 ms) plus one at 600 ms to follow the keyboard
     * as it slides in; once hide nulls sContainer, the remaining posts return without doing
     * anything.
     */
    private static void startFollowTicker() {
        // ★ 16ms間隔で30回再配置し、600ms後にもう一度
        for (int i = 0; i < 30; i++) sHandler.postDelayed(NativeKeyboard::placeAtBottomConsideringIme, 16 * i);
        sHandler.postDelayed(NativeKeyboard::placeAtBottomConsideringIme, 600);
    }

    // ---------- Overlay(Panel) ユーティリティ ----------
    public static void setUsePanelOverlay(boolean usePanel) {
        sUsePanelOverlay = usePanel;
    }

    private static void attachAsPanel(Activity a) {
        try {
            sWm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);

            // Gravity で親ウィンドウ座標と window 座標を同一化
            int W = WindowManager.LayoutParams.MATCH_PARENT;
            int H = dp(a, CONTAINER_H_DP);
            int type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL; // 親ウィンドウに従属
            int flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |    // IME可
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            sWmLp = new WindowManager.LayoutParams(W, H, type, flags, PixelFormat.TRANSLUCENT);
            sWmLp.gravity = Gravity.START | Gravity.TOP; // 親と同じ座標系
            sWmLp.x = 0;
            sWmLp.y = Math.max(0, screenH(a) - dp(a, CONTAINER_H_DP)); // 画面下端

            sWmLp.token = a.getWindow().getDecorView().getWindowToken();

            sWmLp.softInputMode =
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

            sWm.addView(sContainer, sWmLp);
            sUsingPanel = true;
        } catch (Throwable t) {
            Log.w(TAG, "attachAsPanel failed, fallback to decor: " + t);
            sUsingPanel = false;
            sWm = null; sWmLp = null;
            try {
                ((ViewGroup) sRoot).addView(sContainer);
                sContainer.bringToFront();
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Removes the view from WindowManager only when it was attached as a panel, but always resets
     * the panel fields.
     */
    private static void detachPanelIfAny() {
        if (sUsingPanel && sWm != null && sContainer != null) {
            try { sWm.removeViewImmediate(sContainer); } catch (Throwable ignore) {}
        }
        sUsingPanel = false;
        sWm = null;
        sWmLp = null;
    }
    // 入力バーの“現在のY（= 上端）”を統一して取得（座標系に依存しない）
    private static float currentBarTopY() {
        // Float.MAX_VALUE when no bar exists, which makes every touch count as outside. Panel
        // placement is measured in layout-param y and decor placement in view Y.
        if (sContainer == null) return Float.MAX_VALUE;
        // Panel（画面座標）ならLayoutParams.yが上端、
        // Decor（window座標）ならViewのYが上端
        if (sUsingPanel && sWmLp != null) return sWmLp.y;
        return sContainer.getY();
    }

    // ===== タッチ・ガード：入力バー外の“外クリック”だけ捕まえて閉じる =====
    private static void addTouchGuard(Activity a) {
        // The guard fills the decor view and is added before the bar, so the bar stacks above it.
        // On ACTION_DOWN above the bar top minus 8 dp (for example, bar top 1357 and 22 px give
        // 1335), it hides the input and consumes the touch; any other event returns false and goes
        // on to the guard's own view handling.
        try {
            if (sTouchGuard != null) return;
            ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
            View guard = new View(a);
            guard.setClickable(true);
            guard.setOnTouchListener((v, ev) -> {
                if (ev.getAction() != MotionEvent.ACTION_DOWN) return false;
                // 入力バーより上（=外側）をタッチした瞬間に閉じる
                float topY = currentBarTopY();
                if (ev.getY() < topY - dp(a, 8)) {
                    // バー外 → 閉じる（イベントは吸ってOK：外で遷移させない）
                    hideNativeInput();
                    return true;
                }
                // バー側はスルー（入力バー/送信ボタンは自前で処理）
                return false;
            });
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(guard, lp);
            sTouchGuard = guard;
        } catch (Throwable t) {
            Log.w(TAG, "addTouchGuard: " + t);
        }
    }

    /**
     * Detaches the guard from whatever parent it has and always clears the reference, even if
     * removal throws.
     */
    private static void removeTouchGuard() {
        try {
            if (sTouchGuard != null) {
                ViewGroup p = (ViewGroup) sTouchGuard.getParent();
                if (p != null) p.removeView(sTouchGuard);
            }
        } catch (Throwable ignore) {}
        sTouchGuard = null;
    }

    // ---------- Unityから呼ばれるAPI（名前は互換維持） ----------
    public static void registerReceiver(String gameObjectName) {
        // A null or empty name falls back to the default receiver object.
        if (gameObjectName == null || gameObjectName.isEmpty()) gameObjectName = "KeyboardListener";
        sGoName = gameObjectName;
    }

    // デバッグ用：任意のメッセージをUnityへ送る
    public static void debugSend(String method, String text) {
        sendToUnity(method, text);
    }


    // ★ テキストをネイティブ側に静かにセット（TextWatcher抑制）
    //   - preserveCursor=true: カーソルを末尾に移動
    public static void setNativeTextSilently(String text, boolean preserveCursor) {
        // Runs on the UI thread and does nothing while no bar is shown, so the text is not kept
        // for a later show. Equal text skips setText, which keeps the current editing state. The
        // suppress flag is cleared afterwards even if setText throws, because the catch swallows
        // the exception.
        Activity a = act();
        if (a == null) return;
        a.runOnUiThread(() -> {
            if (sEdit == null) return;
            // 既に同一なら変更しない
            String cur = (sEdit.getText() != null) ? sEdit.getText().toString() : "";
            String next = (text == null) ? "" : text;
            if (cur.equals(next)) {
                if (preserveCursor) {
                    try { sEdit.setSelection(next.length()); } catch (Throwable ignore) {}
                }
                return;
            }

            // プログラム設定中はTextWatcher抑制フラグON
            sSuppressCallbacks = true;
            try {
                sEdit.setText(next);
                // preserveCursor 指定時は末尾に寄せる
                if (preserveCursor) sEdit.setSelection(next.length());
            } catch (Throwable ignore) {}
            sSuppressCallbacks = false;
        });
    }

    /**
     * The angle is stored even when there is no activity and is applied again when the next bar is
     * built.
     */
    public static void setSendIconRotation(float deg) {
        sPlaneDeg = deg;
        Activity a = act(); if (a == null) return;
        a.runOnUiThread(() -> { if (sSend != null) sSend.setRotation(sPlaneDeg); });
    }

    // 色設定（UI層から上書き）
    public static void setUseSystemColors(boolean useSystem) {
        sUseSystemColors = useSystem;
        Activity a = act(); if (a == null) return;
        a.runOnUiThread(() -> { if (sContainer != null) applyColorsToViews(a, isDark(a)); });
    }

    /**
     * Switches to custom colors, stores all five, and repaints a visible bar immediately.
     */
    public static void setColors(int bgArgb, int fieldBgArgb, int textArgb, int hintArgb, int sendBgArgb) {
        sUseSystemColors = false; // 手動に切り替え
        sColorBg = bgArgb;
        sColorFieldBg = fieldBgArgb;
        sColorText = textArgb;
        sColorHint = hintArgb;
        sColorSendBg = sendBgArgb;
        Activity a = act(); if (a == null) return;
        a.runOnUiThread(() -> { if (sContainer != null) applyColorsToViews(a, isDark(a)); });
    }

    // 送信アイコンの見た目指定
    public static void setSendIcon(String drawableName) {
        sSendIconName = drawableName;
        sSendIconResId = 0;
        Activity a = act(); if (a == null) return;
        a.runOnUiThread(() -> {
            // A null name, like an unknown one, keeps the current image.
            if (sSend != null && drawableName != null) {
                int id = a.getResources().getIdentifier(drawableName, "drawable", a.getPackageName());
                if (id != 0) sSend.setImageResource(id);
            }
        });
    }
    /**
     * A resId of 0 is not applied to a visible bar, and at the next show it leads to the app's
     * "send_icon" drawable or the platform icon, because the name was cleared.
     */
    public static void setSendIconResId(int resId) {
        sSendIconResId = resId;
        sSendIconName = null;
        Activity a = act(); if (a == null) return;
        a.runOnUiThread(() -> { if (sSend != null && resId != 0) sSend.setImageResource(resId); });
    }

    // ---------- 表示/非表示 ----------
    public static void showNativeInput(String prompt, String current) {
        // Builds the bar on the UI thread; a call made while a bar exists, or while the activity
        // is finishing, is ignored.
        Activity a = act();
        if (a == null) return;

        a.runOnUiThread(() -> {
            if (sContainer != null) return;
            if (a.isFinishing()) return;
            sShownAtMs = System.currentTimeMillis();

            // ★ 常に Decor 表示（Panel は使わない）
            sUsePanelOverlay = false; // 強制

            // ウィンドウはリサイズせず、IMEを表示状態に
            try {
                // Saved before being replaced so hideOverlayOnlyInternal can put the window back
                // the way it was.
                sPrevSoftInputMode = a.getWindow().getAttributes().softInputMode;
                a.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                );
            } catch (Throwable t) { Log.w(TAG, "setSoftInputMode: " + t); }

            final boolean dark = isDark(a);
            // Must be set before the surface pushes and any placement, since windowH and the inset
            // readers go through it.
            sRoot = a.getWindow().getDecorView();
            // 先に一度
            pushSurfaceViewsBehindUi(a);
            // その後も数回再適用
            reassertSurfaceOrder();

            // 追加直後から入力可能にするためフェード不要（即時表示）
            sContainer = new FrameLayout(a);
            // The bar's height is fixed to CONTAINER_H_DP; its vertical position comes from the
            // setY calls in placement, not from this gravity.
            FrameLayout.LayoutParams contLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(a, CONTAINER_H_DP)
            );
            contLp.gravity = Gravity.BOTTOM;
            sContainer.setLayoutParams(contLp);
            // A clickable bar keeps taps on its background from reaching the views beneath it.
            sContainer.setClickable(true);

            sBg = new View(a);
            FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            sContainer.addView(sBg, bgLp);
            sContainer.setAlpha(1f); // ★バーも表示時から不透明

            // The subclass intercepts Back before the IME sees it, so that Back closes the whole
            // bar.
            sEdit = new BackAwareEditText(a);
            sEdit.setHint(prompt == null ? "" : prompt);
            // Initial text is set before the TextWatcher is attached, so it is not reported to
            // Unity as an edit.
            sEdit.setText(current == null ? "" : current);
            sEdit.setSingleLine(true);
            sEdit.setMaxLines(1);
            sEdit.setGravity(Gravity.CENTER_VERTICAL); // 縦中央
            sEdit.setPadding(dp(a, 10), dp(a, 6), dp(a, 10), dp(a, 6));
            sEdit.setMinHeight(dp(a, FIELD_H_DP));
            sEdit.setIncludeFontPadding(true);
            // DONE is what the editor-action listener treats as send; NO_FULLSCREEN keeps the IME
            // from switching to its full-screen extract view, which would cover the bar.
            sEdit.setImeOptions(EditorInfo.IME_ACTION_DONE
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            sEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            FrameLayout.LayoutParams edLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(a, FIELD_H_DP)
            );
            edLp.gravity = Gravity.CENTER_VERTICAL; // ★ 縦中央で安定
            edLp.leftMargin = dp(a, 8);
            edLp.rightMargin = dp(a, 8);
            sContainer.addView(sEdit, edLp);

            sSend = new ImageView(a);
            sSend.setClickable(true);
            sSend.setFocusable(true);
            sSend.setBackground(roundedRect(0xFF1E88E5, 12));
            sSend.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            sSend.setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8));
            sSend.setRotation(sPlaneDeg);

            // Icon precedence is the explicit resource id, then the named drawable, then the app's
            // "send_icon" drawable, then the platform send icon.
            int iconId = sSendIconResId;
            if (iconId == 0) {
                if (sSendIconName != null) {
                    iconId = a.getResources().getIdentifier(sSendIconName, "drawable", a.getPackageName());
                } else {
                    iconId = a.getResources().getIdentifier("send_icon", "drawable", a.getPackageName());
                }
            }
            if (iconId == 0) iconId = android.R.drawable.ic_menu_send;
            sSend.setImageResource(iconId);
            sSend.setImageTintList(null); // 着色しない

            FrameLayout.LayoutParams sendLp = new FrameLayout.LayoutParams(
                    dp(a, 44),
                    dp(a, 44)
            );
            sendLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            sendLp.rightMargin = dp(a, 8);
            sContainer.addView(sSend, sendLp);

            // After layout, the field's right margin grows to 60 dp (44 button + 8 button margin +
            // 8 gap) so the text does not run under the send button.
            sContainer.post(() -> {
                try {
                    FrameLayout.LayoutParams elp = (FrameLayout.LayoutParams) sEdit.getLayoutParams();
                    elp.rightMargin = dp(a, 44 + 8 + 8);
                    sEdit.setLayoutParams(elp);
                } catch (Throwable ignore) {}
            });

            // 初期色適用
            applyColorsToViews(a, dark);

            // 入力イベント：プログラム設定中はコールバック抑制
            sEdit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // Each user edit sends the whole current text, not a diff.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (sSuppressCallbacks) return;
                    sendToUnity("OnNativeTextChanged", s != null ? s.toString() : "");
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            // Done sends the text but leaves the bar and keyboard open; closing happens only
            // through Back, an outside tap or hideNativeInput.
            sEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendToUnity("OnNativeSend", sEdit.getText().toString());
                    return true;
                }
                return false;
            });
            // A tap on the send button sends the same message as the IME Done action.
            sSend.setOnClickListener(v -> sendToUnity("OnNativeSend", sEdit.getText().toString()));

            // Added before the bar so the bar ends up above the guard in drawing and touch order.
            addTouchGuard(a);

            // ★ 画面に追加（Decor）
            try {
                ((ViewGroup) sRoot).addView(sContainer);
                try { sRoot.requestApplyInsets(); } catch (Throwable ignore) {}
                sContainer.bringToFront();
            } catch (Throwable t) {
                Log.w(TAG, "addView(decor): " + t);
            }

            // ★ 初期配置＋しばらく追従
            placeAtBottomConsideringIme();
            // Immediate placement uses the fallback height until the bar is measured; the ticker
            // then corrects the position as the size and keyboard settle.
            startFollowTicker();

            // ★ Windowインセットの変化でも都度再配置（回転・分割など）
            try {
                // Re-places the bar on every inset change and returns the insets unchanged;
                // hideOverlayOnlyInternal removes this listener.
                sRoot.setOnApplyWindowInsetsListener((v, insets) -> {
                    placeAtBottomConsideringIme();
                    return insets;
                });
            } catch (Throwable ignore) {}

            try {
                sContainer.setFocusable(true);
                sContainer.setFocusableInTouchMode(true);
                sEdit.setFocusableInTouchMode(true);
                sEdit.requestFocus();
                sEdit.requestFocusFromTouch();
                android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager)
                                a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(sEdit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                    // Escalates if the keyboard has not appeared: a forced show after 120 ms, then
                    // a toggle after 240 ms, each only while imeInsetWindow still reads 0.
                    sHandler.postDelayed(() -> {
                        if (imeInsetWindow() == 0) {
                            try { imm.showSoftInput(sEdit, android.view.inputmethod.InputMethodManager.SHOW_FORCED); }
                            catch (Throwable ignore) {}
                        }
                    }, 120);
                    sHandler.postDelayed(() -> {
                        // Skipped once the bar is hidden: the cleared root reads as no IME.
                        if (sContainer != null && imeInsetWindow() == 0) {
                            try {
                                imm.toggleSoftInput(
                                        android.view.inputmethod.InputMethodManager.SHOW_FORCED,
                                        0);
                            } catch (Throwable ignore) {}
                        }
                    }, 240);
                }
            } catch (Throwable t) { Log.w(TAG, "showSoftInput: " + t); }
        });
    }

    /**
     * Hides the IME through both the field's window token and the decor token, with a retry at 80
     * ms if an inset remains, then removes the overlay at once without waiting for the keyboard to
     * finish closing.
     */
    public static void hideNativeInput() {
        Activity a = act();
        if (a == null) return;
        a.runOnUiThread(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (sEdit != null) imm.hideSoftInputFromWindow(sEdit.getWindowToken(), 0);
                    View decor = a.getWindow().getDecorView();
                    if (decor != null) imm.hideSoftInputFromWindow(decor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    sHandler.postDelayed(() -> {
                        try {
                            if (imeInsetWindow() > 0) imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        } catch (Throwable ignore) {}
                    }, 80);
                }
            } catch (Throwable t) { Log.w(TAG, "hideSoftInputFromWindow: " + t); }

            try { hideOverlayOnlyInternal(); } catch (Throwable ignore) {}
        });
    }

    // MainThreadから Overlay だけ消す（必要なら外部から単独で呼べるように）
    public static void hideOverlayOnly() {
        // Removes the bar from the UI thread without sending any IME hide request.
        Activity a = act(); if (a == null) return;
        a.runOnUiThread(NativeKeyboard::hideOverlayOnlyInternal);
    }

    /**
     * Steps run in order: detach the guard, remove the bar, drop the inset listener, null the
     * views, restore the soft input mode, and notify Unity. Unity is notified even when nothing
     * was showing.
     */
    private static void hideOverlayOnlyInternal() {
        try {
            removeTouchGuard();
            if (sUsingPanel) {
                detachPanelIfAny(); // WindowManager から消す
            } else {
                if (sContainer != null) {
                    ViewGroup parent = (ViewGroup) sContainer.getParent();
                    if (parent != null) parent.removeView(sContainer);
                }
            }
            // Hands inset handling back to the decor view.
            if (sRoot != null) sRoot.setOnApplyWindowInsetsListener(null);
        } catch (Throwable t) { Log.w(TAG, "removeOverlayView: " + t); }

        // Nulling sContainer lets showNativeInput build a fresh bar and turns any pending
        // placement posts into no-ops.
        sContainer = null; sBg = null; sEdit = null; sSend = null; sRoot = null;

        try {
            Activity a = act();
            // The guard keeps a second hide from overwriting the mode with a stale value.
            if (a != null && sPrevSoftInputMode != -1) {
                a.getWindow().setSoftInputMode(sPrevSoftInputMode);
                sPrevSoftInputMode = -1;
            }
        } catch (Throwable ignore) {}

        sendToUnity("OnNativeOverlayHidden", "");
    }

    // ---------- 配置ヘルパ ----------
    private static boolean applyYIfChanged(float targetY) {
        // Ignores moves of 1 dp or less to avoid flicker; at density 2.75 the threshold is 3 px,
        // so a move from 1357 to 1359 is skipped.
        if (sContainer == null) return false;
        Activity a = act();
        // ★ フリッカー対策：1dp以下の変化は無視
        float eps = (a != null) ? dp(a, 1) : 1f;
        float cur = sContainer.getY();
        if (Math.abs(cur - targetY) > eps) {
            sContainer.setY(targetY);
            return true;
        }
        return false;
    }

    // ---------- 内部クラス ----------
    private static class BackAwareEditText extends EditText {
        public BackAwareEditText(Context ctx) { super(ctx); }
        /**
         * Back is handled on ACTION_UP; within 250 ms of showing it is swallowed without hiding,
         * and otherwise it hides the bar. Both paths return true, so the Back press goes no
         * further, while every other key keeps the default behavior.
         */
        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                long now = System.currentTimeMillis();
                if (now - sShownAtMs < 250) return true;
                hideNativeInput();
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
