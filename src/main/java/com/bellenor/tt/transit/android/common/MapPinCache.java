/*
 * Builds Google Maps marker icons and caches them: round place pins with one or two colored dots,
 * trip pins, and journey pins that lay a colored start, via or end flag over a place pin. The
 * constructor loads every background and flag drawable and works out pixel sizes once.
 * createMarkerOptions picks a background with getNormalPinType, sizes a bitmap, draws into it,
 * caches the descriptor under all five arguments, then sets an anchor so the map point falls on
 * the place pin's center. getInfoWindowBottomOffsetPixels reuses the same size rules. The one
 * paintFill is shared and recolored by each draw.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.bellenor.liban.base.CustomCollections;
import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapPinCache {
	/**
	 * Marker types; only NORMAL and TRIP are drawn without a flag, and START, VIA and END pick
	 * which flag color goes on top.
	 */
	public static final int MARKER_TYPE_NORMAL = 0;
	public static final int MARKER_TYPE_START = 1;
	public static final int MARKER_TYPE_END = 2;
	public static final int MARKER_TYPE_VIA = 3;
	public static final int MARKER_TYPE_TRIP = 4;
	
	private final Context context;
	
	private final Drawable pinBg, pinSmallBg, pinLargeBg;
	private final Drawable pinStart, pinVia, pinEnd;
	private final Drawable pinSmallStart, pinSmallVia, pinSmallEnd;
	/**
	 * Distance by which the flag's foot is pulled back over the pin center, so the flag overlaps
	 * the pin instead of starting at its edge.
	 */
	private final int journeyPinOffsetX, journeyPinOffsetY;
	private final int journeyPinSmallOffsetX, journeyPinSmallOffsetY;
	private final Paint paintFill;
	private final int smallPinInsideRadius, pinInsideRadius, largePinInsideTopRadius, largePinInsideBottomRadius;

	/**
	 * Descriptors are looked up by MapPinKey, so a miss only costs one rebuild of the bitmap.
	 */
	private final CustomCollections.CacheWeakRef<MapPinKey, BitmapDescriptor> cache = new CustomCollections.CacheWeakRef<MapPinKey, BitmapDescriptor>();
	
	/**
	 * LARGE_PRIM_SEC draws a ring in the secondary color around the primary dot; the other two
	 * draw a single primary dot.
	 */
	private enum NormalPinType { LARGE_PRIM, LARGE_PRIM_SEC, SMALL_PRIM }
	
	/**
	 * Value key over every argument of createMarkerOptions, so equal requests share one cached
	 * descriptor.
	 */
	private static class MapPinKey {
		private final int primaryColor, secondaryColor, markerType;
		private final boolean smallPin, smallJourneyPin;

		public MapPinKey(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
			this.primaryColor = primaryColor;
			this.secondaryColor = secondaryColor;
			this.smallPin = smallPin;
			this.smallJourneyPin = smallJourneyPin;
			this.markerType = markerType;
		}
		
		@Override 
		public int hashCode() {
			// Combines all five fields that equals compares, keeping equal keys on equal hashes.
			int result = 17;
		    result = result * 29 + primaryColor;
		    result = result * 29 + secondaryColor;
		    result = result * 29 + (smallPin ? 1 : 0);
		    result = result * 29 + (smallJourneyPin ? 1 : 0);
		    result = result * 29 + markerType;
		    return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof MapPinKey)) return false;

			MapPinKey o = (MapPinKey)obj;
			return o != null && this.primaryColor == o.primaryColor && this.secondaryColor == o.secondaryColor 
				&& this.smallPin == o.smallPin && this.smallJourneyPin == o.smallJourneyPin && this.markerType == o.markerType;
		}
	}
	
	
	public MapPinCache(Context context) {
		this.context = context;
		
		Resources res = context.getResources();
		int defaultStartFlagColor = res.getColor(R.color.place_from);
		int defaultViaFlagColor = res.getColor(R.color.place_via);
		int defaultEndFlagColor = res.getColor(R.color.place_to);
		
		pinBg = setupDrawable(R.drawable.ic_pin_bg);
		pinSmallBg = setupDrawable(R.drawable.ic_pin_small_bg);
		pinLargeBg = setupDrawable(R.drawable.ic_pin_large_bg);
		// All flags use the same stick and cloth resources, so size code can measure pinStart or
		// pinSmallStart for every flag type.
		pinStart = setupColoredFlag(R.drawable.ic_flag_stick, R.drawable.ic_flag_cloth, defaultStartFlagColor);
		pinVia = setupColoredFlag(R.drawable.ic_flag_stick, R.drawable.ic_flag_cloth, defaultViaFlagColor);
		pinEnd = setupColoredFlag(R.drawable.ic_flag_stick, R.drawable.ic_flag_cloth, defaultEndFlagColor);
		pinSmallStart = setupColoredFlag(R.drawable.ic_flag_stick_small, R.drawable.ic_flag_cloth_small, defaultStartFlagColor);
		pinSmallVia = setupColoredFlag(R.drawable.ic_flag_stick_small, R.drawable.ic_flag_cloth_small, defaultViaFlagColor);
		pinSmallEnd = setupColoredFlag(R.drawable.ic_flag_stick_small, R.drawable.ic_flag_cloth_small, defaultEndFlagColor);
		
		journeyPinOffsetX = ViewUtils.getPixelsFromDp(context, 3);
		journeyPinOffsetY = ViewUtils.getPixelsFromDp(context, 3);
		journeyPinSmallOffsetX = ViewUtils.getPixelsFromDp(context, 2);
		journeyPinSmallOffsetY = ViewUtils.getPixelsFromDp(context, 2);
		
		paintFill = new Paint();
		paintFill.setColor(0xFF000000);
		paintFill.setAntiAlias(true);
		paintFill.setStyle(Paint.Style.FILL);
		
		final float density = context.getResources().getDisplayMetrics().density;
		// Casting truncates, e.g. density 1.5 gives 3.5 × 1.5 = 5.25, so the radius becomes 5 px.
		smallPinInsideRadius = (int)(3.5f * density);
		pinInsideRadius = (int)(6f * density);
		largePinInsideBottomRadius = (int)(8f * density);
		// Top radius matches the single-dot radius, and the 8 dp bottom circle leaves a 2 dp
		// secondary ring around it.
		largePinInsideTopRadius = pinInsideRadius;
	}
	
	public MarkerOptions createMarkerOptions(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
		final MapPinKey key = new MapPinKey(primaryColor, secondaryColor, smallPin, smallJourneyPin, markerType);
		BitmapDescriptor descr = cache.get(key);
		// Trip markers always use the small background, whatever smallPin says.
		NormalPinType normalPinType = getNormalPinType(primaryColor, secondaryColor, smallPin || markerType == MARKER_TYPE_TRIP);
		
		if (descr == null) {			
			final Drawable bg = getBgDrawable(normalPinType);
			final int w = getBitmapWidth(bg, smallJourneyPin, markerType);
			final int h = getBitmapHeight(bg, smallJourneyPin, markerType);

			final Bitmap bitmap = createBitmap(w, h);		
			final Canvas c = new Canvas(bitmap);
			
			if (markerType == MARKER_TYPE_NORMAL) {
				drawPlacePin(c, w, h, normalPinType, primaryColor, secondaryColor);				
			}
			else if (markerType == MARKER_TYPE_TRIP) {
				drawTripPin(c, w, h, primaryColor);			
			}
			else {			
				final Drawable topDrawable;
				switch (markerType) {
					case MARKER_TYPE_START: topDrawable = smallJourneyPin ? pinSmallStart : pinStart; break;
					case MARKER_TYPE_VIA: topDrawable = smallJourneyPin ? pinSmallVia : pinVia; break;
					case MARKER_TYPE_END: topDrawable = smallJourneyPin ? pinSmallEnd : pinEnd; break;
					// Reached for any markerType outside 0 to 4.
					default: throw new RuntimeException("Not implemented");
				}
				
				int offsetX = smallJourneyPin ? journeyPinSmallOffsetX : journeyPinOffsetX;

				// pin bg
				c.save();
				// Shifts the pin down so its center sits at flag height minus offsetY. With a 24
				// px pin, a 30 px flag and a 6 px offset, h is 36, the pin starts at y 12 and its
				// center lands at y 24.
				c.translate(0, h - bg.getIntrinsicHeight());
				drawPlacePin(c, w, h - bg.getIntrinsicHeight(), normalPinType, primaryColor, secondaryColor);
				c.restore();

				// start/via/end pin
				c.save();
				// Places the flag's left edge offsetX left of the pin center, so the flag's right
				// edge reaches the bitmap's right edge exactly.
				c.translate(bg.getIntrinsicWidth()/2 - offsetX, 0);
				topDrawable.draw(c);
				c.restore();
			}
			
			// cache
			descr = BitmapDescriptorFactory.fromBitmap(bitmap);
			cache.put(key, descr);
		}
		
		MarkerOptions markerOpt = new MarkerOptions();
		markerOpt.icon(descr);
		setAnchor(markerOpt, normalPinType, smallJourneyPin, markerType);
		
		return markerOpt;
	}
	
	/**
	 * Height from the anchor to the icon's top: half the pin for centered markers, and the flag
	 * height for journey markers.
	 */
	public int getInfoWindowBottomOffsetPixels(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
		if (markerType == MARKER_TYPE_NORMAL || markerType == MARKER_TYPE_TRIP) {
			final Drawable bg = getBgDrawable(getNormalPinType(primaryColor, secondaryColor, smallPin));
			return bg.getIntrinsicHeight() / 2;
		}
		else {
			return smallJourneyPin ? pinSmallStart.getIntrinsicHeight() : pinStart.getIntrinsicHeight();
		}
	}	
	
	private Drawable setupDrawable(int drawableId) {
		return BitmapUtils.getDrawableWithIntrinsicBounds(context, drawableId);
	}
	
	/**
	 * LayerDrawable draws layers in array order, so the tinted cloth is painted over the stick.
	 */
	private Drawable setupColoredFlag(int stickId, int clothDrawableId, int color) {
		Drawable[] arD = new Drawable[] {
        	setupDrawable(stickId),
        	BitmapUtils.getColoredDrawable(context, clothDrawableId, color)
		};
		return new LayerDrawable(arD);
	}
	
	private NormalPinType getNormalPinType(int primaryColor, int secondaryColor, boolean smallPin) {
		// Large pins only get the secondary ring when ColorUtils reports the secondary color as
		// visible.
		return smallPin ? NormalPinType.SMALL_PRIM : !ColorUtils.isColorVisible(secondaryColor) ? NormalPinType.LARGE_PRIM : NormalPinType.LARGE_PRIM_SEC;
	}
	
	private Drawable getBgDrawable(NormalPinType normalPinType) {
		switch (normalPinType) {
			case SMALL_PRIM: return pinSmallBg;
			case LARGE_PRIM: return pinBg;
			case LARGE_PRIM_SEC: return pinLargeBg;
			default: throw new RuntimeException("Not implemented");
		}
	}
	
	/**
	 * Journey width is half the pin plus the flag, less the overlap: with a 24 px pin, a 30 px
	 * flag and a 6 px offset, 12 + 30 − 6 = 36.
	 */
	private int getBitmapWidth(Drawable bg, boolean smallJourneyPin, int markerType) {
		if (markerType == MARKER_TYPE_NORMAL || markerType == MARKER_TYPE_TRIP) {
			return bg.getIntrinsicWidth();
		}
		else {
			return smallJourneyPin 
					? (bg.getIntrinsicWidth()/2 + pinSmallStart.getIntrinsicWidth() - journeyPinSmallOffsetX)
					: (bg.getIntrinsicWidth()/2 + pinStart.getIntrinsicWidth() - journeyPinOffsetX);
		}
	}
	
	/**
	 * Mirrors getBitmapWidth vertically; the lower half of the pin is left off the bitmap.
	 */
	private int getBitmapHeight(Drawable bg, boolean smallJourneyPin, int markerType) {
		if (markerType == MARKER_TYPE_NORMAL || markerType == MARKER_TYPE_TRIP) {
			return bg.getIntrinsicHeight();
		}
		else {
			return smallJourneyPin 
					? (bg.getIntrinsicHeight()/2 + pinSmallStart.getIntrinsicHeight() - journeyPinSmallOffsetY)
					: (bg.getIntrinsicHeight()/2 + pinStart.getIntrinsicHeight() - journeyPinOffsetY);
		}
	}
	
	private Bitmap createBitmap(int w, int h) {
		// ARGB_8888 keeps an alpha channel, so the area outside the pin stays transparent on the
		// map.
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Draws at the canvas origin using each background's own bounds for the dot center; the w and
	 * h arguments are not read.
	 */
	private void drawPlacePin(Canvas canvas, int w, int h, NormalPinType normalPinType, int primaryColor, int secondaryColor) {		
		switch (normalPinType) {
			case SMALL_PRIM: {
				pinSmallBg.draw(canvas);			
				paintFill.setColor(primaryColor);
				Rect bgBounds = pinSmallBg.getBounds();
				canvas.drawCircle(bgBounds.width()/2, bgBounds.height()/2, smallPinInsideRadius, paintFill);
				break;
			} 
			case LARGE_PRIM: {
				pinBg.draw(canvas);			
				paintFill.setColor(primaryColor);
				Rect bgBounds = pinBg.getBounds();
				canvas.drawCircle(bgBounds.width()/2, bgBounds.height()/2, pinInsideRadius, paintFill);
				break;
			}
			case LARGE_PRIM_SEC: {
				pinLargeBg.draw(canvas);			
				Rect bgBounds = pinLargeBg.getBounds();
				paintFill.setColor(secondaryColor);
				// Secondary circle goes first so the smaller primary circle covers its middle and
				// only the ring shows.
				canvas.drawCircle(bgBounds.width()/2, bgBounds.height()/2, largePinInsideBottomRadius, paintFill);
				paintFill.setColor(primaryColor);
				canvas.drawCircle(bgBounds.width()/2, bgBounds.height()/2, largePinInsideTopRadius, paintFill);							
				break;
			}
			default: throw new RuntimeException("Not implemented");
		}
	}
	
	private void drawTripPin(Canvas canvas, int w, int h, int primaryColor) {
		pinSmallBg.draw(canvas);			
		paintFill.setColor(primaryColor);
		Rect bgBounds = pinSmallBg.getBounds();
		// Uses a 6 dp dot, larger than the 3.5 dp dot of a small place pin on the same background.
		canvas.drawCircle(bgBounds.width()/2, bgBounds.height()/2, ViewUtils.getPixelsFromDp(context, 6), paintFill);
	}
	
	private void setAnchor(MarkerOptions markerOpt, NormalPinType normalPinType, boolean smallJourneyPin, int markerType) {
		if (markerType == MARKER_TYPE_NORMAL || markerType == MARKER_TYPE_TRIP) {
			// Centered markers put the map point at the middle of the icon.
			markerOpt.anchor((float)0.5, (float)0.5);
		}
		else {
			Drawable bg = getBgDrawable(normalPinType);
			float xAnchor = bg.getIntrinsicWidth()/2;
			float yAnchor = smallJourneyPin ? (pinSmallStart.getIntrinsicHeight() - journeyPinSmallOffsetY) : (pinStart.getIntrinsicHeight() - journeyPinOffsetY);
			// Anchors are fractions of the bitmap size; in the 36 × 36 example, 12 / 36 and 24 /
			// 36 point at the pin center below the flag.
			markerOpt.anchor(xAnchor / getBitmapWidth(bg, smallJourneyPin, markerType), yAnchor / getBitmapHeight(bg, smallJourneyPin, markerType));
		}
	}
}
