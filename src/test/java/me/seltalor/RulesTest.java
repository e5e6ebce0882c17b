/*
 * Plain JUnit checks, with no Android runtime, of four rule sets. They cover voice selection in
 * SeltalorVoiceCatalog, camel-case splitting in SeltalorTextNormalizer, frame encoding and
 * speech-event parsing in SeltalorProtocol, and keeping archive entries inside the install
 * workspace in RuntimeInstaller.
 */
package me.seltalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import org.junit.Test;

/** The rules that the engine's jobs rest on. */
public class RulesTest {
  /**
   * Default slider values (50, 0, 50, 100, 0, 12) in the Snapshot constructor's order; only the
   * country and the voice name vary.
   */
  private static SeltalorSettings.Snapshot configured(final int country, final String voice) {
    return new SeltalorSettings.Snapshot(50, 0, 50, 100, 0, 12, country, voice);
  }

  /**
   * Returns only the id of the chosen voice, which has the form "Name (Language)".
   */
  private static String select(final String voice, final String language, final String country,
      final SeltalorSettings.Snapshot settings) {
    return SeltalorVoiceCatalog.selectVoice(voice, language, country, settings).id;
  }

  @Test
  public void voiceSelectionFollowsTheRequestAndTheConfiguredVoice() {
    final SeltalorSettings.Snapshot carol = configured(44, "Carol 22k");
    // English requests go to the configured U K English voice.
    assertEquals("Carol 22k (U K English)", select("Lucy 22k (U S English)", "eng", "USA", carol));
    // Another language honours a requested voice of its own, else takes its default.
    assertEquals("Pierre (French)", select("Pierre (French)", "fra", "FRA", carol));
    assertEquals("Jean (French)", select("Lucy 22k (U S English)", "fra", "FRA", carol));
    // With no language matched, the requested voice's language, then the configured one.
    assertEquals("Megan (Welsh)", select("Megan (Welsh)", "xyz", "", carol));
    assertEquals("Carol 22k (U K English)", select(null, "xyz", "", carol));
    // U S English configured: an English request for the U S keeps it; a lost voice gives the first.
    assertEquals("Brad 22k (U S English)", select(null, "eng", "USA", configured(1, "Brad 22k")));
    assertEquals("Lucy 22k (U S English)", select(null, "eng", "USA", configured(1, "Gone")));
    // Language-only lookups take the first entry in table order.
    assertEquals(55, SeltalorVoiceCatalog.findLanguage("pt", "").country);
    assertEquals(34, SeltalorVoiceCatalog.findLanguage("spa", null).country);
    // A country that doesn't match the language finds no entry, even though each code exists on
    // its own.
    assertNull(SeltalorVoiceCatalog.findLanguage("por", "ESP"));
  }

  @Test
  public void normalizationSplitsCamelCaseAndKeepsCapitalRuns() {
    // A lower-to-upper boundary gets a space, and a capital run splits before its last capital
    // when a lowercase letter follows: "USBDrive" becomes "USB Drive". A run alone stays whole,
    // and an existing space is not doubled.
    assertEquals("hello World", SeltalorTextNormalizer.normalize("helloWorld"));
    assertEquals("USB Drive", SeltalorTextNormalizer.normalize("USBDrive"));
    assertEquals("USB", SeltalorTextNormalizer.normalize("USB"));
    assertEquals("a Big", SeltalorTextNormalizer.normalize("a Big"));
    // Surrogate pairs stay intact. The pair after "x" gets the same space as a lower-to-upper
    // boundary, so the check works on code points and not on single chars.
    assertEquals("\uD83D\uDE00 Smile", SeltalorTextNormalizer.normalize("\uD83D\uDE00 Smile"));
    assertEquals("x \uD801\uDC00", SeltalorTextNormalizer.normalize("x\uD801\uDC00"));
  }

  /**
   * Each int is cast to a byte, so -1 becomes 0xFF.
   */
  private static DataInputStream stream(final int... values) {
    final byte[] bytes = new byte[values.length];
    for (int index = 0; index < values.length; index++) bytes[index] = (byte) values[index];
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  @Test
  public void framesAreReadWholeOrRefused() throws IOException {
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Traced: id 7, CMD_MUTE and payload {9} come back as frame type 1, then the id as four
    // little-endian bytes 7, 0, 0, 0, then the command in two bytes 4, 0, then the payload.
    // readFrame has already consumed the length prefix.
    SeltalorProtocol.writeCommand(written, 7, SeltalorProtocol.CMD_MUTE, new byte[] {9});
    final byte[] body = SeltalorProtocol.readFrame(new DataInputStream(new ByteArrayInputStream(written.toByteArray())));
    assertArrayEquals(new byte[] {1, 7, 0, 0, 0, 4, 0, 9}, body);

    // An empty stream is a clean end and gives null; a short body ends in EOFException. Zero,
    // all-ones and 1, 0, 0, 4 prefixes all end in IOException.
    assertNull(SeltalorProtocol.readFrame(stream()));
    assertThrows(EOFException.class, () -> SeltalorProtocol.readFrame(stream(4, 0, 0, 0, 1)));
    assertThrows(IOException.class, () -> SeltalorProtocol.readFrame(stream(0, 0, 0, 0)));
    assertThrows(IOException.class, () -> SeltalorProtocol.readFrame(stream(-1, -1, -1, -1)));
    assertThrows(IOException.class, () -> SeltalorProtocol.readFrame(stream(1, 0, 0, 4)));

    // Type 3, event kind 1 in two bytes, then request id 42. With SPEECH_EVENTS_LEGACY, the
    // request passed in (5) is returned instead of the tagged id.
    final byte[] tagged = {3, 1, 0, 42, 0, 0, 0};
    assertEquals(42, SeltalorProtocol.speechEventRequestId(tagged));
    assertEquals(5, SeltalorProtocol.speechEventRequestId(tagged, SeltalorProtocol.SPEECH_EVENTS_LEGACY, 5));
    // Another frame type or an event kind outside the accepted ones gives -1.
    assertEquals(-1, SeltalorProtocol.speechEventRequestId(new byte[] {2, 1, 0, 42, 0, 0, 0}));
    assertEquals(-1, SeltalorProtocol.speechEventRequestId(new byte[] {3, 9, 0, 42, 0, 0, 0}));
    // A four-byte answer of 2 negotiates request-tagged events; a one-byte answer falls back to
    // legacy.
    assertEquals(SeltalorProtocol.SPEECH_EVENTS_REQUEST_TAGGED,
        SeltalorProtocol.negotiatedSpeechEventVersion(new byte[] {2, 0, 0, 0}));
    assertEquals(SeltalorProtocol.SPEECH_EVENTS_LEGACY,
        SeltalorProtocol.negotiatedSpeechEventVersion(new byte[] {2}));
  }

  @Test
  public void archiveEntriesMustStayInsideTheWorkspace() throws IOException {
    final File workspace = new File(System.getProperty("java.io.tmpdir"), "runtime-install");
    // Returns the canonical file, so the check compares resolved paths.
    assertEquals(new File(workspace, "usr/bin/wine").getCanonicalFile(),
        RuntimeInstaller.resolveArchiveEntry(workspace, "usr/bin/wine"));
    // "../runtime-install2/x" shares the workspace's name as a string prefix, so containment must
    // be judged by whole path parts. "." resolves to the workspace itself and is refused too.
    for (final String entry : new String[] {"../usr/x", "../runtime-install2/x", "."}) {
      assertThrows(IOException.class, () -> RuntimeInstaller.resolveArchiveEntry(workspace, entry));
    }
  }
}
