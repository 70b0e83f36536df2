/*
 * Lets a framework PreferenceActivity use the AppCompat support action bar. It forwards creation,
 * content, title and lifecycle calls to one AppCompatDelegate, which is created the first time any
 * of them needs it. The delegate's view factory must be installed before super.onCreate inflates
 * any views.
 */
package de.bravenix.noticus;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * PreferenceActivity that gets the support action bar through the AppCompat delegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory runs before both onCreate calls, because the factory only affects
        // views inflated after it is installed.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        // super is not called, so the layout is set only through the delegate and sits inside the
        // decor the delegate manages.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Lazy creation lets whichever callback runs first create the delegate; it is passed a null
     * callback.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
