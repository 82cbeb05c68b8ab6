/*
 * Helpers for reading values out of DOM elements and for building string request parameters, plus
 * one that encodes a trip as a pipe-separated descriptor string. The element readers map missing
 * children or attributes to "", 0 or a given default, while non-numeric text still makes the parse
 * methods throw NumberFormatException. createTripDesc relies on appendIdComp and
 * convertDateToIpwsOleDate to format its fields.
 */
package com.bellenor.tt.transit.android.ws.cr;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrwsUtils {

    /**
     * Reads only the first child node, so text split across several nodes yields just its first
     * part, and a first child that is an element gives "" because its node value is null.
     */
    public static String getString(Element e) {
        Node n = e.getFirstChild();
        if (n != null) {
            String val = n.getNodeValue();
            if (val != null)
                return val;
        }
        return "";
    }

    public static String getString(Element elem, String childName) {
        Element child = getChildElem(elem, childName);
        if (child != null)
            return getString(child);
        return "";
    }

    public static int getInt(Element elem, String childName) {
        String s = getString(elem, childName);
        return TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
    }

    /**
     * Searches direct children only, matching the tag name exactly, and returns the first match or
     * null.
     */
    public static Element getChildElem(Element elem, String nodeName) {
        NodeList nl = elem.getChildNodes();
        for (int i = 0, len = nl.getLength(); i < len; i++) {
            Node n = nl.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (n.getNodeName().equals(nodeName))
                return (Element)n;
        }
        return null;
    }

    /**
     * Keeps document order, and returns an empty list rather than null when nothing matches.
     */
    public static List<Element> getChildElems(Element elem, String nodeName) {
        ArrayList<Element> list = new ArrayList<Element>();
        NodeList nl = elem.getChildNodes();
        for (int i = 0, len = nl.getLength(); i < len; i++) {
            Node n = nl.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (n.getNodeName().equals(nodeName))
                list.add((Element)n);
        }
        return list;
    }

    public static String getAttr(Element elem, String attrName) {
        String val = elem.getAttribute(attrName);
        if (val == null)
            val = "";
        return val;
    }

    public static int getAttrInt(Element elem, String attrName) {
        return getAttrInt(elem, attrName, 0);
    }

    public static int getAttrInt(Element elem, String attrName, int def) {
        String val = elem.getAttribute(attrName);
        // Empty or absent attributes fall back to def, but any other non-numeric text throws.
        return !TextUtils.isEmpty(val) ? Integer.parseInt(val) : def;
    }

    public static long getAttrLong(Element elem, String attrName) {
        String val = elem.getAttribute(attrName);
        return TextUtils.isEmpty(val) ? 0 : Long.parseLong(val);
    }

    public static boolean getAttrBool(Element elem, String attrName) {
        String val = getAttr(elem, attrName);
        // Case-insensitive, so "TRUE" counts, while "1", "yes" or an absent attribute give false.
        return val.toLowerCase().equals("true");
    }

    public static void addParam(Map<String, String> map, String key, String value) {
        addParam(map, key, value, true);
    }

    /**
     * A null value is never stored. An empty value is stored only when addEmpty is true, and an
     * existing key is overwritten.
     */
    public static void addParam(Map<String, String> map, String key, String value, boolean addEmpty) {
        if (value != null && (addEmpty || !TextUtils.isEmpty(value)))
            map.put(key, value);
    }

    public static void addParam(Map<String, String> map, String key, int value) {
        addParam(map, key, String.valueOf(value));
    }

    public static void addParam(Map<String, String> map, String key, long value) {
        addParam(map, key, String.valueOf(value));
    }



    /**
     * Joins ten fields with "|": "~" plus zone id, rc, two zeros, name, OLE day number, from key,
     * departure minute, to key and arrival minute. For example, a 08:15 departure is written as
     * 495.
     */
    public static String createTripDesc(int fromZoneId, int fromRc, String fromName,
            long fromIKey, DateTime depTime, long toIKey, DateTime arrTime) {
        // The day number comes from the departure date only, so an arrival after midnight keeps
        // the departure day and uses its own minute of day.
        DateMidnight dateMidnight = depTime.toDateMidnight();
        int arrTimeMinutes = arrTime.getMinuteOfDay();
        if (arrTimeMinutes == 0) {
            // an arrival at midnight is sent as 24:00
            arrTimeMinutes = 24 * 60;
        }

        StringBuilder sb = new StringBuilder();
        appendIdComp(sb, "~" + fromZoneId);
        appendIdComp(sb, fromRc);
        appendIdComp(sb, 0);
        appendIdComp(sb, 0);
        appendIdComp(sb, fromName);
        appendIdComp(sb, convertDateToIpwsOleDate(dateMidnight));
        appendIdComp(sb, fromIKey);
        appendIdComp(sb, depTime.getMinuteOfDay());
        appendIdComp(sb, toIKey);
        appendIdComp(sb, arrTimeMinutes);
        return sb.toString();
    }

    private static void appendIdComp(StringBuilder sb, int value) {
        appendIdComp(sb, String.valueOf(value));
    }

    private static void appendIdComp(StringBuilder sb, long value) {
        appendIdComp(sb, String.valueOf(value));
    }

    private static void appendIdComp(StringBuilder sb, String value) {
        // The separator is only added between components, so the string has no leading "|".
        if (sb.length() > 0)
            sb.append("|");
        sb.append(value);
    }

    public static int convertDateToIpwsOleDate(DateMidnight dt) {
        // datum 1.1.1900 odpovida oleDate cislu 2 ...

        DateMidnight dt0 = new DateMidnight(1899, 12, 30, dt.getZone());

        // Worked example: for 1.1.1900, the days between 30.12.1899 and the date come to 2, and
        // subtracting 2 gives 0, so the result counts days from 1.1.1900.
        int oleDaty = Days.daysBetween(dt0, dt).getDays();

        return oleDaty - 2;
    }
}
