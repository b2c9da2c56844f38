/*
 * Shows the embedded Ada view in a portrait-locked activity, taking the view out of the parent the
 * base class gave it and placing it under a toolbar in a vertical layout that fills the window.
 * onCreate must run its steps in order, because wrapping creates mRoot and installs mToolbar as
 * the support action bar, and the action bar and inset setup both rely on that. The toolbar's menu
 * offers a done item that closes the activity.
 */
package com.king.usdk.ada;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import support.ada.embed.ui.AdaEmbedActivity;
import support.ada.embed.widget.AdaEmbedView;

public class AdaActivity extends AdaEmbedActivity {
    private LinearLayout mRoot;
    private Toolbar mToolbar;

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Wrapping has to come first: SetupActionBar reads the action bar that comes from
        // mToolbar, and SetupWindowInsets attaches its listener to mRoot, which is still null
        // before this call.
        WrapAdaViewInOwnLayout();
        SetupActionBar();
        SetupWindowInsets();
    }

    /**
     * Moves the Ada view into our own vertical layout with a toolbar above it.
     */
    @SuppressLint("RestrictedApi")
    private void WrapAdaViewInOwnLayout() {
        var adaView = getAdaView();
        var adaViewParent = (ViewGroup)adaView.getParent();
        // A view can have only one parent, so it is detached here; adding it to mRoot while it
        // still has a parent would throw.
        if (adaViewParent != null) {
            adaViewParent.removeView(adaView);
        }
        mRoot = new LinearLayout(this);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mToolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_Ada_Toolbar));
        mRoot.addView(mToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the Ada view all the vertical space left after the
        // toolbar's wrapped height.
        mRoot.addView(adaView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f));
        setContentView(mRoot);
        setSupportActionBar(mToolbar);
    }

    private void SetupActionBar() {
        var actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // With the up arrow and title hidden, the toolbar shows only the menu items.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @SuppressLint("RestrictedApi")
    private void SetupWindowInsets() {
        // Once the window stops fitting system windows, nothing pads for the status and navigation
        // bars, so the listener below pads mRoot itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        WindowInsetsControllerCompat windowInsetsController = 
                WindowCompat.getInsetsController(getWindow(), mRoot);
        // Light mode gets dark status bar icons and night mode gets light ones.
        windowInsetsController.setAppearanceLightStatusBars(!nightMode);

        ViewCompat.setOnApplyWindowInsetsListener(mRoot, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the navigation bar and keyboard heights. A 48 px
            // bar and an 800 px keyboard give 800, so the Ada view shrinks to sit above the
            // keyboard instead of behind it.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom));
            // Consuming the insets stops child views from applying them again on top of this
            // padding.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.ada_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
