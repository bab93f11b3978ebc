/*
 * Builds a nested Lua table from SAX parse events. Each element gets a new table that holds its
 * attributes under their qualified names and its concatenated text under "xmlelementvalue". When
 * the element ends, its table is stored in the parent under the element's qualified name, and
 * repeated names turn that entry into a list numbered from 1. startDocument must run first to
 * create the root, which getCurrent returns after the document ends. The error callbacks only log
 * and print the stack trace; none of them throws.
 */
package com.jallador.m2active.client.http;

import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;
import com.jallador.m2active.logging.LogDispatcher;

public class XmlResponseHandler extends DefaultHandler {

    private static final String logTag = XmlResponseHandler.class.getSimpleName();

    /**
     * Parent tables of the open elements; its depth equals the number of elements still open.
     */
    Stack stack = new Stack();
    /**
     * Table of the element being parsed, or the root table when no element is open.
     */
    LuaTable current = null;
    /**
     * Maps each list created for a repeated element to the highest index used in it, stored as a
     * Double.
     */
    Hashtable counts = new Hashtable();

    public LuaTable getCurrent() {
        return current;
    }

    /**
     * Saves the current tree node and starts a new map
     * to track the data for the element being parsed
     */
    private void pushNode() {
        // The parent is saved before current is replaced, so closeElement can restore it.
        stack.push(current);
        current = new LuaTableImpl();
    }

    /**
     * Closes out the current element
     *
     * @param localName the name of the element to close
     */
    private void closeElement(String localName) {
        LuaTable temp = current;
        // Restores the parent so that the finished element's table can be attached to it.
        current = (LuaTable) stack.pop();

        Object o = current.rawget(localName);
        // For example, with <r><i/><i/><i/></r> the first i is stored as r.i. The second finds a
        // table that is not in counts, so a new list with [1]=first and [2]=second replaces r.i
        // and gets a count of 2. The third finds that list in counts and is stored at [3]. An
        // entry that is not a table, such as an attribute with the same name, is simply
        // overwritten.
        if (o instanceof LuaTable) {
            // a repeated element turns the entry into a table numbered from 1
            LuaTable originalTable = (LuaTable) o;
            if (counts.containsKey(originalTable)) {
                // Indices stay Double keys, like the 1.0 and 2.0 used when the list is created, so
                // every key in the list has the same type.
                Double count = (double) (((Double) counts.get(originalTable)).intValue() + 1);
                counts.put(originalTable, count);
                originalTable.rawset(count, temp);
            } else {
                LuaTable nl = new LuaTableImpl();
                nl.rawset(Double.valueOf(1.0), originalTable);
                current.rawset(localName, nl);
                Double count = 2.0;
                nl.rawset(count, temp);
                counts.put(nl, count);
            }
        } else {
            current.rawset(localName, temp);
        }
    }

    @Override
    public void startDocument() {
        // The root has nothing above it; the first startElement pushes it onto the stack.
        current = new LuaTableImpl();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes atts) {
        pushNode();
        // Attribute values are stored as strings in the element's own table, keyed by qualified
        // name.
        for (int i = 0; i < atts.getLength(); i++) {
            String key = atts.getQName(i);
            String value = atts.getValue(i);
            current.rawset(key, value);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // The parsers are not namespace-aware, so local names are empty: keys are qualified names.
        closeElement(qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver a single text run in several chunks, so chunks are appended. No
        // whitespace is removed, so indentation between child elements also ends up in the
        // parent's value.
        String trimmed = (String)current.rawget("xmlelementvalue");
        trimmed = (trimmed == null) ? "" : trimmed;
        trimmed = trimmed + new String(ch, start, length);
        current.rawset("xmlelementvalue", trimmed);
    }

    @Override
    public void error(SAXParseException e) {
        // Logs the problem and returns without rethrowing, so the parser decides whether to
        // continue.
        LogDispatcher.logWarning(logTag, "Non-fatal error parsing XML response: " + e.getMessage());
        LogDispatcher.logWarning(logTag, "Line: " + e.getLineNumber());
        LogDispatcher.logWarning(logTag, "Col : " + e.getColumnNumber());
        LogDispatcher.logWarning(logTag, "pid: " + e.getPublicId());
        LogDispatcher.logWarning(logTag, "sid: " + e.getSystemId());
        e.printStackTrace();
    }

    @Override
    public void warning(SAXParseException e) {
        LogDispatcher.logWarning(logTag, "Warning: " + e.getMessage());
        LogDispatcher.logWarning(logTag, "Line: " + e.getLineNumber());
        LogDispatcher.logWarning(logTag, "Col : " + e.getColumnNumber());
        LogDispatcher.logWarning(logTag, "pid: " + e.getPublicId());
        LogDispatcher.logWarning(logTag, "sid: " + e.getSystemId());
        e.printStackTrace();
    }

    @Override
    public void fatalError(SAXParseException e) {
        // DefaultHandler's default throws here, but this override only logs; whether parsing goes
        // on is left to the parser.
        LogDispatcher.logWarning(logTag, "Fatal error parsing XML response: " + e.getMessage());
        LogDispatcher.logWarning(logTag, "Line: " + e.getLineNumber());
        LogDispatcher.logWarning(logTag, "Col : " + e.getColumnNumber());
        LogDispatcher.logWarning(logTag, "pid: " + e.getPublicId());
        LogDispatcher.logWarning(logTag, "sid: " + e.getSystemId());
        e.printStackTrace();
    }

}
