package com.evtatec.atk.rmc.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Builds user-facing names for language keys. A language code found under two or more keys gets
 * its country appended, so those entries can be told apart.
 */
public class LanguageNameHelper {

  private final Collection<String> mDisplayedLanguageKeys;
  private final Set<String> mMultipleCountriesLanguages;

  public LanguageNameHelper(Collection<String> displayedLanguageKeys) {
    mDisplayedLanguageKeys = displayedLanguageKeys;
    // Computed once here, from the keys given at construction.
    mMultipleCountriesLanguages = getMultipleCountriesLanguages();
  }

  public String getDisplayLanguage(String languageKey) {
    String displayLanguage = getNonLanguageDisplayName(languageKey);
    if (displayLanguage == null) {
      Locale locale = getLocale(languageKey);
      if (mMultipleCountriesLanguages.contains(locale.getLanguage())) {
        // E.g. keys fr_FR and fr_CA give "Français (France) ", with a trailing space.
        displayLanguage =
          capitalizedDisplayLanguage(locale) + " (" + locale.getDisplayCountry(locale) + ") ";
      } else {
        displayLanguage = capitalizedDisplayLanguage(locale);
      }
    }

    return displayLanguage;
  }

  public String getNonLanguageDisplayName(String languageKey) {
    String displayResourceName = null;
    String[] splittedLang = languageKey.split("_");
    // Only keys of exactly two parts starting with "nlg" match, so "nlg_math" gives "Math
    // resources". Any other key returns null.
    if (splittedLang.length == 2 && splittedLang[0].equals("nlg")) {
      String resourceName = splittedLang[1];
      String uiResourceName = resourceName.concat(" resources");
      displayResourceName =
        uiResourceName.substring(0, 1).toUpperCase() + uiResourceName.substring(1);
    }

    return displayResourceName;
  }

  public Locale getLocale(String languageKey) {
    // Lang codes are typically: 2-letter language followed by 2-letter country.
    // But sr_Cyrl is serbian and you don't say which country is rightfully using this language

    String[] splittedLang = languageKey.split("_");

    String langCode = "";
    String countryCode = "";
    String variantCode = "";
    if (splittedLang.length > 0) {
      langCode = splittedLang[0];
    }

    if (splittedLang.length > 1) {
      countryCode = splittedLang[1];
    }

    if (splittedLang.length > 2) {
      variantCode = splittedLang[2];
    }

    // "sr_Cyrl" maps to sr/SR/SR and "sr_Latn" to sr/RS/RS. Every Serbian key gets its country
    // copied into the variant.
    if (langCode.equals("sr")) {
      if (countryCode.equals("Cyrl")) {
        // Cyrillic serbian ? Serbian ? We don't know. Assume it is country "SR".
        countryCode = "SR";
      } else if (countryCode.startsWith("Lat")) {
        countryCode = "RS";
      }

      variantCode = countryCode;
    }

    return new Locale(langCode, countryCode, variantCode);
  }

  /**
   * Duplicate keys also count, so "en_US" listed twice marks "en". A null collection gives an
   * empty set.
   */
  private Set<String> getMultipleCountriesLanguages() {
    Set<String> multipleCountriesLanguages = new HashSet<String>();

    if (mDisplayedLanguageKeys != null) {
      // seenLanguages holds each language met so far. Set doesn't allow doubles, if current
      // language already in Set it will not be added.
      Set<String> seenLanguages = new HashSet<String>();
      for (String languageKey : mDisplayedLanguageKeys) {
        Locale locale = getLocale(languageKey);

        // Current language is ambiguous (same language in several countries), add it to
        // multipleCountriesLanguages set.
        if (seenLanguages.contains(locale.getLanguage())) {
          multipleCountriesLanguages.add(locale.getLanguage());

          // Current language is not in seenLanguages, add it.
        } else {
          seenLanguages.add(locale.getLanguage());
        }
      }
    }

    return multipleCountriesLanguages;
  }

  private String capitalizedDisplayLanguage(Locale locale) {
    String displayLanguage = locale.getDisplayLanguage(locale);

    // Capitalizes with the locale's own case rules. An empty display language, as for key "",
    // makes substring throw.
    return displayLanguage.substring(0, 1).toUpperCase(locale)
      + displayLanguage.substring(1);
  }

}
