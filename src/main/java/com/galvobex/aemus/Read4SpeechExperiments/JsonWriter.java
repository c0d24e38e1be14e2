/*
 * Builds JSON text in a StringBuilder through chained calls that must nest correctly. Every value,
 * name and opening bracket goes through startValue. It decides from a stack of per-scope flags and
 * the afterName flag whether to write a comma and a new indented line. close pops the scope and
 * breaks the line only if the scope had members, so an empty object prints as {}.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * A minimal JSON writer.
 * <p>
 * Objects and arrays print one member or element per line, two spaces of
 * indentation per level.
 */
final class JsonWriter {

    private final StringBuilder out = new StringBuilder();
    /** One entry per open scope: whether it has members, i.e. needs a comma. */
    private final Deque<Boolean> hasMembers = new ArrayDeque<Boolean>();
    /** A name has been written and its value is coming. */
    private boolean afterName;

    JsonWriter beginObject() {
        return open('{');
    }

    JsonWriter endObject() {
        return close('}');
    }

    JsonWriter beginArray() {
        return open('[');
    }

    JsonWriter endArray() {
        return close(']');
    }

    JsonWriter name(String name) {
        startValue();
        string(name);
        out.append(": ");
        // Makes the next startValue skip the comma and line break, putting the value right after
        // the colon.
        afterName = true;
        return this;
    }

    JsonWriter value(String value) {
        startValue();
        if (value == null) {
            out.append("null");
        } else {
            string(value);
        }
        return this;
    }

    JsonWriter value(long value) {
        startValue();
        // Also used for int arguments, which widen to long.
        out.append(value);
        return this;
    }

    JsonWriter value(boolean value) {
        startValue();
        out.append(value);
        return this;
    }

    /** Prints with one decimal, never in scientific form. */
    JsonWriter value(double value) {
        startValue();
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            out.append("null"); // not numbers at all: still valid JSON
        } else {
            // Locale.ROOT keeps the decimal point a dot. For example, -6.0206 prints as -6.0, and
            // large values print as plain digits.
            out.append(String.format(Locale.ROOT, "%.1f", value));
        }
        return this;
    }

    JsonWriter nullValue() {
        return value((String) null);
    }

    @Override
    public String toString() {
        // out itself is left unchanged, so calling toString twice gives the same text.
        return out + "\n"; //A trailing line break
    }

    private JsonWriter open(char bracket) {
        startValue();
        out.append(bracket);
        // A new scope starts with no members, and its indentation depth is the stack size.
        hasMembers.push(false);
        return this;
    }

    private JsonWriter close(char bracket) {
        // Popping before newLine makes the closing bracket indent at the parent's level.
        if (hasMembers.pop()) {
            newLine();
        }
        out.append(bracket);
        return this;
    }

    /**
     * The position of the next value: the line of a first member, after a name
     * or at the top of the document; prefixed by a comma otherwise.
     */
    private void startValue() {
        if (afterName) {
            afterName = false; // the value follows its name on the same line
        } else if (hasMembers.isEmpty()) {
            // the top-level value: no comma, no line break
        } else {
            // Trace of {"a": 1, "b": 2}. For name a the flag pops false, so no comma is written;
            // it is pushed back as true and a line of two spaces begins. For name b it pops true,
            // so a comma comes before the new line.
            if (hasMembers.pop()) {
                out.append(',');
            }
            hasMembers.push(true);
            newLine();
        }
    }

    private void newLine() {
        out.append('\n');
        for (int i = 0; i < hasMembers.size(); i++) {
            out.append("  ");
        }
    }

    private void string(String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < ' ') { // the rest of control characters: escaped, not kept
                        // Character 1 becomes backslash u0001; characters from space up, non-ASCII
                        // included, are copied unchanged.
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
