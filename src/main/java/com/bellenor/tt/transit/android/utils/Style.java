/*
 * Turns HTML into a Spanned through Html.fromHtml with a tag handler for the custom tag, and
 * getTtFontHtmlTag wraps one symbol in that tag. On an opening tag the handler marks the current
 * end of the output with a zero-width span. On the closing tag it takes a span back and sets it
 * again from the mark to the current end, so the typeface covers exactly the enclosed characters.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.bellenor.tt.transit.android.style.CustomHtml;

import org.xml.sax.XMLReader;

/**
 * Html with the timetable font: the symbols inside a "ttfont" tag are drawn in it.
 */
public class Style {
	private static final String TAG_TT_FONT = "ttfont";
	
	public static String getTtFontHtmlTag(int ttFontChar) {
		return "<" + TAG_TT_FONT + ">" + CustomHtml.getTtFontChar(ttFontChar) + "</" + TAG_TT_FONT + ">";
	}
	
	public static Spanned fromHtmlWithTtFontSpans(Context context, String html) {
		return fromHtmlWithTtFontSpans(context, html, null);
	}
	
	public static Spanned fromHtmlWithTtFontSpans(final Context context, String html, Html.ImageGetter imageGetter) {
		return Html.fromHtml(html, imageGetter, new Html.TagHandler() {
			@Override
			public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
				// Other tags are left alone here, and fromHtml handles the standard ones itself.
				if (!tag.equalsIgnoreCase(TAG_TT_FONT)) return;
				
				final int len = output.length();
				if (opening) {
					// SPAN_MARK_MARK keeps the zero-length mark in place as the enclosed text is
					// appended after it.
					output.setSpan(new TtFontSpan(CustomHtml.getTtFontTypeface(context)), len, len, Spannable.SPAN_MARK_MARK);
				} else {
					final TtFontSpan[] spans = output.getSpans(0, len, TtFontSpan.class);
					// The last TtFontSpan found is taken as the one being closed, so a closing tag
					// expects an earlier opening one.
					final TtFontSpan span = spans[spans.length - 1];
					final int start = output.getSpanStart(span);
					output.removeSpan(span);
					// A tag with nothing inside (start equal to len) leaves no span at all.
					if (start != len) output.setSpan(span, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		});
	}
	
	private static class TtFontSpan extends MetricAffectingSpan {
		private final Typeface typeface;
		
		TtFontSpan(Typeface typeface) {
			this.typeface = typeface;
		}
		
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setTypeface(typeface);
		}
		
		/**
		 * Measuring with the same typeface as drawing keeps line widths and wrapping in step with
		 * the glyphs actually drawn.
		 */
		@Override
		public void updateMeasureState(TextPaint tp) {
			tp.setTypeface(typeface);
		}
	}
}
