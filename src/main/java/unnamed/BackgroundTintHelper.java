/*
 * Keeps a view's background tint in step with its background resource and styled attributes. Two
 * tints are stored: backgroundTint, taken from the tint list the TintManager returns for the
 * background resource, and internalBackgroundTint, set directly. Every setter ends in
 * applySupportBackgroundTint, which applies to the current background drawable the view's own tint
 * list or mode (checked only while a resource tint exists), else the internal tint, else the
 * resource tint.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.WeakHashMap;

public final class BackgroundTintHelper {
    public TintInfo backgroundTint;
    public TintInfo internalBackgroundTint;
    /**
     * Scratch TintInfo reused by applySupportBackgroundTint so it does not allocate on each call.
     */
    public TintInfo tmpInfo;
    /**
     * -1 when no background resource is recorded; resetBackground restores this value.
     */
    public int backgroundResId = -1;
    public final View view;
    public final TintManager tintManager = TintManager.get();

    public BackgroundTintHelper(View view) {
        this.view = view;
    }

    public final void applySupportBackgroundTint() {
        View view = this.view;
        Drawable background = view.getBackground();
        // With no background drawable there is nothing to tint; the stored tints are applied on a
        // later call.
        if (background == null) {
            return;
        }
        TintInfo tintInfo = this.backgroundTint;
        if (tintInfo != null) {
            TintInfo tintInfo2 = this.tmpInfo;
            if (tintInfo2 == null) {
                tintInfo2 = new TintInfo(0);
                this.tmpInfo = tintInfo2;
            }
            // All four fields are cleared first so values from an earlier call do not survive once
            // the view reports no tint.
            tintInfo2.tintList = null;
            tintInfo2.hasTintList = false;
            tintInfo2.tintMode = null;
            tintInfo2.hasTintMode = false;
            WeakHashMap viewMap = ViewUtils.viewMap;
            ColorStateList tintList = TintCompat.getBackgroundTintList(view);
            if (tintList != null) {
                tintInfo2.hasTintList = true;
                tintInfo2.tintList = tintList;
            }
            PorterDuff.Mode tintMode = TintCompat.getBackgroundTintMode(view);
            if (tintMode != null) {
                tintInfo2.hasTintMode = true;
                tintInfo2.tintMode = tintMode;
            }
            // The view's own tint wins over both stored tints, but this branch is reached only
            // when a resource tint exists.
            if (tintInfo2.hasTintList || tintInfo2.hasTintMode) {
                int[] drawableState = view.getDrawableState();
                PorterDuff.Mode mode = TintManager.DEFAULT_MODE;
                TintDrawables.apply(background, tintInfo2, drawableState);
                return;
            }
        }
        // Otherwise the internal tint takes precedence over the resource tint.
        TintInfo internalTint = this.internalBackgroundTint;
        if (internalTint != null) {
            int[] drawableState = view.getDrawableState();
            PorterDuff.Mode mode = TintManager.DEFAULT_MODE;
            TintDrawables.apply(background, internalTint, drawableState);
        } else if (tintInfo != null) {
            int[] drawableState = view.getDrawableState();
            PorterDuff.Mode mode = TintManager.DEFAULT_MODE;
            TintDrawables.apply(background, tintInfo, drawableState);
        }
    }

    /**
     * Reports the internal tint, not the resource-derived one, or null when no internal tint was
     * ever set.
     */
    public final ColorStateList getSupportBackgroundTintList() {
        TintInfo tintInfo = this.internalBackgroundTint;
        if (tintInfo != null) {
            return tintInfo.tintList;
        }
        return null;
    }

    public final PorterDuff.Mode getSupportBackgroundTintMode() {
        TintInfo tintInfo = this.internalBackgroundTint;
        if (tintInfo != null) {
            return tintInfo.tintMode;
        }
        return null;
    }

    /**
     * Reads three styled attributes: index 0 is a background resource whose TintManager tint list
     * becomes the resource tint, index 1 a tint list and index 2 a tint mode, both set on the view
     * itself.
     */
    public final void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        ColorStateList colorStateList;
        View view = this.view;
        Context context = view.getContext();
        int[] iArr = Attrs.BACKGROUND_TINT;
        SessionHub obtainStyledAttributes = SessionHub.fromStyledAttributes(context, attrs, iArr, defStyleAttr);
        TypedArray typedArray = (TypedArray) obtainStyledAttributes.primary;
        ViewUtils.recordAttributes(this.view, this.view.getContext(), iArr, attrs, (TypedArray) obtainStyledAttributes.primary, defStyleAttr);
        try {
            if (typedArray.hasValue(0)) {
                this.backgroundResId = typedArray.getResourceId(0, -1);
                TintManager tintManager = this.tintManager;
                Context context2 = view.getContext();
                int i = this.backgroundResId;
                // The TintManager lookup holds its monitor, as setBackgroundResource also does.
                synchronized (tintManager) {
                    colorStateList = tintManager.resourceManager.getTintList(context2, i);
                }
                if (colorStateList != null) {
                    setSupportBackgroundTintList(colorStateList);
                }
            }
            if (typedArray.hasValue(1)) {
                TintCompat.setBackgroundTintList(view, obtainStyledAttributes.getColorStateListOrResource(1));
            }
            if (typedArray.hasValue(2)) {
                TintCompat.setBackgroundTintMode(view, TintModes.fromInt(typedArray.getInt(2, -1), null));
            }
        } finally {
            // The styled attribute array is recycled in finally, so it is released even when a
            // lookup throws.
            obtainStyledAttributes.recycleArray();
        }
    }

    public final void resetBackground() {
        this.backgroundResId = -1;
        setSupportBackgroundTintList(null);
        applySupportBackgroundTint();
    }

    public final void setBackgroundResource(int resId) {
        ColorStateList colorStateList;
        this.backgroundResId = resId;
        TintManager tintManager = this.tintManager;
        // With no TintManager the resource tint is cleared rather than kept from an earlier
        // resource.
        if (tintManager != null) {
            Context context = this.view.getContext();
            synchronized (tintManager) {
                colorStateList = tintManager.resourceManager.getTintList(context, resId);
            }
        } else {
            colorStateList = null;
        }
        setSupportBackgroundTintList(colorStateList);
        applySupportBackgroundTint();
    }

    /**
     * A null list drops the whole resource tint, mode included, so applySupportBackgroundTint
     * falls back to the internal tint.
     */
    public final void setSupportBackgroundTintList(ColorStateList tintList) {
        if (tintList != null) {
            TintInfo tintInfo = this.backgroundTint;
            if (tintInfo == null) {
                tintInfo = new TintInfo(0);
                this.backgroundTint = tintInfo;
            }
            tintInfo.tintList = tintList;
            tintInfo.hasTintList = true;
        } else {
            this.backgroundTint = null;
        }
        applySupportBackgroundTint();
    }

    /**
     * Setting only the list leaves any tint mode set earlier in place;
     * setInternalBackgroundTintMode does the same for the mode.
     */
    public final void setInternalBackgroundTintList(ColorStateList tintList) {
        TintInfo tintInfo = this.internalBackgroundTint;
        if (tintInfo == null) {
            tintInfo = new TintInfo(0);
            this.internalBackgroundTint = tintInfo;
        }
        tintInfo.tintList = tintList;
        tintInfo.hasTintList = true;
        applySupportBackgroundTint();
    }

    public final void setInternalBackgroundTintMode(PorterDuff.Mode tintMode) {
        TintInfo tintInfo = this.internalBackgroundTint;
        if (tintInfo == null) {
            tintInfo = new TintInfo(0);
            this.internalBackgroundTint = tintInfo;
        }
        tintInfo.tintMode = tintMode;
        tintInfo.hasTintMode = true;
        applySupportBackgroundTint();
    }
}
