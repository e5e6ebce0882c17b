/*
 * Fixed table of supported languages, each with a numeric country code, label, locale, default
 * native voice and native voice names. It also holds the lookups the service uses to map framework
 * locales, voice ids and settings onto entries. Each VoiceSpec points back to its language, and
 * its id joins the native name with the language label, so "Synthetic Dave" gets distinct ids in U
 * S and U K English. selectVoice combines the request's locale and voice with the settings
 * snapshot to choose the voice actually used.
 */
package me.seltalor;

import android.speech.tts.SynthesisRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class SeltalorVoiceCatalog {
  /**
   * 44 is the U K English entry, which also drives the English override in selectVoice.
   */
  static final int DEFAULT_COUNTRY = 44;
  static final String DEFAULT_VOICE = "Synthetic Dave";

  /**
   * Order matters because a language-only lookup takes the first match: "en" gives U S English,
   * "es" gives Spain, "pt" gives Brazil and "zh" gives Putonghua. Each entry's default voice is
   * also in its own voice list.
   */
  private static final List<LanguageSpec> LANGUAGES = Collections.unmodifiableList(Arrays.asList(
      language(1, "U S English", "en-US", DEFAULT_VOICE, "Lucy 22k", "Brad 22k", DEFAULT_VOICE, "Synthetic Andy"),
      language(30, "Greek", "el-GR", DEFAULT_VOICE, DEFAULT_VOICE, "Synthetic Andy"),
      language(31, "Dutch", "nl-NL", "Jan", "Jan", "Hendrick"),
      language(33, "French", "fr-FR", "Jean", "Jean", "Pierre"),
      language(34, "Spanish", "es-ES", "David", "David", "Andrés"),
      language(36, "Hungarian", "hu-HU", "Istvan", "Istvan", "Marcus"),
      language(38, "Croatian", "hr-HR", "Stjepan", "Stjepan", "Marija"),
      language(39, "Italian", "it-IT", "Davide", "Davide", "Andrea"),
      language(40, "Romanian", "ro-RO", "David", "David", "Andrei"),
      language(42, "Czech", "cs-CZ", "Honza", "Honza", "Katka"),
      language(DEFAULT_COUNTRY, "U K English", "en-GB", DEFAULT_VOICE, "Carol 22k", "Alan 22k", DEFAULT_VOICE, "Synthetic Andy"),
      language(45, "Danish", "da-DK", "Thomas", "Thomas", "Lasse"),
      language(46, "Swedish", "sv-SE", "Tomas", "Tomas", "Lasse"),
      language(47, "Norwegian", "nb-NO", "Knut", "Knut", "Andreas"),
      language(48, "Polish", "pl-PL", DEFAULT_VOICE, DEFAULT_VOICE, "Synthetic Andy"),
      language(49, "German", "de-DE", "Klaus", "Klaus", "Andreas"),
      language(52, "Latin American Spanish", "es-MX", "David", "David", "Andrés"),
      language(55, "Brazilian Portuguese", "pt-BR", "João", "João", "Isabel"),
      language(60, "Malay", "ms-MY", "David", "David", "Anne"),
      language(86, "Chinese Putonghua", "zh-CN", "Dave", "Dave"),
      language(351, "Portuguese", "pt-PT", "João", "João", "Isabel"),
      language(358, "Finnish", "fi-FI", "Dave", "Dave", "Andy"),
      language(370, "Lithuanian", "lt-LT", "Jonas", "Jonas", "Petras"),
      language(10044, "Welsh", "cy-GB", "David", "David", "Megan"),
      language(10086, "Cantonese", "zh-HK", "John", "John")));

  private SeltalorVoiceCatalog() {}

  static List<LanguageSpec> languages() {
    return LANGUAGES;
  }

  /**
   * A new list is built on each call in table order; findVoice scans it linearly.
   */
  static List<VoiceSpec> voices() {
    final List<VoiceSpec> result = new ArrayList<>();
    for (LanguageSpec language : LANGUAGES) result.addAll(language.voices);
    return result;
  }

  /**
   * Returns the first entry with that code, or null if none has it.
   */
  static LanguageSpec findLanguage(final int country) {
    for (LanguageSpec language : LANGUAGES) if (language.country == country) return language;
    return null;
  }

  /**
   * Languages match on two-letter or ISO 3 codes, case-insensitively. With no country, the first
   * language match wins. With a country, only an exact country match counts, so ("fra", "FRA")
   * finds French but ("en", "AU") returns null.
   */
  static LanguageSpec findLanguage(final String language, final String country) {
    LanguageSpec languageOnlyMatch = null;
    for (final LanguageSpec spec : LANGUAGES) {
      if (!matchesLanguage(spec.locale, language)) continue;
      if (country == null || country.isEmpty()) {
        if (languageOnlyMatch == null) languageOnlyMatch = spec;
      } else if (matchesCountry(spec.locale, country)) {
        return spec;
      }
    }
    return languageOnlyMatch;
  }

  /**
   * Matching is exact and case-sensitive on the full id, such as "Pierre (French)".
   */
  static VoiceSpec findVoice(final String id) {
    if (id == null) return null;
    for (VoiceSpec voice : voices()) if (voice.id.equals(id)) return voice;
    return null;
  }

  static VoiceSpec selectVoice(final SynthesisRequest request, final SeltalorSettings.Snapshot settings) {
    return selectVoice(
        request.getVoiceName(), request.getLanguage(), request.getCountry(), settings);
  }

  /**
   * The request's locale picks the language. When that language is the
   * configured country, the configured voice wins; otherwise a requested voice
   * of that language is used, then the language's default voice.
   */
  static VoiceSpec selectVoice(
      final String requestedVoiceName,
      final String language,
      final String country,
      final SeltalorSettings.Snapshot settings) {
    final VoiceSpec requested = findVoice(requestedVoiceName);
    LanguageSpec languageSpec = findLanguage(language, country);
    // English requests use the configured UK English language when that is the configured country.
    if (settings.country == DEFAULT_COUNTRY && isEnglish(language)) {
      languageSpec = findLanguage(settings.country);
    }
    // A locale that matches nothing falls back to the requested voice's own language.
    if (languageSpec == null && requested != null) languageSpec = requested.language;
    if (languageSpec == null) languageSpec = findLanguage(settings.country);
    if (languageSpec == null) languageSpec = findLanguage(DEFAULT_COUNTRY);
    final VoiceSpec configured =
        languageSpec.findVoiceByNativeName(
            languageSpec.country == settings.country ? settings.voiceName : languageSpec.defaultVoice);
    if (configured != null && languageSpec.country == settings.country) return configured;
    // With settings 44, a French request naming "Pierre (French)" gets Jean as the configured
    // default but returns Pierre, since the countries differ and Pierre is French.
    if (requested != null && requested.language.country == languageSpec.country) return requested;
    // A configured name missing from the language falls back to its first voice.
    return configured == null ? languageSpec.voices.get(0) : configured;
  }

  private static boolean isEnglish(final String language) {
    // Both the two-letter and ISO 3 codes count, case-insensitively.
    return "en".equalsIgnoreCase(language) || "eng".equalsIgnoreCase(language);
  }

  private static boolean matchesLanguage(final Locale locale, final String language) {
    return language != null
        && (locale.getLanguage().equalsIgnoreCase(language)
            || locale.getISO3Language().equalsIgnoreCase(language));
  }

  private static boolean matchesCountry(final Locale locale, final String country) {
    return locale.getCountry().equalsIgnoreCase(country)
        || locale.getISO3Country().equalsIgnoreCase(country);
  }

  private static LanguageSpec language(
      final int country,
      final String label,
      final String localeTag,
      final String defaultVoice,
      final String... voices) {
    // The locale comes from the BCP 47 tag; the varargs names become the voice list in the order
    // given.
    return new LanguageSpec(country, label, Locale.forLanguageTag(localeTag), defaultVoice, voices);
  }

  static final class LanguageSpec {
    final int country;
    final String label;
    final Locale locale;
    final String defaultVoice;
    final List<VoiceSpec> voices;

    private LanguageSpec(
        final int country,
        final String label,
        final Locale locale,
        final String defaultVoice,
        final String[] nativeVoices) {
      this.country = country;
      this.label = label;
      this.locale = locale;
      this.defaultVoice = defaultVoice;
      // label is assigned above before voices are built, because each VoiceSpec reads it to form
      // its id.
      List<VoiceSpec> values = new ArrayList<>();
      for (String nativeName : nativeVoices) values.add(new VoiceSpec(this, nativeName));
      voices = Collections.unmodifiableList(values);
    }

    VoiceSpec findVoiceByNativeName(final String nativeName) {
      // Matching is exact and case-sensitive; a null or unknown name returns null.
      for (VoiceSpec voice : voices) if (voice.nativeName.equals(nativeName)) return voice;
      return null;
    }
  }

  static final class VoiceSpec {
    final LanguageSpec language;
    final String nativeName;
    final String id;

    private VoiceSpec(final LanguageSpec language, final String nativeName) {
      this.language = language;
      this.nativeName = nativeName;
      // For example "Lucy 22k" under U S English gets the id "Lucy 22k (U S English)".
      id = nativeName + " (" + language.label + ")";
    }

    boolean isNatural() {
      // Only Lucy, Brad, Carol and Alan end in " 22k", so only those report high quality.
      return nativeName.endsWith(" 22k");
    }
  }
}
