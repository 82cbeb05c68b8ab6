/*
 * Draws one row of a lane diagram: a circle at mid-height with stroked lanes that run from the top
 * edge into the circle, from the circle to the bottom edge, or straight from top to bottom. Which
 * lane slots play which role is held in an immutable PathSegmentState. calculatePathSegmentStates
 * builds one state per entry of a VehPathDir's vehStopDirs, and gives every state the same slot
 * count so slot positions agree from row to row. Setters store a value and invalidate only when it
 * changes, and onDraw turns slot indices into x positions through getLineX.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class PathSegment extends View {
	/**
	 * Used as the x of the circle and of all lanes only when the state has at most one slot; 0 or
	 * less means the middle of the content width.
	 */
	private float centerX = 0;
	
	
	/**
	 * colorTop paints lanes entering the circle from above and colorBottom lanes leaving it
	 * downward. colorCenter paints the through lanes and, being set last in onDraw, also the
	 * circle outline.
	 */
	private int colorTop, colorCenter, colorBottom;
	private final Paint paintStroke = new Paint();
	/**
	 * circleRadius is 5dp; prefferedLineSpacing (8dp) is used only for the preferred width, since
	 * onDraw spreads the slots over the actual width.
	 */
	private final int circleRadius, prefferedLineSpacing;
	private final Path path;
	private PathSegmentState state;

	
	
	
	public PathSegment(Context context) {
		this(context, null);
	}

	public PathSegment(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PathSegment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		paintStroke.setDither(true);
		paintStroke.setAntiAlias(true);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(ViewUtils.getPixelsFromSp(context, 3));
		path = new Path();
		circleRadius = ViewUtils.getPixelsFromDp(context, 5);
		prefferedLineSpacing = ViewUtils.getPixelsFromDp(context, 8);
		// An empty state with zero slots, so onMeasure and onDraw have a state before setState is
		// first called.
		state = new PathSegmentState(0, ImmutableList.<Integer>of(), ImmutableList.<Integer>of(), ImmutableList.<Integer>of());
	}
	
	public void setColor(int color) {
		setColor(color, color, color);
	}
	
	public void setColor(int colorTop, int colorCenter, int colorBottom) {
		if (this.colorTop != colorTop || this.colorCenter != colorCenter || this.colorBottom != colorBottom) {
			this.colorTop = colorTop;
			this.colorCenter = colorCenter;
			this.colorBottom = colorBottom;
			invalidate();
		}
	}
	
	public void setState(PathSegmentState state) {
		// Compared by value, so an equal state built anew does not trigger a redraw.
		if (!this.state.equals(state)) {
			this.state = state;
			invalidate();
		}
	}
	
	public void setCenterX(float centerX) {
		if (this.centerX != centerX) {
			this.centerX = centerX;
			invalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Preferred width is one circle diameter, one stroke at each edge and one 8dp gap per
		// extra slot, rounded to the nearest pixel; 3 slots give 2*5dp + 2*3sp + 16dp plus
		// padding.
		int desiredWidth = getPaddingLeft() + getPaddingRight() +
				(int)(2 * circleRadius + 2 * paintStroke.getStrokeWidth()
				+ prefferedLineSpacing * (state.getMaxLinesCount() - 1) + 0.5f);
		// Height is twice the circle diameter plus padding, never below the suggested minimum.
		int desiredHeight = Math.max(getSuggestedMinimumHeight(), getPaddingTop() + getPaddingBottom() + 4 * circleRadius);
		int widthSize = ViewUtils.resolveSizeAndState(Math.max(getSuggestedMinimumWidth(), desiredWidth), widthMeasureSpec, 1);
		int heightSize = ViewUtils.resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);
		setMeasuredDimension(widthSize, heightSize);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		
		int canvasSaveCount = canvas.save();

		if (getPaddingLeft() > 0 || getPaddingTop() > 0) {
			canvas.translate(getPaddingLeft(), getPaddingTop());
		}
	
		// maxLines counts the gaps between slots, not the slots; centerLine is the slot the circle
		// sits on, so 4 slots give 3 gaps and centre slot 2.
		final int maxLines = state.getMaxLinesCount() - 1;
		final int centerLine = state.getMaxLinesCount() / 2;
		final float strokeWidth = paintStroke.getStrokeWidth();
		// One stroke width at each edge and one circle diameter are kept out of the spread. With
		// content width 60, stroke 6, radius 10 and 3 slots: (60 - 12 - 20) / 2 = 14. -1 marks the
		// single-slot case, where every lane is drawn at the circle's x.
		final float lineSpacing = maxLines <= 0 ? -1 : (contentWidth - 2.0f * strokeWidth - 2.0f * circleRadius) / (float)maxLines;
		// With several slots this equals getLineX of centerLine: 6 + 10 + 14 = 30 in the example
		// above.
		final float left = (maxLines > 0 ? (strokeWidth + circleRadius + centerLine * lineSpacing) : (centerX > 0 ? centerX : (contentWidth / 2.0f)));  
		final float top = contentHeight / 2.0f;
				
		paintStroke.setColor(colorTop);
		path.rewind();
		path.addCircle(left, top, circleRadius, Path.Direction.CCW);
		
		// Cutting the circle out of the clip keeps lanes that start at the centre or cross it from
		// being painted inside the circle. The extra save lets the clip be dropped before the
		// outline is drawn.
		int clip = canvas.save();
		canvas.clipPath(path, Region.Op.DIFFERENCE);

		// Each lane starts at the circle centre. Within a pixel of it in x, the lane is a straight
		// line; otherwise two quadratic curves meet halfway in x and halfway up to the top edge,
		// forming an S-shape.
		for (int line : state.getLinesUpCenter()) {
			path.rewind();
		
			float vertexOriginToX = left, vertexEndX = left; 
			if (lineSpacing >= 0) {
				vertexEndX = getLineX(strokeWidth, lineSpacing, centerLine, line);
			}
			
			path.moveTo(vertexOriginToX, top);
			if (Math.abs(vertexEndX - vertexOriginToX) <= 1) {
				path.lineTo(vertexEndX, 0);
			} else {
				float a = (top + 0) / 2.0f;
				path.quadTo(vertexOriginToX, (top + a) / 2.0f, (vertexOriginToX + vertexEndX) / 2.0f, a);
				path.quadTo(vertexEndX, (a + 0) / 2.0f, vertexEndX, 0);
			}
			canvas.drawPath(path, paintStroke);
		}

		paintStroke.setColor(colorBottom);
		// Mirrors the loop above, below the centre, ending at the bottom of the content area.
		for (int line : state.getLinesBottomCenter()) {
			path.rewind();
		
			float vertexEndX = left, vertexOriginToX = left; 
			if (lineSpacing >= 0) {
				vertexEndX = getLineX(strokeWidth, lineSpacing, centerLine, line);
			}
			
			path.moveTo(vertexOriginToX, top);
			if (Math.abs(vertexEndX - vertexOriginToX) <= 1) {
				path.lineTo(vertexEndX, contentHeight);
			} else {
				float a = (top + contentHeight) / 2.0f;
				path.quadTo(vertexOriginToX, (top+a)/2.0f, (vertexOriginToX+vertexEndX)/2.0f, a);
				path.quadTo(vertexEndX, (a + contentHeight) / 2.0f, vertexEndX, contentHeight);
			}
			canvas.drawPath(path, paintStroke);
		}
		
		paintStroke.setColor(colorCenter);
		// Through lanes ignore the circle and span the full content height; on the centre slot the
		// clip hides the part inside the circle.
		for (int line : state.getLinesUpBottom()) {
			path.rewind();
			float vertexEndX = left;
			if (lineSpacing >= 0) {
				vertexEndX = this.getLineX(strokeWidth, lineSpacing, centerLine, line);
			}
			path.moveTo(vertexEndX, 0);
			path.lineTo(vertexEndX, contentHeight);
			canvas.drawPath(path, paintStroke);
		}
		
		// The clip is dropped so the outline is stroked in full, in colorCenter, the colour still
		// set on the paint.
		canvas.restoreToCount(clip);
		canvas.drawCircle(left, top, circleRadius, paintStroke);
		canvas.restoreToCount(canvasSaveCount);
	}
	
	/**
	 * Slot x is one stroke width plus pos gaps, shifted one radius on the centre slot and a full
	 * diameter past it, so side lanes clear the circle. With stroke 6, radius 10, gap 14 and
	 * centre 1: slot 0 gives 6, slot 1 gives 30 and slot 2 gives 54, the content width 60 less one
	 * stroke.
	 */
	private float getLineX(float strokeWidth, float lineSpacing, int centerLine, int pos) {
		float result = strokeWidth + (float)pos * lineSpacing;
		if (pos == centerLine) { 
			result += circleRadius;
		} else if (pos > centerLine) {
			result += 2.0f * circleRadius; 
		}
		return result;
	}
	
	/**
	 * A path spans rows: it leaves the circle of row begin, passes straight through rows begin+1
	 * to end-2, and enters the circle of row end-1. Value equality lets the HashSet drop duplicate
	 * spans.
	 */
	private static class LocVehPath {
		public final int begin, end;
		public LocVehPath(int begin, int end) {
			this.begin = begin;
			this.end = end;
		}

		
		@Override
		public int hashCode() {
			int result = 17;
			result = result * 29 + begin;
			result = result * 29 + end;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof LocVehPath)) return false;
			
			LocVehPath o = (LocVehPath)obj;
			if (o == null) return false;
			
			return this.begin == o.begin && this.end == o.end;
		}
		
		/**
		 * Serves only to order paths; clamped at 0 when end precedes begin.
		 */
		public int length() {
			return Math.max(0, end - begin);
		}
	}

	

	/**
	 * Lane roles for one row. As built by calculatePathSegmentStates, each list holds slot indices
	 * from 0 to maxLinesCount-1 in the left-to-right order of getLineX.
	 */
	public static class PathSegmentState {
		private final int maxLinesCount;
		private final ImmutableList<Integer> linesUpCenter;
		private final ImmutableList<Integer> linesBottomCenter;
		private final ImmutableList<Integer> linesUpBottom;
		
		
		public PathSegmentState(int maxLinesCount, ImmutableList<Integer> linesUpCenter,
				ImmutableList<Integer> linesBottomCenter, ImmutableList<Integer> linesUpBottom) {
			this.maxLinesCount = maxLinesCount;
			this.linesUpCenter = linesUpCenter;
			this.linesBottomCenter = linesBottomCenter;
			this.linesUpBottom = linesUpBottom;
		}
		public int getMaxLinesCount() {
			return maxLinesCount;
		}
		public ImmutableList<Integer> getLinesUpCenter() {
			return linesUpCenter;
		}
		public ImmutableList<Integer> getLinesBottomCenter() {
			return linesBottomCenter;
		}
		public ImmutableList<Integer> getLinesUpBottom() {
			return linesUpBottom;
		}


		
		/**
		 * HASHCODE_INVALID marks a hash not yet computed. A computed hash equal to it is stored as
		 * HASHCODE_INVALID_REPLACEMENT, so the cache is not taken for empty and recomputed on
		 * every call.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
				result = result * 29 + maxLinesCount;
				result = result * 29 + EqualsUtils.itemsHashCode(linesUpCenter);
				result = result * 29 + EqualsUtils.itemsHashCode(linesBottomCenter);
				result = result * 29 + EqualsUtils.itemsHashCode(linesUpBottom);
				_hash = result == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : result;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof PathSegmentState)) return false;
			
			PathSegmentState o = (PathSegmentState)obj;
			if (o == null) return false;
			
			return this.maxLinesCount == o.maxLinesCount  
					&& EqualsUtils.itemsEqual(linesUpCenter, o.linesUpCenter)
					&& EqualsUtils.itemsEqual(linesBottomCenter, o.linesBottomCenter)
					&& EqualsUtils.itemsEqual(linesUpBottom, o.linesUpBottom);
		}
		
		
	}
	
	
	/**
	 * Gives each distinct path a slot so that paths sharing a row never overlap, then turns the
	 * slot tables into one state per row. Per row and side, the start list covers the lower half
	 * of the row (0 = leaves circle, 1 = passes) and the end list the upper half (2 = enters
	 * circle, 1 = passes). List index is the slot's distance from the centre, and -1 is padding.
	 * Top lists become slots left of centre, bottom lists slots right of it. Empty vehStopDirs
	 * gives an empty array.
	 */
	public static PathSegmentState[] calculatePathSegmentStates(CmnGroupFunc.VehPathDir vehPathDir) {

		HashSet<LocVehPath> pathSet = new HashSet<LocVehPath>();
		
		for (int i = 0; i < vehPathDir.vehStopDirs.size(); i++) {
			for (CmnGroupFunc.VehStopPath vsp : vehPathDir.vehStopDirs.get(i).vehStopPaths) {
				// Offset 0 gives end = i + 1, so the path begins and ends in row i. end - 1 must
				// be a valid row index, or the get calls below throw IndexOutOfBoundsException.
				pathSet.add(new LocVehPath(i, i + vsp.vehStopDirIndOffset + 1));
			}
		}
		
		ArrayList<LocVehPath> paths = new ArrayList<LocVehPath>(pathSet); 
		
		// Shorter paths come first and take the slots nearest the centre. The sort is stable, but
		// equal-length paths keep HashSet order, which is unspecified.
		Collections.sort(paths, new Comparator<LocVehPath>() {

			@Override
			public int compare(LocVehPath lhs, LocVehPath rhs) {
				return lhs.length() != rhs.length() ? lhs.length() < rhs.length()  ? -1 : 1 : 0;
			}
			
		});
		
		final int vehStopDirsCount = vehPathDir.vehStopDirs.size();
		
		ArrayList<ArrayList<Integer>> topIntersectionStart = new ArrayList<ArrayList<Integer>>(vehStopDirsCount);
		ArrayList<ArrayList<Integer>> topIntersectionEnd = new ArrayList<ArrayList<Integer>>(vehStopDirsCount);
		ArrayList<ArrayList<Integer>> bottomIntersectionStart = new ArrayList<ArrayList<Integer>>(vehStopDirsCount);
		ArrayList<ArrayList<Integer>> bottomIntersectionEnd = new ArrayList<ArrayList<Integer>>(vehStopDirsCount);
		
		for (int k = 0; k < vehStopDirsCount; k++) {
			topIntersectionStart.add(new ArrayList<Integer>());
			topIntersectionEnd.add(new ArrayList<Integer>());
			bottomIntersectionStart.add(new ArrayList<Integer>());
			bottomIntersectionEnd.add(new ArrayList<Integer>());
		}

		for (LocVehPath path : paths) {
			// The first free slot on each side is the longest list among the rows the path
			// touches. The begin row checks only its start list and the end row only its end list.
			// A path ending in a row can therefore share a slot with one beginning there, one
			// above the circle and one below.
			int lineTop = Math.max(topIntersectionStart.get(path.begin).size(), topIntersectionEnd.get(path.end - 1).size()); 
			int lineBottom = Math.max(bottomIntersectionStart.get(path.begin).size(), bottomIntersectionEnd.get(path.end - 1).size());
			
			for (int k = path.begin + 1; k < path.end - 1; k++) {
				lineTop = Math.max(lineTop, Math.max(topIntersectionStart.get(k).size(), topIntersectionEnd.get(k).size()));
				lineBottom = Math.max(lineBottom, Math.max(bottomIntersectionStart.get(k).size(), bottomIntersectionEnd.get(k).size()));
			}
			
			// Top wins unless it would sit more than one slot further out than bottom: lineTop 1
			// and lineBottom 0 go top, lineTop 2 and lineBottom 0 go bottom.
			boolean insertToTop = (lineTop - 1 <= lineBottom);
			
			ArrayList<ArrayList<Integer>> a_start = insertToTop ? topIntersectionStart : bottomIntersectionStart;  
			ArrayList<ArrayList<Integer>> a_end = insertToTop ? topIntersectionEnd : bottomIntersectionEnd;
			int maxLine = insertToTop ? lineTop : lineBottom;

			// maxLine is at least the size of every touched list. Padding with -1 up to it makes
			// each appended marker land exactly at index maxLine.
			fillUpList(a_start.get(path.begin), maxLine, -1).add(0);
			fillUpList(a_end.get(path.end - 1), maxLine, -1).add(2);
			for (int k = path.begin + 1; k < path.end - 1; k++) {
				fillUpList(a_start.get(k), maxLine, -1).add(1);
				fillUpList(a_end.get(k), maxLine, -1).add(1);
			}
		}

		// The widest side over all rows. Every state gets the same total, so a slot index maps to
		// the same x in every row.
		int maxTopLinesCount = 0;
		int maxBottomLinesCount = 0;
		
		for (int k = 0; k < vehStopDirsCount; k++) {
			maxTopLinesCount = Math.max(maxTopLinesCount, Math.max(topIntersectionStart.get(k).size(), topIntersectionEnd.get(k).size()));
			maxBottomLinesCount = Math.max(maxBottomLinesCount, Math.max(bottomIntersectionStart.get(k).size(), bottomIntersectionEnd.get(k).size()));
		}

		
		PathSegmentState[] result = new PathSegmentState[vehStopDirsCount];
		
		for (int k = 0; k < vehStopDirsCount; k++) {
			ImmutableList.Builder<Integer> linesUpCenter = ImmutableList.<Integer>builder();
			ImmutableList.Builder<Integer> linesBottomCenter = ImmutableList.<Integer>builder();
			ImmutableList.Builder<Integer> linesUpBottom = ImmutableList.<Integer>builder();
			
			for (int j = 0; j < 2; j++) {
				ArrayList<ArrayList<Integer>> a_start = (j == 0) ? topIntersectionStart : bottomIntersectionStart;
				ArrayList<ArrayList<Integer>> a_end = (j == 0) ? topIntersectionEnd : bottomIntersectionEnd;

				ArrayList<Integer> tmpStart = a_start.get(k);
				ArrayList<Integer> tmpEnd = a_end.get(k);

				for (int i = 0; i < tmpStart.size(); i++) {
					int line = j == 0 ? maxTopLinesCount - 1 - i : maxTopLinesCount + i;
					// Padding entries (-1) match neither branch and draw nothing.
					if (tmpStart.get(i) == 0) {
						linesBottomCenter.add(line);
					} else if (tmpStart.get(i) == 1) {
						linesUpBottom.add(line);
					}
				}

				// Only marker 2 is taken from end lists; their 1 entries repeat the through lanes
				// already taken from the start lists.
				for (int i = 0; i < tmpEnd.size(); i++) {
					int line = j == 0 ? maxTopLinesCount - 1 - i : maxTopLinesCount + i;
					if (tmpEnd.get(i) == 2) {
						linesUpCenter.add(line);
					}
				}
			}
			result[k] = new PathSegmentState(maxTopLinesCount + maxBottomLinesCount, 
					linesUpCenter.build(), linesBottomCenter.build(), linesUpBottom.build());
		}

		return result;
	}
	
	/**
	 * Pads the list in place with val until it holds maxSize items and returns that same list; a
	 * list already that long is left as is.
	 */
	private static ArrayList<Integer> fillUpList(ArrayList<Integer> list, int maxSize, int val) {
		while (list.size() < maxSize) {
			list.add(val);
		}
		return list;
	}
}
