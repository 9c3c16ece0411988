/*
 * Checks the display names LanguageNameHelper builds from a list of locale codes, and the Locale
 * it returns for a script code.
 */
package com.evtatec.atk.rmc.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

public class LanguageNameHelperTest {

    @Test
    public void countryIsGivenOnlyWhereOneLanguageHasSeveral() {
        final LanguageNameHelper helper = new LanguageNameHelper(Arrays.asList("fr_FR", "fr_CA", "en_US", "nlg_math"));
        final Locale france = new Locale("fr", "FR");
        // fr appears twice in the list (fr_FR, fr_CA), so its name carries the country written in
        // French and ends in a space; en_US, alone for en, gets the bare name.
        assertEquals("Français (" + france.getDisplayCountry(france) + ") ", helper.getDisplayLanguage("fr_FR"));
        assertEquals("English", helper.getDisplayLanguage("en_US"));
        assertEquals("Math resources", helper.getDisplayLanguage("nlg_math"));
        assertEquals(new Locale("sr", "RS", "RS"), helper.getLocale("sr_Latn"));
    }
}
