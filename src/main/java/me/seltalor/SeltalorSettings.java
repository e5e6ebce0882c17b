/*
 * Reads the synthesis tuning values from the app's private preferences into a Snapshot with final
 * fields. Each synthesis call works from one set loaded at its start. The country and voice
 * defaults come from the voice catalog's constants, so a fresh install resolves to a catalog
 * entry.
 */
package me.seltalor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tuning values kept in the private "seltalor" preferences file. Any key that is missing reads as
 * its default.
 */
final class SeltalorSettings {
  static final String PREFERENCES_NAME = "seltalor";
  static final String KEY_INTONATION = "intonation";
  static final String KEY_PITCH_FINE_ADJUSTMENT = "pitchFineAdjustment";
  static final String KEY_HEAD_SIZE = "headSize";
  static final String KEY_VOICING = "voicing";
  static final String KEY_WORD_PAUSE = "wordPause";
  static final String KEY_PHRASE_PAUSE = "phrasePause";
  static final String KEY_COUNTRY = "country";
  static final String KEY_VOICE_NAME = "voiceName";

  static final int DEFAULT_INTONATION = 50;
  static final int DEFAULT_PITCH_FINE_ADJUSTMENT = 0;
  static final int DEFAULT_HEAD_SIZE = 50;
  static final int DEFAULT_VOICING = 100;
  static final int DEFAULT_WORD_PAUSE = 0;
  static final int DEFAULT_PHRASE_PAUSE = 12;
  /**
   * 44 is the catalog's U K English entry.
   */
  static final int DEFAULT_COUNTRY = SeltalorVoiceCatalog.DEFAULT_COUNTRY;
  static final String DEFAULT_VOICE_NAME = SeltalorVoiceCatalog.DEFAULT_VOICE;

  private SeltalorSettings() {}

  static SharedPreferences preferences(final Context context) {
    // MODE_PRIVATE keeps the file readable only by this app's user id.
    return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Every key is read fresh on each call with no caching, so a changed preference takes effect at
   * the next load. A key stored under a different type makes SharedPreferences throw
   * ClassCastException.
   */
  static Snapshot load(final Context context) {
    final SharedPreferences preferences = preferences(context);
    return new Snapshot(
        preferences.getInt(KEY_INTONATION, DEFAULT_INTONATION),
        preferences.getInt(KEY_PITCH_FINE_ADJUSTMENT, DEFAULT_PITCH_FINE_ADJUSTMENT),
        preferences.getInt(KEY_HEAD_SIZE, DEFAULT_HEAD_SIZE),
        preferences.getInt(KEY_VOICING, DEFAULT_VOICING),
        preferences.getInt(KEY_WORD_PAUSE, DEFAULT_WORD_PAUSE),
        preferences.getInt(KEY_PHRASE_PAUSE, DEFAULT_PHRASE_PAUSE),
        preferences.getInt(KEY_COUNTRY, DEFAULT_COUNTRY),
        preferences.getString(KEY_VOICE_NAME, DEFAULT_VOICE_NAME));
  }

  static final class Snapshot {
    final int intonation;
    final int pitchFineAdjustment;
    final int headSize;
    final int voicing;
    final int wordPause;
    final int phrasePause;
    /**
     * This is a catalog country code such as 44 or 10044, not an ISO country.
     */
    final int country;
    /**
     * This holds a voice's native name such as "Carol 22k", matched by findVoiceByNativeName, not
     * the voice id that includes the language label.
     */
    final String voiceName;

    Snapshot(
        final int intonation,
        final int pitchFineAdjustment,
        final int headSize,
        final int voicing,
        final int wordPause,
        final int phrasePause,
        final int country,
        final String voiceName) {
      this.intonation = intonation;
      this.pitchFineAdjustment = pitchFineAdjustment;
      this.headSize = headSize;
      this.voicing = voicing;
      this.wordPause = wordPause;
      this.phrasePause = phrasePause;
      this.country = country;
      this.voiceName = voiceName;
    }
  }
}
