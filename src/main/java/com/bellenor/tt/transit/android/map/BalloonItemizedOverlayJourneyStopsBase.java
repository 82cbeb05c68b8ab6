/*
 * Map overlay that keeps every added spot in order to draw a colored polyline, and the stop subset
 * separately as tappable markers. It tracks a bounding box in E6 degrees so callers can center and
 * zoom on the content. Subclasses call clearItems, then addItem for each spot in path order, then
 * populate. Tapping a marker shows a single balloon view, which is created once, reused afterwards
 * and placed at that marker. Balloons of other overlays of this type are hidden on each tap.
 */
package com.bellenor.tt.transit.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneySpotBase;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopBase;
import com.bellenor.tt.transit.android.map.OverlayItemJourneyStops.JourneyStopBase.Type;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class BalloonItemizedOverlayJourneyStopsBase extends ItemizedOverlay<JourneyStopBase> {
	/**
	 * Only JourneyStopBase items. Their indices are the ones createItem, onTap and the START/END
	 * lookups use.
	 */
	private final List<JourneyStopBase> items = new ArrayList<OverlayItemJourneyStops.JourneyStopBase>();
	/**
	 * Every added spot in insertion order, which is the order draw connects them.
	 */
	private final List<JourneySpotBase> allSpots = new ArrayList<OverlayItemJourneyStops.JourneySpotBase>();

	private final Context context;
	private final MapController mc;
	private BalloonOverlayJourneyStop balloonView;
	private final MapView mapView;
	private final Paint paint, paintFrame;

	/**
	 * These hold sentinel values until the first addItem, so the span and center getters describe
	 * a real area only after at least one item has been added.
	 */
	private int minLat = Integer.MAX_VALUE, minLong = Integer.MAX_VALUE,
			maxLat = Integer.MIN_VALUE, maxLong = Integer.MIN_VALUE;

	public BalloonItemizedOverlayJourneyStopsBase(Context context, MapView mapView) {
		// The default marker is centered on its point rather than anchored at its bottom.
		super(ItemizedOverlay.boundCenter(context.getResources().getDrawable(R.drawable.marker_green)));
		this.context = context;
		this.mapView = mapView;
		this.mc = mapView.getController();

		this.paint = new Paint();
		// This colored stroke is drawn on top of the wider black frame below, so the path shows a
		// thin dark outline.
		paint.setStrokeWidth(6);
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);

		this.paintFrame = new Paint();
		paintFrame.setColor(context.getResources().getColor(android.R.color.black));
		paintFrame.setStrokeWidth(8);
		paintFrame.setAntiAlias(true);
		paintFrame.setStyle(Style.STROKE);

	}

	/**
	 * Every spot widens the bounding box and extends the path. Only stop items also become
	 * markers.
	 */
	protected void addItem(JourneySpotBase item) {
		this.minLat = Math.min(item.getPoint().getLatitudeE6(), minLat);
		this.minLong = Math.min(item.getPoint().getLongitudeE6(), minLong);
		this.maxLat = Math.max(item.getPoint().getLatitudeE6(), maxLat);
		this.maxLong = Math.max(item.getPoint().getLongitudeE6(), maxLong);

		this.allSpots.add(item);

		if (item instanceof JourneyStopBase) {
			JourneyStopBase s = (JourneyStopBase)item;
			items.add(s);
		}
	}

	public int getLatSpanE6() {
		return Math.abs(minLat - maxLat);
	}

	public int getLonSpanE6() {
		return Math.abs(minLong - maxLong);
	}

	/**
	 * Integer midpoint of the box. For example, latitudes 50,000,000 and 50,100,000 give
	 * 50,050,000.
	 */
	public GeoPoint getCenter() {
		return new GeoPoint((maxLat + minLat) / 2, (maxLong + minLong) / 2);
	}

	/**
	 * Index in the marker list of the first START item, or -1 if there is none.
	 */
	public int getFirstStartItemIndex() {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getType() == Type.START) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans backwards for the last END item, or returns -1 if there is none.
	 */
	public int getLastEndItemIndex() {
		for (int i = items.size()-1; i >= 0; i--) {
			if (items.get(i).getType() == Type.END) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Does not call populate. Callers re-add their items and then populate themselves.
	 */
	protected void clearItems() {
		items.clear();
		allSpots.clear();

		this.minLat = Integer.MAX_VALUE;
		this.minLong = Integer.MAX_VALUE;
		this.maxLat = Integer.MIN_VALUE;
		this.maxLong = Integer.MIN_VALUE;
	}

	/**
	 * Called by ItemizedOverlay with 0..size()-1 after populate.
	 */
	@Override
	protected JourneyStopBase createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	protected Context getContext() {
		return context;
	}

	@Override
	protected final boolean onTap(int index) {
		JourneyStopBase item = items.get(index);
		GeoPoint point = item.getPoint();
		boolean isRecycled;
		if (balloonView == null) {
			balloonView = new BalloonOverlayJourneyStop(mapView.getContext());
			isRecycled = false;
		} else {
			isRecycled = true;
		}

		balloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mapView.getOverlays();
		// Only when other overlays exist can there be another balloon to hide.
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}

		balloonView.setJourneyStop(item);

		MapView.LayoutParams params = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);
		params.mode = MapView.LayoutParams.MODE_MAP;

		balloonView.setVisibility(View.VISIBLE);

		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}

		mc.animateTo(point);
		return true;
	}

	protected MapView getMapView() {
		return mapView;
	}

	protected void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof BalloonItemizedOverlayJourneyStopsBase && overlay != this) {
				((BalloonItemizedOverlayJourneyStopsBase)overlay).hideBalloon();
			}
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass is skipped entirely, so neither the path nor the markers are drawn
		// twice.
		if (!shadow) {
			Projection projection = mapView.getProjection();
			Point p = new Point();

			if (allSpots.size() > 0) {
				// 123456 is only a starting value that makes the first spot's color count as a
				// change. At that point an empty path is flushed and a new path starts at the
				// first spot.
				int lastColor = 123456;
				Path path = new Path();
				// Each spot's next-line color applies to the segment leaving it. When the color
				// changes, the path built so far is drawn in the previous color and a new path
				// begins at this spot. For example, with A(red), B(red), C(blue), D, A-B-C is
				// drawn red and C-D blue. The last spot's own color is never read.
				for (int i = 0; i < allSpots.size()-1; i++) {
					JourneySpotBase j = allSpots.get(i);
					if (j.getNextLineColor() != lastColor) {
						paint.setColor(lastColor);

						lastColor = j.getNextLineColor();

						canvas.drawPath(path, paintFrame);
						canvas.drawPath(path, paint);
						path.reset();

			            projection.toPixels(allSpots.get(i).getPoint(), p);
			            path.moveTo(p.x, p.y);
					}

		            projection.toPixels(allSpots.get(i+1).getPoint(), p);
		            path.lineTo(p.x, p.y);
				}

				// Draws the final pending path, which the loop never flushes.
				paint.setColor(lastColor);
				canvas.drawPath(path, paintFrame);
				canvas.drawPath(path, paint);
			}

			super.draw(canvas, mapView, shadow);
		}
	}
}
