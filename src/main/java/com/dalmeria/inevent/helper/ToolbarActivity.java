/*
 * Base activity whose setContentView override finds the common views by id, tints the toolbar
 * title, tab strip and status bar, and keeps the computed contrast colour that
 * onPrepareOptionsMenu later applies to menu items. The public fields expose these views to
 * subclasses and fragments, and any view missing from a layout stays null and is checked before
 * use. While the activity is resumed, a clipboard listener appends app attribution to copied text,
 * using a one-second lock so that its own rewrite, which fires the listener again, is left alone.
 * Activity results are also forwarded to an optional Facebook CallbackManager.
 */
package com.dalmeria.inevent.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.facebook.CallbackManager;

import java.lang.ref.WeakReference;

import mbanje.kurt.fabbutton.FabButton;

public class ToolbarActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public CoordinatorLayout coordinatorLayout;
    public TabLayout tablayout;
    public BottomNavigationView bottomBarNav;
    public FloatingActionButton fab;
    public FabButton fabWheel;
    public DrawerLayout mDrawerLayout;
    public FrameLayout mNavigationDrawerLayout;
    /**
     * Set in setContentView from the toolbar's ColorDrawable background; it stays null when the
     * background is not a plain colour, and then menu colorizing is skipped.
     */
    private Integer contrastForColor;
    public View rootView;
    private View toolbarShadow;
    protected View layoutEmpty;
    protected View layoutNoNetwork;
    public UnavailableContent unavailableContentHandler;
    public Fragment currentFragment;
    protected TextView textEmptyText;
    public Tracking tracking;
    public boolean toSendMessage = false;
    /**
     * Null by default; once assigned, onActivityResult forwards every result to it.
     */
    public CallbackManager fbCallbackManager = null;
    private ClipboardManager clipboardManager = null;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is rebuilt on every resume, with the clipboardManager assigned first.
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipChangedListener = new AppClipChangedListener(getApplication(), clipboardManager);
        // Any earlier listener was removed in onPause, which always runs before the activity
        // resumes again.
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed here so copied text is rewritten only while the activity is in the foreground;
        // onStop repeats the same removal.
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
    }


    /**
     * Empty here, so it does nothing unless a subclass overrides it.
     */
    public void setToolbarTitle(String toolbarTitle) {}
    public void setEmptyText(String emptyText) { if (textEmptyText != null) textEmptyText.setText(emptyText); }
    public void setToolbarSubtitle(String toolbarSubtitle) {}

    /**
     * The view fields are filled only when a layout goes through this override; layouts lacking an
     * id leave the matching field null.
     */
    @Override
    public void setContentView(int layoutResId) {

        super.setContentView(layoutResId);

        toolbar = findViewById(R.id.toolbar);
        tablayout = findViewById(R.id.tablayout);
        bottomBarNav = findViewById(R.id.bottomBar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        toolbarShadow = findViewById(R.id.toolbarShadow);
        if (toolbar != null) {
            try {
                // A toolbar tagged "inverse" keeps its own title colour; otherwise the title gets
                // ColorUtil's best contrast for the toolbar's background.
                if (toolbar.getTag() == null || !toolbar.getTag().toString().equals("inverse")) {
                    // A background that is not a ColorDrawable makes this cast throw, and the
                    // exception is swallowed, so the title keeps its default colour.
                    int toolbarBackground = ((ColorDrawable) toolbar.getBackground()).getColor();
                    contrastForColor = ColorUtil.getBestContrastForColor(this, toolbarBackground);
                    toolbar.setTitleTextColor(contrastForColor);
                }
            } catch (Exception exception) {
            }
            GlobalContents.setStatusBarColor(this,ColorUtil.calculatePrimaryDark(ContextCompat.getColor(this,R.color.actionBarBackground)));
            setSupportActionBar(toolbar);
        }
        // Runs even for an "inverse" toolbar. The tab strip takes the toolbar's background, and
        // both normal and selected tab text, plus the indicator, take the contrast colour.
        if (tablayout != null && toolbar != null) {
            try {
                int toolbarBackground = ((ColorDrawable) toolbar.getBackground()).getColor();
                contrastForColor = ColorUtil.getBestContrastForColor(this, toolbarBackground);

                tablayout.setBackgroundColor(((ColorDrawable) toolbar.getBackground()).getColor());
                tablayout.setTabTextColors(contrastForColor, contrastForColor);
                tablayout.setSelectedTabIndicatorColor(contrastForColor);

            } catch (Exception exception) {
            }
        }
        // Falls back to coordinatorLayout when the layout has no rootView id, and may still be
        // null if neither exists.
        rootView = findViewById(R.id.rootView);
        if (rootView == null) {
            rootView = coordinatorLayout;
        }
        tracking = Tracking.getInstance(this);
        GlobalContents.setStatusBarColor(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The superclass result is returned unchanged; colorizing needs a toolbar, no "inverse"
        // tag and a computed contrast colour.
        boolean prepareResult = super.onPrepareOptionsMenu(menu);

        // Colorize the menu unless the toolbar is tagged as inverse
        if (
                (toolbar != null && (toolbar.getTag() == null ||
                        (toolbar.getTag() != null && !toolbar.getTag().toString().equals("inverse")))) &&
                        contrastForColor != null) {
            ToolbarColorizeHelper.colorizeToolbar(menu, toolbar, contrastForColor, this);
        }

        return prepareResult;
    }

    public void setBottomBarVisibility(int visibility) {
        if (bottomBarNav != null) {
            bottomBarNav.setVisibility(visibility);
        }
    }

    public void setToolbarShadowVisibility(int visibility) {
        if (toolbarShadow != null) {
            toolbarShadow.setVisibility(visibility);
        }
    }

    /**
     * Looks the tab layout up again by id rather than using the field. Inverse means a
     * tabStripColor background with a textHeader indicator, the opposite pairing to
     * setTabLayoutRegular.
     */
    public void setTabLayoutInverse() {
        TabLayout tabLayout = findViewById(R.id.tablayout);
        if (tabLayout != null) {

            tabLayout.setBackgroundResource(R.color.tabStripColor);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.textHeader));
        }
    }
    public void setTabLayoutRegular() {
        TabLayout tabLayout = findViewById(R.id.tablayout);
        if (tabLayout != null) {
            tabLayout.setBackgroundResource(R.color.actionBarBackground);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tabStripColor));
        }
    }

    /**
     * Each call adds another global layout listener that is never removed, and onShow or onHide
     * fires on every layout pass, not only on changes. Nothing happens without a
     * coordinatorLayout.
     */
    public void setOnKeyboardDisplayListener(final OnKeyboardDisplayListener onKeyboardDisplayListener) {

        if (coordinatorLayout != null) {
            coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The height lost to the keyboard: with a 1920 px root and an 1100 px
                        // coordinator the difference is 820, above 200 dp (600 px at density 3),
                        // so onShow fires.
                        int heightDiff = coordinatorLayout.getRootView().getHeight() - coordinatorLayout.getHeight();
                        if (heightDiff > dpToPx(ToolbarActivity.this, 200)) {
                            onKeyboardDisplayListener.onShow();
                        } else {
                            onKeyboardDisplayListener.onHide();
                        }
                    }
                    private float dpToPx(Context context, float valueInDp) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
                    }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fbCallbackManager != null) {
            try {
                // Any exception from the Facebook SDK is swallowed, so the superclass handling
                // above still stands.
                fbCallbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }
    }

    public abstract static class OnKeyboardDisplayListener {
        public abstract void onShow();
        public abstract void onHide();
    }

    /**
     * Holds the context and clipboard weakly, so it does not keep them reachable; once either is
     * cleared, clip changes are ignored.
     */
    private static class AppClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {

        private WeakReference<Context> context;
        private WeakReference<ClipboardManager> clipboardManager;
        /**
         * True from a rewrite until the delayed runnable clears it, so the change caused by
         * setPrimaryClip is not rewritten again.
         */
        private Boolean lock = false;
        private Handler handler = new Handler();

        public AppClipChangedListener(Context context, ClipboardManager clipboardManager) {
            this.context = new WeakReference<>(context);
            this.clipboardManager = new WeakReference<>(clipboardManager);
        }

        @Override
        public void onPrimaryClipChanged() {
            // Only a non-empty primary clip is handled, and only its first item. A clip without
            // text still sets the lock.
            if (!lock && clipboardManager != null && clipboardManager.get() != null && context.get() != null && clipboardManager.get().getPrimaryClip() != null && clipboardManager.get().getPrimaryClip().getItemCount() > 0) {
                lock = true;
                ClipData.Item currentClip = clipboardManager.get().getPrimaryClip().getItemAt(0);
                CharSequence currentText = currentClip.getText();
                if (currentText != null) {
                    // Copying "Hello" becomes "Hello - via <app name> - powered by InEvent",
                    // stored as a new plain-text clip labelled "simple text".
                    ClipData clip = ClipData.newPlainText("simple text", currentText + " - via " + context.get().getString(R.string.app_name) + " - powered by InEvent");
                    clipboardManager.get().setPrimaryClip(clip);
                }
                // postDelayed takes milliseconds, so the lock clears one second later, on the
                // thread whose looper created the handler.
                handler.postDelayed(new AppClipChangedListenerRunnable(this), 1 * 1000);
            }
        }

        /**
         * Holds the listener strongly until it runs, one second after posting.
         */
        private static class AppClipChangedListenerRunnable implements Runnable {

            private AppClipChangedListener listener;

            public AppClipChangedListenerRunnable(AppClipChangedListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.lock = false;
            }
        }
    }

}
