/*
 * Builds icons and tinted drawables from resources or from CmnIcon bitmaps, on top of the base
 * library's bitmap helpers. Results are kept in three static synchronized caches: one keyed by
 * resource id, one by icon id plus color, and one by icon id plus color plus nine-patch padding.
 * Repeated requests for a key therefore return the same shared object. Tinting goes through
 * DrawableCompat wrapping, and most drawable paths finish by setting bounds to the intrinsic size.
 * Nine-patch drawables use a hand-built chunk, and a private StateListDrawable subclass swaps its
 * color filter when a chosen state appears.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.CustomCollections;
import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnClasses;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapUtils extends com.bellenor.liban.utils.BitmapUtils {

    /**
     * Each cache is read and filled in two separate calls, so two threads that miss on the same
     * key can each build a value, and the later put replaces the earlier one.
     */
    private final static CustomCollections.ISynchronizedCache<Integer, CmnClasses.CmnIcon> cacheResDrawableIcons = new CustomCollections.CacheWeakRef<Integer, CmnClasses.CmnIcon>().getSynchronizedCache();
    private final static CustomCollections.ISynchronizedCache<IconIdWithColor, Drawable> cacheColoredBmpDrawables = new CustomCollections.CacheWeakRef<IconIdWithColor, Drawable>().getSynchronizedCache();
    private final static CustomCollections.ISynchronizedCache<NinePatchIdWithColor, Drawable> cacheColoredNinePatchDrawables = new CustomCollections.CacheWeakRef<NinePatchIdWithColor, Drawable>().getSynchronizedCache();


    /**
     * On a miss, the resource is decoded once and wrapped with the hash from createBitmapHash.
     * Later calls with the same drawableId get back that same icon object.
     */
    public static CmnClasses.CmnIcon getIconFromResource(Context context, int drawableId) {
        CmnClasses.CmnIcon icon = cacheResDrawableIcons.get(drawableId);
        if (icon == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
            icon = CmnClasses.CmnIcon.create(BitmapUtils.createBitmapHash(bitmap), bitmap);
            cacheResDrawableIcons.put(drawableId, icon);
        }
        return icon;
    }


    public static Drawable getColoredDrawable(Context context, int drawableId, int color) {
        // Passes mutate=true so the tint does not reach other drawables loaded from the same
        // resource, which share constant state until mutated.
        return getColoredDrawable(context.getResources().getDrawable(drawableId), color, true, false);
    }
    public static Drawable getColoredDrawable(Context context, CmnClasses.CmnIcon icon, int color) {
        // The key is the icon's id and the exact color, so one icon in two colors takes two cache
        // entries. The cached drawable is shared by every caller with that key, so changing its
        // bounds or tint changes it for all of them.
        IconIdWithColor ek = new IconIdWithColor(icon.getIconId(), color);
        Drawable drawable = cacheColoredBmpDrawables.get(ek);
        if (drawable == null) {
            // A new BitmapDrawable is made on each miss and no one else holds it, which is why
            // mutate is passed as false below.
            Drawable wrappedBasic = new BitmapDrawable(context.getResources(), icon.getBitmap());
            drawable = getColoredDrawable(wrappedBasic, color, false, false);
            cacheColoredBmpDrawables.put(ek, drawable);
        }

        return drawable;
    }

    public static Drawable getColoredDrawable(Drawable drawable, int color) {
        return getColoredDrawable(drawable, color, true, false);
    }
    public static Drawable getColoredStyledIcon(Context context, int iconId, int color, boolean small) {
        int mdIconResId;
        // Ids without a case return null instead of a drawable. Several ids share one icon; for
        // example, 2 and 5 both pick the bus resource. The small flag selects the 18dp variant
        // over the 24dp one.
        switch (iconId) {
            case 1:
                mdIconResId = small ? R.drawable.ic_location_city_white_18dp : R.drawable.ic_location_city_white_24dp;
                break;
            case 2:
            case 5:
                mdIconResId = small ? R.drawable.ic_directions_bus_white_18dp : R.drawable.ic_directions_bus_white_24dp;
                break;
            case 3:
                mdIconResId = small ? R.drawable.ic_train_white_18dp : R.drawable.ic_train_white_24dp;
                break;
            case 4:
            case 10:
                mdIconResId = small ? R.drawable.ic_tram_white_18dp : R.drawable.ic_tram_white_24dp;
                break;
            case 6:
            case 7:
            case 8:
                mdIconResId = small ? R.drawable.ic_directions_railway_white_18dp : R.drawable.ic_directions_railway_white_24dp;
                break;
            case 9:
                mdIconResId = small ? R.drawable.ic_directions_boat_white_18dp : R.drawable.ic_directions_boat_white_24dp;
                break;
            case 11:
                mdIconResId = small ? R.drawable.ic_directions_subway_white_18dp : R.drawable.ic_directions_subway_white_24dp;
                break;
            case 12:
                mdIconResId = small ? R.drawable.ic_directions_metro_white_18dp : R.drawable.ic_directions_metro_white_24dp;
                break;
            case -1:
                mdIconResId = small ? R.drawable.ic_format_list_checks_white_18dp : R.drawable.ic_format_list_checks_white_24dp;
                break;
            case -2:
                mdIconResId = small ? R.drawable.ic_package_variant_closed_white_18dp : R.drawable.ic_package_variant_closed_white_24dp;
                break;
            case 1000:
                mdIconResId = small ? R.drawable.ic_place_white_18dp : R.drawable.ic_place_white_24dp;
                break;
            default:
                return null;
        }
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(mdIconResId));
        DrawableCompat.setTint(drawable, color);
        return getDrawableWithIntrinsicBounds(drawable);
    }

    public static Drawable getColoredDrawable(Drawable drawable, int color, boolean mutate, boolean ignoreHiddenWholeAlpha) {
        // With mutate false, the caller's drawable is tinted in place, which matters whenever that
        // drawable is shared.
        if (mutate) drawable.mutate();
        final Drawable coloredDrawable;
        // Tints when the color passes ColorUtils.isColorVisible or the caller forces it. Otherwise
        // any earlier tint is cleared with a null tint list, so the drawable shows its own colors.
        // Both branches return the wrapped drawable, not the argument.
        if (ColorUtils.isColorVisible(color) || ignoreHiddenWholeAlpha) {
            coloredDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(coloredDrawable, color);
        } else {
            coloredDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(coloredDrawable, null);
        }

        return getDrawableWithIntrinsicBounds(coloredDrawable);
    }
    public static StateListDrawable getColoredDrawable(Drawable drawable, int normalColor, int specColor) {
        return getColoredDrawable(drawable, normalColor, specColor, android.R.attr.state_pressed);
    }
    public static StateListDrawable getColoredDrawable(Drawable drawable, int normalColor, int specColor, int specialState) {
        // Passing true makes StateColoredDrawable mutate the drawable before its color filter is
        // set.
        StateColoredDrawable res = new StateColoredDrawable(drawable, normalColor, specColor, specialState, true);

        // Intrinsic sizes can be -1 for drawables without one, so non-positive values are clamped.
        // For example, a reported width and height of -1 give bounds 0, 0, 0, 0.
        int drWidth = drawable.getIntrinsicWidth();
        if (drWidth <= 0) drWidth = 0;
        int drHeight = drawable.getIntrinsicHeight();
        if (drHeight <= 0) drHeight = 0;

        res.setBounds(0, 0, drWidth, drHeight);
        return res;
    }

    public static Drawable getDrawableWithIntrinsicBounds(Context context, int drawableId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        return getDrawableWithIntrinsicBounds(drawable);
    }
    public static Drawable getDrawableWithIntrinsicBounds(Drawable drawable) {
        // Unlike the StateListDrawable path, sizes are not clamped here, so a drawable reporting
        // -1 gets bounds ending at -1.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }



    public static Drawable getColoredNinePatchDrawable(Context context, CmnClasses.CmnIcon icon, int color, int top, int left, int bottom, int right) {
        // The padding values are part of the key, so the same icon and color with different
        // padding are cached separately. The drawable is tinted without mutate because it is newly
        // built on a miss, and the cached object is then shared.
        NinePatchIdWithColor ek = new NinePatchIdWithColor(icon.getIconId(), color, top, left, bottom, right);
        Drawable drawable = cacheColoredNinePatchDrawables.get(ek);
        if (drawable == null) {
            Bitmap bmp = icon.getBitmap();
            NinePatch npBmp = createFixedNinePatch(context.getResources(), bmp, top, left, bottom, right, null);
            Drawable wrappedBasic = new NinePatchDrawable(context.getResources(), npBmp);

            drawable = DrawableCompat.wrap(wrappedBasic);
            DrawableCompat.setTint(drawable, color);

            cacheColoredNinePatchDrawables.put(ek, drawable);
        }
        return drawable;
    }

    private static NinePatch createFixedNinePatch(final Resources resources, final Bitmap bitmap, final int top, final int left, final int bottom, final int right, final String srcName) {
        final ByteBuffer chunk = getByteBufferFixed(top, left, bottom, right);
        // The chunk's whole backing array is handed to NinePatch; the only caller passes null for
        // srcName.
        return new NinePatch(bitmap, chunk.array(), srcName);
    }

    // Builds a nine-patch chunk with the given padding and 9 unit-sized entries
    private static ByteBuffer getByteBufferFixed(int paddingTop, int paddingLeft, int paddingBottom, int paddingRight) {
        // 84 bytes holds exactly what is written: 4 one-byte header fields plus 20 four-byte ints
        // (7 zeros, 4 paddings, 9 ones), so 4 + 80 = 84. The ints use the device's native byte
        // order.
        final ByteBuffer chunk = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1);
        chunk.put((byte) 2); // numberOfDivsH
        chunk.put((byte) 2); // numberOfDivsV
        chunk.put((byte) 9); // numberOfColors
        for (int i = 0; i < 7; ++i) {
            chunk.putInt(0);
        }

        // based on padding
        chunk.putInt(paddingLeft); // paddingLeft
        // The four paddings are written left, right, top, bottom, which is not the parameter order
        // top, left, bottom, right.
        chunk.putInt(paddingRight); // paddingRight
        chunk.putInt(paddingTop); // paddingTop
        chunk.putInt(paddingBottom); // paddingBottom

        // Nine ints of value 1, one for each entry counted by the numberOfColors header byte.
        for (int i = 0; i < 9; ++i) {
            chunk.putInt(1);
        }

        return chunk;
    }

    // Single drawable whose color filter switches between two colors depending on whether specState is set
    private static class StateColoredDrawable extends StateListDrawable {

        /**
         * specState is the state attribute that selects colorSpec. isPressed records whether that
         * state was present at the last change, so the filter is reset only when it flips.
         */
        private final int colorNormal, colorSpec, specState;
        private boolean isPressed = false;

        public StateColoredDrawable(Drawable drawable, int colorNormal, int colorSpec, int specState, boolean fromContacts) {
            if (fromContacts) drawable.mutate();
            this.colorNormal = colorNormal;
            this.colorSpec = colorSpec;
            this.specState = specState;

            // Both entries hold the same drawable, so the image never changes. The states differ
            // only by the color filter, which uses SRC_IN so the color fills the drawable's opaque
            // shape.
            addState(new int[] { specState }, drawable);
            addState(StateSet.WILD_CARD, drawable);

            setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean isPressed = false;
            // Looks for specState anywhere in the set. For example, states {state_enabled,
            // state_pressed} with specState state_pressed select colorSpec.
            for (int q : states) {
                if (q == specState) {
                    isPressed = true;
                }
            }
            if (this.isPressed != isPressed) {
                this.isPressed = isPressed;
                setColorFilter(isPressed ? colorSpec : colorNormal, PorterDuff.Mode.SRC_IN);
            }
            // The return value comes from the superclass alone, whether or not the filter changed
            // above.
            return super.onStateChange(states);
        }

    }


    private static class IconIdWithColor {
        private final CommonClasses.LargeHash iconId;
        private final int color;

        public IconIdWithColor(CommonClasses.LargeHash iconId, int color) {
            this.iconId = iconId;
            this.color = color;
        }

        /**
         * Cached hash, where HASHCODE_INVALID means not yet computed. The hashed fields are final,
         * so a stored value stays correct.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
        @Override
        public int hashCode() {
            if (this._hash == EqualsUtils.HASHCODE_INVALID) {
                int result = 17;

                // With iconId hash h and color c, the result is 29 * (29 * 17 + h) + c = 14297 +
                // 29h + c, in int arithmetic that may wrap.
                result = 29 * result + EqualsUtils.hashCodeCheckNull(this.iconId);
                result = 29 * result + color;

                // A result equal to the sentinel is replaced; otherwise it would look uncomputed
                // and be recalculated on every call.
                if (result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
                this._hash = result;
            }
            return this._hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof IconIdWithColor)) return false;
            IconIdWithColor other = (IconIdWithColor)o;

            // Equality needs equal icon ids (compared null-safe) and the same color, the same
            // fields hashCode uses, so equal keys hash alike.
            return other != null && EqualsUtils.equalsCheckNull(this.iconId, other.iconId) && this.color == other.color;
        }
    }
    private static class NinePatchIdWithColor {
        private final CommonClasses.LargeHash iconId;
        private final int color;
        private final int top;
        private final int left;
        private final int bottom;
        private final int right;

        public NinePatchIdWithColor(CommonClasses.LargeHash iconId, int color, int top, int left, int bottom, int right) {
            this.iconId = iconId;
            this.color = color;
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
        }

        public CommonClasses.LargeHash getIconId() { return iconId; }
        public int getColor() { return color; }
        public int getTop() { return top; }
        public int getLeft() { return left; }
        public int getBottom() { return bottom; }
        public int getRight() { return right; }

        @Override
        public int hashCode() {
            // Not cached, unlike IconIdWithColor. Each call folds all six fields with the same
            // 17-and-29 scheme, matching the fields compared in equals.
            int result = 17;

            result = 29 * result + EqualsUtils.hashCodeCheckNull(this.iconId);
            result = 29 * result + color;
            result = 29 * result + top;
            result = 29 * result + left;
            result = 29 * result + bottom;
            result = 29 * result + right;

            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NinePatchIdWithColor)) return false;
            NinePatchIdWithColor other = (NinePatchIdWithColor)o;

            return other != null && EqualsUtils.equalsCheckNull(this.iconId, other.iconId) && this.color == other.color &&
                    this.top == other.top && this.left == other.left && this.bottom == other.bottom && this.right == other.right;
        }
    }


}
