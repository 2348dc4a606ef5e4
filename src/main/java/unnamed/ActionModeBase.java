/*
 * Defines the contract for an action mode. Subclasses supply the title and subtitle, the custom
 * view, menu access, menu inflation, and finish and invalidate. The base class itself only holds
 * an arbitrary tag and a title-optional flag.
 */
package unnamed;

import android.view.MenuInflater;
import android.view.View;

public abstract class ActionModeBase {
	public Object tag;

	/**
	 * This is a plain public flag. Nothing in this class reads it, and isTitleOptional is left to
	 * subclasses, so the two are not linked here.
	 */
	public boolean titleOptional;

	public abstract void finish();

	public abstract View getCustomView();

	public abstract ActionModeHost getMenu();

	public abstract MenuInflater getMenuInflater();

	public abstract CharSequence getTitle();

	public abstract CharSequence getSubtitle();

	public abstract void invalidate();

	public abstract boolean isTitleOptional();

	public abstract void setCustomView(final View view);

	public abstract void setTitleResource(final int resId);

	public abstract void setTitle(final CharSequence title);

	public abstract void setSubtitleResource(final int resId);

	public abstract void setSubtitle(final CharSequence subtitle);

	public abstract void setTitleOptionalHint(final boolean titleOptional);

	public ActionModeBase() {
	}
}
