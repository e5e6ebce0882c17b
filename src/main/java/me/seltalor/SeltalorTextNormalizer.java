package me.seltalor;

final class SeltalorTextNormalizer {
  private SeltalorTextNormalizer() {}

  /**
   * Works on code points, so surrogate pairs stay intact. Examples: "helloWorld" becomes "hello
   * World", "USBDrive" becomes "USB Drive", and "USB" is unchanged. No space is added after
   * existing whitespace.
   */
  static String normalize(final String text) {
    final int[] characters = text.codePoints().toArray();
    final StringBuilder normalized = new StringBuilder(text.length() + 8);
    for (int index = 0; index < characters.length; index++) {
      final int character = characters[index];
      // Insert a space at camelCase boundaries and before the last capital of
      // a capital run that starts a lowercase word; runs such as USB stay together.
      if (Character.isUpperCase(character) && index > 0) {
        final int previous = characters[index - 1];
        final boolean beginsTitleWord =
            index + 1 < characters.length && Character.isLowerCase(characters[index + 1]);
        final boolean beginsLowerCamelWord = Character.isLowerCase(previous);
        if ((beginsLowerCamelWord
                || (Character.isUpperCase(previous) && beginsTitleWord))
            && !endsInWhitespace(normalized)) {
          normalized.append(' ');
        }
      }
      normalized.appendCodePoint(character);
    }
    return normalized.toString();
  }

  private static boolean endsInWhitespace(final StringBuilder text) {
    return text.length() != 0
        && Character.isWhitespace(Character.codePointBefore(text, text.length()));
  }
}
