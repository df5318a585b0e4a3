/*
 * Checks that Metadata matches names regardless of case while keeping each name's first spelling
 * and first-seen order, and that SpellCheckedMetadata also matches names written with other
 * separators or none.
 */
package org.elleto.protocol.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MetadataTest {

    @Test
    public void namesMatchIgnoringCaseAndKeepOrder() {
        Metadata metadata = new Metadata();
        metadata.add("Set-Cookie", "a=1");
        metadata.add("Content-type", "text/html");
        metadata.add("set-cookie", "b=2");
        assertEquals("a=1", metadata.get("SET-COOKIE"));
        assertEquals("text/html", metadata.get("Content-Type"));
        // An underscore makes this a different name for plain Metadata; only SpellCheckedMetadata
        // maps it to Content-Type.
        assertNull(metadata.get("content_type"));
        assertArrayEquals(new String[] {"Set-Cookie", "Content-type"}, metadata.names());
        // toString groups every value under its name's first spelling, so b=2 follows a=1 even
        // though it was added after Content-type; set then replaces both values with one.
        assertEquals("Set-Cookie=a=1\nSet-Cookie=b=2\nContent-type=text/html\n", metadata.toString());
        metadata.set("set-cookie", "c=3");
        assertEquals("Set-Cookie=c=3\nContent-type=text/html\n", metadata.toString());
    }

    @Test
    public void spellCheckedTakesOtherSeparators() {
        Metadata metadata = new SpellCheckedMetadata();
        metadata.add("contenttype", "text/plain");
        assertEquals("text/plain", metadata.get("Content_Type"));
        assertArrayEquals(new String[] {"Content-Type"}, metadata.names());
    }
}
