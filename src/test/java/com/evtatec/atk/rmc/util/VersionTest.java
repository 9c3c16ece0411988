/*
 * Checks that Version orders dotted numbers field by field as integers, while its equality,
 * hashing and toString follow the text it was given.
 */
package com.evtatec.atk.rmc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VersionTest {

    @Test
    public void dottedNumbersCompareAsNumbers() {
        final List<Version> versions = new ArrayList<>();
        for (String text : new String[] {"1.10", "2.0", "1.9", "1", "1.9.1"}) {
            versions.add(new Version(text));
        }
        Collections.sort(versions);
        // Compared as numbers, 1.10 follows 1.9.1 because 10 > 9, and 1 sorts before 1.9 as its
        // prefix; plain string order would put 1.10 before 1.9.
        assertEquals("[1, 1.9, 1.9.1, 1.10, 2.0]", versions.toString());
        // A Version built with no text sorts below 2.0.
        assertTrue(new Version("2.0").compareTo(new Version()) > 0);
    }

    @Test
    public void equalityFollowsTheTextThatIsKept() {
        final HashMap<Version, String> libs = new HashMap<>();
        // The lookup below uses a new Version with the same text, so it passes only if equals and
        // hashCode agree.
        libs.put(new Version("2.0"), "/lib");
        assertEquals("/lib", libs.get(new Version("2.0")));
        assertEquals(0, new Version("2.0").compareTo(new Version("2.0")));
        // Paths are built from the text, so versions written differently stay apart.
        assertNotEquals(new Version("2.0"), new Version("2.00"));
        assertNotEquals(0, new Version("2.0").compareTo(new Version("2.00")));
        // toString gives back the text as written, trailing zeros included.
        assertEquals(Arrays.asList("2.00", "2.0"), Arrays.asList(new Version("2.00").toString(), new Version("2.0").toString()));
    }
}
