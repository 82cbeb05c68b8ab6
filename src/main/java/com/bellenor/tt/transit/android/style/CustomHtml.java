/*
 * Builds small HTML-like strings that use custom span classes (tt-font glyphs, medium weight,
 * absolute and relative size, color, vehicle names, transfers) and turns them back into styled
 * text through a custom tag handler. The string builders write class names and attributes that
 * `CustomTagHandler` reads back, so the two halves must agree on every constant. Note helpers
 * filter and reorder trip-stop notes, then render their symbols as nested spans. `fromHtml` turns
 * newlines into line-break tags, parses with the package's `Html` class, and returns an immutable
 * `SpannedString`. Typefaces are loaded on first use and kept in static fields.
 */
package com.bellenor.tt.transit.android.style;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bellenor.liban.base.Exceptions;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.transit.android.common.GlobalContextBase;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.google.common.collect.ImmutableList;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.joda.time.Duration;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

public class CustomHtml {

    /**
     * Maps the `id` attribute of a `vbn` span to the icon passed to `VehNameSpan`; a null result
     * is handed on unchanged.
     */
    public interface StyledIconGetter {
        CmnClasses.StyledIcon getStyledIcon(int ind);
    }

    public static final char HARD_SPACE = 0x00A0;
    public static final String TAG_LINE_BREAK = "<BR />";

    private static final String SPAN_TAG = "span";

    private static final String SPAN_ATTR_TYPE_NAME = "class";
    private static final String SPAN_ATTR_TYPE_TT_FONT = "ttfont";
    private static final String SPAN_ATTR_TYPE_ROBOTO_MEDIUM = "rbtmed";
    private static final String SPAN_ATTR_TYPE_RELATIVE_SIZE = "rltsz";
    private static final String SPAN_ATTR_TYPE_SIZE = "size";
    private static final String SPAN_ATTR_SIZE_VALUE = "size";
    private static final String SPAN_ATTR_TYPE_COLOR = "color";
    private static final String SPAN_ATTR_TYPE_VEH_BASE_NAME = "vbn";
    private static final String SPAN_ATTR_TYPE_TRANSFER = "trnf";

    private static final String SPAN_ATTR_TYPE_COLOR_IC = "ic_color";
    private static final String SPAN_ATTR_STYLED_ICON_IND = "id";
    private static final String SPAN_ATTR_NARROW = "narr";
    private static final String SPAN_ATTR_NARROW_VALUE = "1";
    private static final String SPAN_ATTR_FORCE_WT_ICON = "fwi";
    private static final String SPAN_ATTR_FORCE_WT_ICON_VALUE = "1";

    /**
     * Lazily filled caches shared by all callers; once set, they are reused whatever context later
     * calls pass.
     */
    private static Typeface ttFontTypeface;
    private static Typeface robotoMediumTypeface;
    private static Typeface robotoCondensedTypeface;
    private static Typeface robotoCondensedBoldTypeface;


    /**
     * Loads the font asset only on the first call; later calls ignore `context` and return the
     * cached instance.
     */
    public static Typeface getTtFontTypeface(Context context) {
        if (ttFontTypeface == null) {
            ttFontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Timetable.ttf");
        }
        return ttFontTypeface;
    }

    public static Typeface getRobotoMediumTypeface(Context context) {
        if (robotoMediumTypeface == null) {
            robotoMediumTypeface = ResourcesCompat.getFont(context, R.font.roboto_medium);
        }
        return robotoMediumTypeface;
    }

    public static Typeface getRobotoCondensedTypeface(Context context) {
        if (robotoCondensedTypeface == null) {
            robotoCondensedTypeface = ResourcesCompat.getFont(context, R.font.roboto_condensed);
        }
        return robotoCondensedTypeface;
    }

    public static Typeface getRobotoCondensedBoldTypeface(Context context) {
        if (robotoCondensedBoldTypeface == null) {
            robotoCondensedBoldTypeface = ResourcesCompat.getFont(context, R.font.roboto_condensed_bold);
        }
        return robotoCondensedBoldTypeface;
    }

    /**
     * Example: ct = 3 gives two hard spaces followed by one normal space. Any ct of 0 or less
     * gives an empty string.
     */
    public static String getHardSpaces2(int ct) {
        // Hard spaces, the last one being a normal space so the line may break there
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < ct; i++)
            res.append(i == ct-1 ? " " : HARD_SPACE);
        return res.toString();
    }

    /**
     * Maps the glyph index into the tt-font character range with `getTtFontChar`, then wraps that
     * single character in a `ttfont` span.
     */
    public static String getTtFontHtmlTag(int ttFontChar) {
        return getTtFontHtmlTag(Character.toString(getTtFontChar(ttFontChar)));
    }

    public static String getTtFontHtmlTag(String symbols) {
        return "<span class=\"" + SPAN_ATTR_TYPE_TT_FONT + "\">" + symbols + "</span>";
    }

    /**
     * Each character is encoded to Cp1250 bytes, and each unsigned byte becomes a tt-font char.
     * For example, "A" encodes to 0x41, giving char 0xF041.
     */
    public static String getTtFontHtmlTagFromText(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(Charset.forName("Cp1250"))) {
            sb.append(getTtFontChar((b & 0xFF)));
        }
        return getTtFontHtmlTag(sb.toString());
    }

    /**
     * The color is written in decimal and read back with `Integer.parseInt`, so opaque ARGB values
     * come out negative. For example, 0xFFFF0000 is written as "-65536" and parses back to the
     * same int.
     */
    public static String getFontColorTag(String htmlContent, int color) {
        return "<span class=\"" + SPAN_ATTR_TYPE_COLOR + "\" "
                + SPAN_ATTR_TYPE_COLOR + "=\"" + color + "\">"
                + htmlContent + "</span>";
    }

    /**
     * The size is written in pixels and becomes an `AbsoluteSizeSpan` when parsed.
     */
    public static String getTextSizeTag(String htmlContent, int sizeInPx) {
        return "<span class=\"" + SPAN_ATTR_TYPE_SIZE + "\" "
                + SPAN_ATTR_SIZE_VALUE + "=\"" + sizeInPx + "\">"
                + htmlContent + "</span>";
    }

    /**
     * The factor is stored as a whole percentage, truncated. For example, 1.5 becomes "150" and is
     * parsed back as 1.5f, while finer fractions are lost.
     */
    public static String getRelativeTextSizeTag(String htmlContent, float relSize) {
        return "<span class=\"" + SPAN_ATTR_TYPE_RELATIVE_SIZE + "\" "
                + SPAN_ATTR_TYPE_SIZE + "=\"" + ((int)(relSize * 100)) + "\">"
                + htmlContent + "</span>";
    }

    public static String getMediumTag(String htmlContent) {
        return "<span class=\"" + SPAN_ATTR_TYPE_ROBOTO_MEDIUM + "\">"
                + htmlContent + "</span>";
    }

    public static String getBoldTag(String htmlContent) {
        return "<b>" + htmlContent + "</b>";
    }

    public static String getItalicTag(String htmlContent) {
        return "<i>" + htmlContent + "</i>";
    }


    /**
     * States for the single inner span that note rendering keeps open: none, tt-font glyphs, or
     * reduced-size symbol text.
     */
    private static final int NOTE_TAGS_STATE_NONE = 0;
    private static final int NOTE_TAGS_STATE_IN_TT_FONT = 1;
    private static final int NOTE_TAGS_STATE_IN_TEXT = 2;


    /**
     * Moves the open inner span from `oldState` to `state` by closing the old span, then opening
     * the new one, and returns the new state for the caller to keep. Equal states append nothing,
     * so consecutive items of one kind share a span. Callers must finish with
     * `NOTE_TAGS_STATE_NONE` to close the last span. Any other state value throws.
     */
    private static int setupNoteInnerTags(StringBuilder sb, int oldState, int state)
    {
        if (oldState == state) {
            return state;
        }

        // Close old tag
        if (oldState != NOTE_TAGS_STATE_NONE) {
            sb.append("</span>");
        }

        // Open new tag
        if (state != NOTE_TAGS_STATE_NONE) {
            if (state == NOTE_TAGS_STATE_IN_TT_FONT) {
                sb.append("<span class=\"" + SPAN_ATTR_TYPE_TT_FONT + "\">");
            } else if (state == NOTE_TAGS_STATE_IN_TEXT) {
                // This is 85 percent, parsed back as RelativeSizeSpan(0.85f).
                final int textSizePercentage = 85;
                sb.append("<span class=\"" + SPAN_ATTR_TYPE_RELATIVE_SIZE + "\" "
                        + SPAN_ATTR_TYPE_SIZE + "=\"" + textSizePercentage + "\">");
            } else {
                throw new Exceptions.NotImplementedException();
            }
        }
        return state;
    }

    /**
     * A note color of 0 means no color, and the text is appended as is. Otherwise the text gets a
     * leading space and is wrapped in a color span inside a medium span, nested within the
     * currently open inner span.
     */
    private static void appendNoteTextWtOptColor(StringBuilder sb, String tag, CmnGroupFunc.Note note) {
        if (note.optSymbolColor != 0) {
            int splColor = note.optSymbolColor;
            tag = " " + tag;
            tag = getFontColorTag(tag, splColor);
            tag = getMediumTag(tag);
            sb.append(tag);
        } else {
            sb.append(tag);
        }
    }

    /**
     * Appends one note's rendering to `tsb` and returns the updated open-span state. Notes without
     * `FLAG_SHOW_AS_SYMBOL` add nothing. A space separates the note from any earlier content.
     */
    private static int getNoteSymbol(CmnGroupFunc.Note n, int parentTag, StringBuilder tsb)
    {
        // flag 1: significant note, flag 4: symbol text shown next to the tt font char
        if ((n.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) != 0) {
            // The separator goes in before any span change, so it lands inside the previous inner
            // span.
            if (tsb.length() > 0) tsb.append(' ');
            // A tt-font glyph takes priority; `symbol` follows it in reduced-size text only when
            // the after-glyph flag is set.
            if (n.ttFontChar != 0) {
                parentTag = setupNoteInnerTags(tsb, parentTag, NOTE_TAGS_STATE_IN_TT_FONT);
                appendNoteTextWtOptColor(tsb, String.valueOf(CustomHtml.getTtFontChar(n.ttFontChar)), n);
                if ((n.flags & CmnGroupFunc.Note.FLAG_SHOW_SYMBOL_AFTER_TT_CHAR) != 0) {
                    parentTag = setupNoteInnerTags(tsb, parentTag, NOTE_TAGS_STATE_IN_TEXT);
                    appendNoteTextWtOptColor(tsb, n.symbol, n);
                }
            } else {
                parentTag = setupNoteInnerTags(tsb, parentTag, NOTE_TAGS_STATE_IN_TEXT);
                appendNoteTextWtOptColor(tsb, n.symbol, n);
            }
        }
        return parentTag;
    }

    /**
     * Renders a single note and closes whatever inner span it left open. The result is empty when
     * the note is not shown as a symbol.
     */
    public static String getNoteSymbol(CmnGroupFunc.Note n)
    {
        StringBuilder tsb = new StringBuilder();
        int parentTag = NOTE_TAGS_STATE_NONE;

        parentTag = getNoteSymbol(n, parentTag, tsb);

        parentTag = setupNoteInnerTags(tsb, parentTag, NOTE_TAGS_STATE_NONE);

        return tsb.toString();
    }

    /**
     * Same per-note logic as the private `getNoteSymbol`, applied in list order with one shared
     * state. Adjacent notes in the same state share a span; for example, two glyph-only notes
     * yield one `ttfont` span holding "glyph1 glyph2".
     */
    public static String getNotesSymbols(List<? extends CmnGroupFunc.Note> notes)
    {
        StringBuilder tsb = new StringBuilder();
        int parentTag = NOTE_TAGS_STATE_NONE;

        for (CmnGroupFunc.Note n : notes) {
            if ((n.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) != 0) {
                if (tsb.length() > 0) tsb.append(' ');
                if (n.ttFontChar != 0) {
                    parentTag = setupNoteInnerTags(tsb, parentTag, NOTE_TAGS_STATE_IN_TT_FONT);
                    appendNoteTextWtOptColor(tsb, String.valueOf(CustomHtml.getTtFontChar(n.ttFontChar)), n);
                    if ((n.flags & CmnGroupFunc.Note.FLAG_SHOW_SYMBOL_AFTER_TT_CHAR) != 0) {
                        parentTag = setupNoteInnerTags(tsb, parentTag, NOTE_TAGS_STATE_IN_TEXT);
                        appendNoteTextWtOptColor(tsb, n.symbol, n);
                    }
                } else {
                    parentTag = setupNoteInnerTags(tsb, parentTag, NOTE_TAGS_STATE_IN_TEXT);
                    appendNoteTextWtOptColor(tsb, n.symbol, n);
                }
            }
        }

        parentTag = setupNoteInnerTags(tsb, parentTag, NOTE_TAGS_STATE_NONE);

        return tsb.toString();
    }

    /**
     * Prepares the notes to show at a trip stop. The platform branch runs only when platform data
     * has a cached value and a non-empty platform string.
     */
    public static List<CmnGroupFunc.Note> getTripStopSymbolNotes(Context context,
                                                                 List<CmnGroupFunc.Note> notes,
                                                                 CrwsCommon.CrwsTripStopDelayAndPlatform platform)
    {
        // Platform
        if (platform != null && platform.cacheObjectInfo.hasValue() && !TextUtils.isEmpty(platform.platform.platform)) {
            // This branch always works on a copy, so the caller's list is never changed here.
            List<CmnGroupFunc.Note> res = new ArrayList<>(notes);

            // Remove stop-on-request (flag 0x1000) and non-significant notes
            for (int i = 0; i < res.size(); i++) {
                CmnGroupFunc.Note note = res.get(i);
                if (((note.flags & 0x1000) != 0)
                        || ((note.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) == 0)) {
                    // After a removal the next element shifts into index i, so i is stepped back
                    // to check it.
                    res.remove(i);
                    i--;
                }
            }

            // Add platform note
            res.add(new CmnGroupFunc.Note(
                    platform.platform.platform, platform.platform.platformLegend, 0,
                    17,
                    ContextCompat.getColor(context, R.color.text_platform)));

            return res;

        } else {
            // Copy-on-write: `res` stays the caller's list until the first removal. When nothing
            // is removed, the input list itself is returned, so callers should not change the
            // result.
            List<CmnGroupFunc.Note> res = notes;
            List<CmnGroupFunc.Note> tempList = null;

            // Move stop-on-request notes to tempList, remove non-significant notes
            for (int i = 0; i < res.size(); i++) {
                CmnGroupFunc.Note note = res.get(i);
                // Flag-0x1000 notes are kept but moved to the end in their original order. For
                // example, [A(0x1000), B, C] becomes [B, C, A].
                if ((note.flags & 0x1000) != 0) {
                    if (tempList == null) {
                        tempList = new ArrayList<>();
                        res = new ArrayList<>(res);
                    }
                    res.remove(i);
                    tempList.add(note);
                    i--;
                } else if ((note.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) == 0) {
                    // Copies only once; if a flag-0x1000 note already caused the copy, `res`
                    // differs from `notes`.
                    if (res == notes) {
                        res = new ArrayList<>(res);
                    }
                    res.remove(i);
                    i--;
                }
            }

            // Add them back to the end
            if (tempList != null) {
                res.addAll(tempList);
            }
            return res;
        }
    }

    public static String getTripStopNotesSymbols(Context context,
                                                List<CmnGroupFunc.Note> notes,
                                                CrwsCommon.CrwsTripStopDelayAndPlatform platform)
    {
        // Filters and reorders the notes first, so platform and stop-on-request ordering shows in
        // the symbols.
        notes = getTripStopSymbolNotes(context, notes, platform);

        if (notes.size() > 0) {
            return getNotesSymbols(notes);
        } else {
            return "";
        }
    }

    /**
     * Produces plain tt-font characters with no tags, for use as the `ttfont` attribute of a `vbn`
     * span. There is no separator between notes. When `onlyBottom` is false, every note is
     * included, even those without `FLAG_SHOW_AS_SYMBOL`.
     */
    public static String getNotesSymbolTtFontSuffix(List<? extends CmnGroupFunc.Note> notes, boolean onlyBottom) {
        StringBuilder tsb = new StringBuilder();
        for (CmnGroupFunc.Note n : notes) {
            // flag 0x10: note shown at the bottom
            if (((n.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) == 0 || (n.flags & 0x10) == 0) && onlyBottom) {
                continue;
            }
            // A single leading space is added only before the first included note; an empty result
            // stays empty.
            if (tsb.length() == 0) {
                tsb.append(' ');
            }
            if (n.ttFontChar != 0) {
                tsb.append(CustomHtml.getTtFontChar(n.ttFontChar));
                if ((n.flags & CmnGroupFunc.Note.FLAG_SHOW_SYMBOL_AFTER_TT_CHAR) != 0) {
                    tsb.append(n.symbol);
                }
            } else {
                tsb.append(n.symbol);
            }
        }
        return tsb.toString();
    }

    /**
     * `narr` and `fwi` are written only when the feature is disallowed, with value "1". The parser
     * treats an absent attribute as allowed, so the two sides stay in step.
     */
    public static String getVehBaseNameTag(String htmlContent, int styledIconInd, String suffixTtFont,
                                           boolean allowNarrow, boolean allowForceWtIcon) {
        return "<span class=\"" + SPAN_ATTR_TYPE_VEH_BASE_NAME + "\" "
                + SPAN_ATTR_STYLED_ICON_IND + "=\"" + styledIconInd + "\" "
                + (TextUtils.isEmpty(suffixTtFont) ? "" : (SPAN_ATTR_TYPE_TT_FONT + "=\"" + suffixTtFont + "\" "))
                + (allowNarrow ? "" : (SPAN_ATTR_NARROW + "=\"" + SPAN_ATTR_NARROW_VALUE + "\" "))
                + (allowForceWtIcon ? "" : (SPAN_ATTR_FORCE_WT_ICON + "=\"" + SPAN_ATTR_FORCE_WT_ICON_VALUE + "\" "))
                + ">" + (htmlContent.equals("") ? HARD_SPACE : htmlContent) + "</span>";
    }

    /**
     * A negative wait or distance leaves that part out; when both are left out, a hard space keeps
     * the span from being dropped. For example, a 5-minute wait and 120 m give the formatted
     * minutes and distance joined by one space.
     */
    public static String getTransferTag(Duration waitDur, int distance, int colorIcon, int color) {
        Context context = GlobalContextBase.get().getAndroidContext();
        StringBuilder tsb = new StringBuilder();
        if (!waitDur.isShorterThan(Duration.ZERO)) {
            tsb.append(TimeAndDistanceUtils.getDurationMinutesToString(context, waitDur));
        }
        if (distance >= 0) {
            if (tsb.length() > 0) {
                tsb.append(" ");
            }
            tsb.append(TimeAndDistanceUtils.getDistanceToString(context, distance));
        }
        return "<span class=\"" + SPAN_ATTR_TYPE_TRANSFER + "\" "
                + SPAN_ATTR_TYPE_COLOR_IC + "=\"" + colorIcon + "\" "
                + SPAN_ATTR_TYPE_COLOR + "=\"" + color + "\" "
                + ">" + (tsb.length() == 0 ? HARD_SPACE : tsb.toString()) + "</span>";
    }

    /**
     * Without vehicles, returns the bare description. Otherwise it appends the vehicle names, set
     * in the caption text size and joined by `getHardSpaces2(2)` (a hard space plus a normal
     * space), after either a line break or a colon and the same separator.
     */
    public static String getPoiDescHtml(CmnPlaces.IPlaceDesc desc, boolean lineBreak) {
        GlobalContextBaseCommon context = GlobalContextBaseCommon.get();
        if (desc.getPoiVehicles().size() == 0) {
            return desc.getDesc(context);
        } else {
            StringBuilder tsb = new StringBuilder();
            for (int i = 0; i < desc.getPoiVehicles().size(); i++) {
                CmnTrips.PoiVehicle pv = desc.getPoiVehicles().get(i);
                if (i > 0) {
                    tsb.append(CustomHtml.getHardSpaces2(2));
                }
                tsb.append(pv.name);
            }
            return desc.getDesc(context) + (lineBreak ? (CustomHtml.TAG_LINE_BREAK) : (":" + CustomHtml.getHardSpaces2(2))) +
                    CustomHtml.getTextSizeTag(
                            tsb.toString(),
                            context.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.text_caption));
        }
    }


    // *************************************************************************
    // *** Custom html implementation
    public static SpannedString fromHtml(Context context, String html) {
        // With no icon getter, any `vbn` span gets `StyledIcon.INVALID`.
        return fromHtml(context, html, (StyledIconGetter)null);
    }

    public static SpannedString fromHtml(Context context, String html, final CmnClasses.StyledIcon singleOptStyledIcon) {
        return fromHtml(context, html, new StyledIconGetter() {
            @Override
            public CmnClasses.StyledIcon getStyledIcon(int ind) {
                // Only index 0 resolves, matching the index 0 that `getVehBaseNameTag` receives
                // from `fromSimpleVehName`.
                return ind == 0 ? singleOptStyledIcon : null;
            }
        });
    }

    public static SpannedString fromHtml(Context context, String html, final List<? extends CmnClasses.StyledIcon> styledIcons) {
        return fromHtml(context, html, new StyledIconGetter() {
            @Override
            public CmnClasses.StyledIcon getStyledIcon(int ind) {
                // Indexes outside the list yield null instead of throwing.
                return ind >= 0 && ind < styledIcons.size() ? styledIcons.get(ind) : null;
            }
        });
    }

    public static SpannedString fromHtml(Context context, String html, StyledIconGetter optStyledIconGetter) {
        // Newlines become line-break tags before parsing; the `indexOf` check skips the replace
        // when there are none.
        Spanned spanned = Html.fromHtml(
                        (html.indexOf('\n') >= 0) ? html.replace("\n", CustomHtml.TAG_LINE_BREAK) : html,
                        null,
                        new CustomTagHandler(context, optStyledIconGetter));
        // Copies the parsed result into an immutable `SpannedString`.
        return SpannedString.valueOf(spanned);
    }

    public static SpannedString fromSimpleVehName(Context context, String vehBaseName, CmnClasses.StyledIcon styledIcon,
                                                  String suffixTtFont,
                                                  boolean allowNarrow, boolean allowForceWtIcon) {
        return CustomHtml.fromHtml(context,
                CustomHtml.getVehBaseNameTag(vehBaseName, 0, suffixTtFont, allowNarrow, allowForceWtIcon),
                styledIcon);
    }

    public static SpannedString fromSimpleVehName(Context context, String vehBaseName, CmnClasses.StyledIcon styledIcon,
                                                  ImmutableList<CmnGroupFunc.Note> notes, boolean onlyBottom,
                                                  boolean allowNarrow, boolean allowForceWtIcon) {
        // Note symbols go into the tag as a tt-font suffix attribute rather than as part of the
        // text content.
        return CustomHtml.fromHtml(context,
                CustomHtml.getVehBaseNameTag(vehBaseName, 0, CustomHtml.getNotesSymbolTtFontSuffix(notes, onlyBottom), allowNarrow, allowForceWtIcon),
                styledIcon);
    }

    public static SpannedString fromPoiDesc(Context context, CmnPlaces.IPlaceDesc desc, boolean lineBreak) {
        return CustomHtml.fromHtml(context, getPoiDescHtml(desc, lineBreak));
    }

    /**
     * Shifts a glyph index into the character range the tt font uses. For example, 5 becomes
     * 0xF005.
     */
    public static char getTtFontChar(int tav) {
        return (char) (0xF000 + tav);
    }


    /**
     * Turns custom `span` classes into Android spans in two steps. At a start tag, a zero-length
     * span is marked at the current end of the text. At the end tag, that mark is stretched over
     * the text added since the start.
     */
    private static class CustomTagHandler implements Html.TagHandler
    {
        private final StyledIconGetter optStyledIconGetter;

        private final Context context;
        /**
         * Holds one entry per open `span` tag, including null for unknown classes, so each end tag
         * pops the entry its own start pushed. Tags other than `span` are never pushed.
         */
        private final Stack<CharacterStyle> spansStack = new Stack<>();

        public CustomTagHandler(Context context, StyledIconGetter optStyledIconGetter) {
            this.context = context;
            this.optStyledIconGetter = optStyledIconGetter;
        }


        @Override
        public boolean handleStartTag(String tag, Attributes attributes, Editable editable, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase(SPAN_TAG)) {
                // The class attribute picks the handler. Matching ignores case, and a missing
                // class falls through to the unknown case.
                final String value = attributes.getValue("", SPAN_ATTR_TYPE_NAME);
                if (SPAN_ATTR_TYPE_TT_FONT.equalsIgnoreCase(value)) {
                    spansStack.push(processCustomTypefaceStart(editable, new TtFontSpan(context)));
                    return true;
                } else if (SPAN_ATTR_TYPE_ROBOTO_MEDIUM.equalsIgnoreCase(value)) {
                    spansStack.push(processCustomTypefaceStart(editable, new RobotoMediumSpan(context)));
                    return true;
                } else if (SPAN_ATTR_TYPE_SIZE.equalsIgnoreCase(value)) {
                    spansStack.push(processSizeStart(editable, attributes));
                    return true;
                } else if (SPAN_ATTR_TYPE_RELATIVE_SIZE.equalsIgnoreCase(value)) {
                    spansStack.push(processRelativeSizeStart(editable, attributes));
                    return true;
                } else if (SPAN_ATTR_TYPE_COLOR.equalsIgnoreCase(value)) {
                    spansStack.push(processColorStart(editable, attributes));
                    return true;
                } else if (SPAN_ATTR_TYPE_VEH_BASE_NAME.equalsIgnoreCase(value)) {
                    spansStack.push(processVehNameStart(editable, attributes));
                    return true;
                } else if (SPAN_ATTR_TYPE_TRANSFER.equalsIgnoreCase(value)) {
                    spansStack.push(processTransferStart(editable, attributes));
                    return true;
                } else {
                    // Null keeps the stack balanced. The method then returns false, leaving the
                    // tag to the parser.
                    spansStack.push(null);
                }
            }

            return false;
        }

        @Override
        public boolean handleEndTag(String tag, Editable editable, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase(SPAN_TAG)) {
                // Pops the entry for this tag and uses its type to choose the matching end
                // handler; a null entry returns false.
                final CharacterStyle spanToClose = spansStack.pop();
                if (spanToClose instanceof TtFontSpan) {
                    processCustomTypefaceEnd(editable, TtFontSpan.class);
                    return true;
                } else if (spanToClose instanceof RobotoMediumSpan) {
                    processCustomTypefaceEnd(editable, RobotoMediumSpan.class);
                    return true;
                } else if (spanToClose instanceof AbsoluteSizeSpan) {
                    processSizeEnd(editable);
                    return true;
                } else if (spanToClose instanceof RelativeSizeSpan) {
                    processRelativeSizeEnd(editable);
                    return true;
                } else if (spanToClose instanceof ForegroundColorSpan) {
                    processColorEnd(editable);
                    return true;
                } else if (spanToClose instanceof VehNameSpan) {
                    processVehNameEnd(editable);
                    return true;
                } else if (spanToClose instanceof TransferSpan) {
                    processTransferEnd(editable);
                    return true;
                } else if (spanToClose != null) {
                    // We shouldn't get anything else here
                    throw new RuntimeException();
                }
            }
            return false;
        }


        /**
         * Places the span at the current end with `SPAN_MARK_MARK`, so `getLast` can later find it
         * as still open.
         */
        private CustomTypefaceSpan processCustomTypefaceStart(Editable editable, CustomTypefaceSpan customTypefaceSpan) {
            final int len = editable.length();
            editable.setSpan(customTypefaceSpan, len, len, Spannable.SPAN_MARK_MARK);
            return customTypefaceSpan;
        }

        /**
         * Finds the newest still-open span of this class and re-adds it from its mark to the
         * current end as `SPAN_EXCLUSIVE_EXCLUSIVE`. The changed flag stops `getLast` from
         * matching it again, so an enclosing span of the same class is closed next. A span that
         * enclosed no text is removed and not re-added.
         */
        private void processCustomTypefaceEnd(Editable editable, Class spanClass) {
            final int len = editable.length();
            final Object spanObj = getLast(editable, spanClass);
            final int where = editable.getSpanStart(spanObj);
            editable.removeSpan(spanObj);

            if (where != len) {
                editable.setSpan(spanObj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private AbsoluteSizeSpan processSizeStart(Editable editable, Attributes attributes) {
            final int len = editable.length();
            // Reads the pixel size; a missing or non-numeric attribute makes `Integer.parseInt`
            // throw `NumberFormatException`.
            final int size = Integer.parseInt(attributes.getValue("", SPAN_ATTR_SIZE_VALUE));
            final AbsoluteSizeSpan callingClassSpan = new AbsoluteSizeSpan(size);
            editable.setSpan(callingClassSpan, len, len, Spannable.SPAN_MARK_MARK);
            return callingClassSpan;
        }

        /**
         * Same close pattern as the typeface end. For example, in size-10 wrapping size-20 "x"
         * followed by "y", the inner span covers "x" (0..1) and the outer covers "xy" (0..2).
         */
        private void processSizeEnd(Editable editable) {
            final int len = editable.length();
            final Object spanObj = getLast(editable, AbsoluteSizeSpan.class);
            final int where = editable.getSpanStart(spanObj);
            editable.removeSpan(spanObj);

            if (where != len) {
                editable.setSpan(spanObj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private RelativeSizeSpan processRelativeSizeStart(Editable editable, Attributes attributes) {
            final int len = editable.length();
            final int size = Integer.parseInt(attributes.getValue("", SPAN_ATTR_TYPE_SIZE));
            // Converts the percentage back to a factor. For example, 85 becomes 0.85f.
            final RelativeSizeSpan callingClassSpan = new RelativeSizeSpan(size / 100.0f);
            editable.setSpan(callingClassSpan, len, len, Spannable.SPAN_MARK_MARK);
            return callingClassSpan;
        }

        private void processRelativeSizeEnd(Editable editable) {
            final int len = editable.length();
            final Object spanObj = getLast(editable, RelativeSizeSpan.class);
            final int where = editable.getSpanStart(spanObj);
            editable.removeSpan(spanObj);

            if (where != len) {
                editable.setSpan(spanObj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private ForegroundColorSpan processColorStart(Editable editable, Attributes attributes) {
            final int len = editable.length();
            // Parses the signed decimal that `getFontColorTag` wrote.
            final int color = Integer.parseInt(attributes.getValue("", SPAN_ATTR_TYPE_COLOR));
            final ForegroundColorSpan callingClassSpan = new ForegroundColorSpan(color);
            editable.setSpan(callingClassSpan, len, len, Spannable.SPAN_MARK_MARK);
            return callingClassSpan;
        }

        private void processColorEnd(Editable editable) {
            final int len = editable.length();
            final Object spanObj = getLast(editable, ForegroundColorSpan.class);
            final int where = editable.getSpanStart(spanObj);
            editable.removeSpan(spanObj);

            if (where != len) {
                editable.setSpan(spanObj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * The `ttfont` attribute is optional and comes back as null when absent. The `id` is
         * parsed only when a getter exists. Narrow and force-icon are allowed unless their
         * attribute equals "1".
         */
        private VehNameSpan processVehNameStart(Editable editable, Attributes attributes) {
            final int len = editable.length();
            final String optSuffixTtFont = attributes.getValue("", SPAN_ATTR_TYPE_TT_FONT);
            final VehNameSpan callingClassSpan = new VehNameSpan(
                    context, optStyledIconGetter == null ? CmnClasses.StyledIcon.INVALID : optStyledIconGetter.getStyledIcon(Integer.parseInt(attributes.getValue("", SPAN_ATTR_STYLED_ICON_IND))), optSuffixTtFont,
                     !(SPAN_ATTR_NARROW_VALUE.equals(attributes.getValue("", SPAN_ATTR_NARROW))),
                    !(SPAN_ATTR_FORCE_WT_ICON_VALUE.equals(attributes.getValue("", SPAN_ATTR_FORCE_WT_ICON))));
            editable.setSpan(callingClassSpan, len, len, Spannable.SPAN_MARK_MARK);
            return callingClassSpan;
        }

        private void processVehNameEnd(Editable editable) {
            final int len = editable.length();
            final Object spanObj = getLast(editable, VehNameSpan.class);
            final int where = editable.getSpanStart(spanObj);
            editable.removeSpan(spanObj);

            if (where != len) {
                editable.setSpan(spanObj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private TransferSpan processTransferStart(Editable editable, Attributes attributes) {
            final int len = editable.length();
            // Both colors are required; a missing attribute makes `Integer.parseInt` throw.
            final int colorIcon = Integer.parseInt(attributes.getValue("", SPAN_ATTR_TYPE_COLOR_IC));
            final int color = Integer.parseInt(attributes.getValue("", SPAN_ATTR_TYPE_COLOR));
            final TransferSpan callingClassSpan = new TransferSpan(context, colorIcon, color);
            editable.setSpan(callingClassSpan, len, len, Spannable.SPAN_MARK_MARK);
            return callingClassSpan;
        }

        private void processTransferEnd(Editable editable) {
            final int len = editable.length();
            final Object spanObj = getLast(editable, TransferSpan.class);
            final int where = editable.getSpanStart(spanObj);
            editable.removeSpan(spanObj);

            if (where != len) {
                editable.setSpan(spanObj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Scans from the end and returns the newest span of `kind` still flagged `SPAN_MARK_MARK`,
         * skipping spans already closed. Returns null when none is open.
         */
        private Object getLast(Editable text, Class kind) {
            /*
             * This knows that the last returned object from getSpans()
             * will be the most recently added.
             */
            Object[] objs = text.getSpans(0, text.length(), kind);
            int len = objs.length;
            if (len == 0) {
                return null;
            }
            for (int i = len; i > 0; i -= 1) {
                if (text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i-1];
                }
            }
            return null;
        }
    }
}
