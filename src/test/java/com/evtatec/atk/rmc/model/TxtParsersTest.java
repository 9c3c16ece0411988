/*
 * Feeds ResourcesTxtParser and FilesTxtParser in-memory text, then checks what they read and which
 * error code each malformed input gives. A resources list is a version line, a delay line, then
 * tab-separated language and md5 lines. A files list holds tab-separated name, md5 and size lines.
 * The tests query results and getError() right after construction, with no further call, and each
 * parser is read through its own accessor name (failed() or hasFailed()).
 */
package com.evtatec.atk.rmc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

/** The lists that the server and the installed packs hold. */
public class TxtParsersTest {

    /**
     * getBytes() uses the platform default charset, but every input here is ASCII, so the bytes
     * are the same under any usual default.
     */
    private static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void resourcesListGivesVersionDelayAndLanguages() {
        // Traced: 2.0 is the version and 7 the delay, and each later line pairs a language with
        // its md5 (mul with def). With a delay of 7 the list is not outdated.
        final ResourcesTxtParser parser = new ResourcesTxtParser(text("2.0\n7\nen_US\tabc\nmul\tdef\n"));
        assertFalse(parser.failed());
        assertEquals("2.0", parser.getVersion().toString());
        assertEquals(7, parser.getDelay());
        assertEquals(new HashSet<>(Arrays.asList("en_US", "mul")), parser.getLangs());
        assertEquals("def", parser.getMd5("mul"));
        assertFalse(parser.isOutdated());
    }

    @Test
    public void resourcesListErrors() {
        // Each malformed input maps to its own code: no text at all, a delay that is not a number,
        // or a language line without an md5.
        assertEquals(ResourcesTxtParser.ERROR_FILE_IS_EMPTY, new ResourcesTxtParser(text("")).getError());
        assertEquals(ResourcesTxtParser.ERROR_INVALID_DELAY, new ResourcesTxtParser(text("2.0\nweek\n")).getError());
        assertEquals(ResourcesTxtParser.ERROR_OUT_OF_BOUND_ARRAY, new ResourcesTxtParser(text("2.0\n7\nen_US\n")).getError());
        // The cast picks the path constructor, and a null path reports the same code as a path
        // that does not exist.
        assertEquals(ResourcesTxtParser.ERROR_FILE_NOT_FOUND, new ResourcesTxtParser((String) null).getError());
        assertEquals(ResourcesTxtParser.ERROR_FILE_NOT_FOUND, new ResourcesTxtParser("no/such/resources.txt").getError());
        // A list with no delay left is out of date at once.
        assertTrue(new ResourcesTxtParser(text("2.0\n-1\n")).isOutdated());
    }

    @Test
    public void filesListGivesMd5AndSize() {
        final FilesTxtParser parser = new FilesTxtParser(text("a.res\tabc\t31\nb.lang\tdef\t265\n"));
        assertFalse(parser.hasFailed());
        assertEquals(new HashSet<>(Arrays.asList("a.res", "b.lang")), parser.getNames());
        assertEquals("def", parser.getMd5("b.lang"));
        assertEquals(31, parser.getSize("a.res"));
    }

    @Test
    public void filesListErrors() {
        assertEquals(FilesTxtParser.ERROR_FILE_IS_EMPTY, new FilesTxtParser(text("")).getError());
        assertEquals(FilesTxtParser.ERROR_INVALID_SIZE, new FilesTxtParser(text("a.res\tabc\tbig\n")).getError());
        // The first line is valid, yet the second, with only two fields, fails the whole list with
        // ERROR_INVALID_FILE_FORMAT. A non-numeric size gives ERROR_INVALID_SIZE instead.
        assertEquals(FilesTxtParser.ERROR_INVALID_FILE_FORMAT, new FilesTxtParser(text("a.res\tabc\t31\nb.lang\tdef\n")).getError());
        assertEquals(FilesTxtParser.ERROR_FILE_NOT_FOUND, new FilesTxtParser("/nonexistent/files.txt").getError());
    }
}
