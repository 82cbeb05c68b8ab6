/*
 * Turns an HTML string into styled text with TagSoup. fromHtml sets up a Parser with a shared
 * HTMLSchema, sends its SAX events to a Converter and returns the builder that the Converter
 * filled. The Converter offers each start and end tag to the optional TagHandler first, and
 * handles the tag itself only when there is no handler or the handler returns false. Bold and
 * italic work in two steps: the start tag leaves an empty marker span at the current end, and the
 * matching end tag swaps the latest marker of that kind for a StyleSpan over the text in between.
 */
package com.bellenor.tt.transit.android.style;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

/**
 * HTML to styled text, like android.text.Html, but the tag handler sees the attributes of each
 * start tag and may take over any tag. Tags it leaves are handled here: br, b/strong and i/em; images
 * are not drawn. Runs of white space collapse to one space, as in HTML.
 */
public class Html {

    /**
     * Both methods get the output under construction and the reader, so a handler can place its
     * own marks and spans in the same start/end way.
     */
    public interface TagHandler {
        /**
         * @return true when the tag was handled and needs no default handling
         */
        boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader);

        boolean handleEndTag(String tag, Editable output, XMLReader xmlReader);
    }

    /**
     * Created on first use and shared by all calls; the synchronized block keeps two concurrent
     * first calls from both building one.
     */
    private static HTMLSchema schema;

    public static Spanned fromHtml(String source) {
        return fromHtml(source, null, null);
    }

    public static Spanned fromHtml(String source, android.text.Html.ImageGetter imageGetter, TagHandler tagHandler) {
        // A new Parser is made for each call, so no parse state carries over between calls; only
        // the schema is shared.
        Parser parser = new Parser();
        try {
            synchronized (Html.class) {
                if (schema == null) {
                    schema = new HTMLSchema();
                }
            }
            parser.setProperty(Parser.schemaProperty, schema);
        } catch (SAXException e) {
            // The checked SAXException is rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }

        Converter converter = new Converter(parser, tagHandler);
        parser.setContentHandler(converter);
        try {
            // Parsing runs synchronously, so every event has reached the converter by the time
            // parse returns and out is complete.
            parser.parse(new InputSource(new StringReader(source)));
        } catch (IOException | SAXException e) {
            throw new RuntimeException(e);
        }
        // The builder itself is returned as the Spanned result, not a copy.
        return converter.out;
    }

    private static class Converter implements ContentHandler {
        private final XMLReader reader;
        private final TagHandler tagHandler;
        private final SpannableStringBuilder out = new SpannableStringBuilder();

        Converter(XMLReader reader, TagHandler tagHandler) {
            this.reader = reader;
            this.tagHandler = tagHandler;
        }

        @Override public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // A handler that returns true suppresses the default handling for this tag, br
            // included.
            if (tagHandler != null && tagHandler.handleStartTag(localName, attributes, out, reader)) {
                return;
            }
            // Any other tag gets no handling here; only its text arrives, through characters.
            if (localName.equalsIgnoreCase("br")) {
                out.append('\n');
            } else if (localName.equalsIgnoreCase("b") || localName.equalsIgnoreCase("strong")) {
                start(new Bold());
            } else if (localName.equalsIgnoreCase("i") || localName.equalsIgnoreCase("em")) {
                start(new Italic());
            }
        }

        @Override public void endElement(String uri, String localName, String qName) {
            if (tagHandler != null && tagHandler.handleEndTag(localName, out, reader)) {
                return;
            }
            if (localName.equalsIgnoreCase("b") || localName.equalsIgnoreCase("strong")) {
                end(Bold.class, new StyleSpan(Typeface.BOLD));
            } else if (localName.equalsIgnoreCase("i") || localName.equalsIgnoreCase("em")) {
                end(Italic.class, new StyleSpan(Typeface.ITALIC));
            }
        }

        private void start(Object mark) {
            int len = out.length();
            // SPAN_MARK_MARK keeps this zero-length mark at its position while later text is
            // appended after it, so it stays at the tag's start.
            out.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
        }

        private void end(Class<?> kind, Object span) {
            Object[] marks = out.getSpans(0, out.length(), kind);
            // An end tag with no open mark of its kind, such as a stray </b>, is ignored.
            if (marks.length == 0) {
                return;
            }
            // The last returned mark is closed, which pairs nested tags of one kind from the
            // inside out.
            Object mark = marks[marks.length - 1];
            int where = out.getSpanStart(mark);
            out.removeSpan(mark);
            // An empty element such as <b></b> leaves where equal to the length, so its mark is
            // dropped and no span is added.
            if (where != out.length()) {
                // EXCLUSIVE_EXCLUSIVE keeps text appended later from joining this span.
                out.setSpan(span, where, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override public void characters(char[] ch, int start, int length) {
            // The predecessor is the last character kept so far, taken from sb within this chunk
            // and otherwise from the end of out. Runs of white space that cross chunks or tags
            // therefore still collapse.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                char c = ch[start + i];
                if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                    char pred;
                    int len = sb.length();
                    if (len == 0) {
                        // At the very start, '\n' stands in as the predecessor, so leading white
                        // space is dropped, and white space right after a br newline is dropped as
                        // well.
                        pred = out.length() == 0 ? '\n' : out.charAt(out.length() - 1);
                    } else {
                        pred = sb.charAt(len - 1);
                    }
                    // A run of any of these four characters becomes at most one space; for example
                    // "a \n\t b" gives "a b".
                    if (pred != ' ' && pred != '\n') {
                        sb.append(' ');
                    }
                } else {
                    sb.append(c);
                }
            }
            out.append(sb);
        }

        /**
         * The remaining SAX callbacks play no part in the conversion and do nothing.
         */
        @Override public void setDocumentLocator(Locator locator) { }
        @Override public void startDocument() { }
        @Override public void endDocument() { }
        @Override public void startPrefixMapping(String prefix, String uri) { }
        @Override public void endPrefixMapping(String prefix) { }
        @Override public void ignorableWhitespace(char[] ch, int start, int length) { }
        @Override public void processingInstruction(String target, String data) { }
        @Override public void skippedEntity(String name) { }
    }

    /**
     * Empty marker types whose class is all that matters, since end finds marks by it.
     */
    private static class Bold { }
    private static class Italic { }
}
