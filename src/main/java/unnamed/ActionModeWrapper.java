/*
 * Lets platform code drive an appcompat action mode: each ActionMode override passes its argument
 * to the matching ActionModeBase method and returns that method's result unchanged. The wrapper
 * keeps no state beyond its two final fields. Only getMenu does more, putting the mode's menu
 * inside a MenuWrapper built with the stored context.
 */
package unnamed;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Shows an ActionModeBase to platform code as a platform ActionMode; every call goes to the
 * wrapped mode.
 */
public final class ActionModeWrapper extends ActionMode {
    /**
     * Used only to build the MenuWrapper in getMenu; the other overrides never read it.
     */
    public final Context context;
    /**
     * Every title, subtitle, custom view, menu and lifecycle call is sent here, and nothing is
     * cached on the wrapper.
     */
    public final ActionModeBase mode;

    public ActionModeWrapper(Context context, ActionModeBase mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void setTitle(CharSequence title) {
        mode.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        // The int overload goes to the resource-id setter instead of setTitle, so the id is not
        // passed on as a CharSequence.
        mode.setTitleResource(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mode.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        mode.setSubtitleResource(resId);
    }

    @Override
    public void setCustomView(View view) {
        mode.setCustomView(view);
    }

    @Override
    public void invalidate() {
        mode.invalidate();
    }

    @Override
    public void finish() {
        mode.finish();
    }

    /**
     * The mode's menu, wrapped anew on every call.
     */
    @Override
    public Menu getMenu() {
        // Each call gives a new object over the same menu, so comparing two results by identity
        // fails.
        return new MenuWrapper(context, mode.getMenu());
    }

    @Override
    public CharSequence getTitle() {
        return mode.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return mode.getSubtitle();
    }

    @Override
    public View getCustomView() {
        return mode.getCustomView();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mode.getMenuInflater();
    }
}
