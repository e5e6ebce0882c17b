/*
 * Stand-in for the Seltalor runtime's native host, the Windows speech engine that Wine runs. It
 * speaks SeltalorProtocol on its standard streams and turns the text it is sent into 16-bit mono
 * PCM: a tone for each letter or digit and silence for the pauses, shaped by the voice settings,
 * rate and pitch. It is no speech synthesizer.
 *
 * What the two sides agree on beyond SeltalorProtocol's helpers (integers are little-endian):
 * - A response body is the frame type (2), the int id of the command answered, an int status (0 OK,
 *   1 no voice: none set, or its Language/<country as five digits> folder is missing, 2 an unknown
 *   command), then the answer.
 * - CMD_INITIALIZE takes initializationPayload(path of home/seltalor) and answers the int
 *   speech-event version, 2.
 * - CMD_GET_PARAMS takes nothing and answers the int sample rate and the int channel count.
 * - CMD_SET_VOICE_ATTRIBUTES takes the int country; intonation, pitch fine adjustment, head size,
 *   voicing, word pause and phrase pause as SeltalorSettings holds them; the request's rate and
 *   pitch (100 is normal); then an int byte count and the UTF-8 native voice name. It applies to
 *   what is appended after it.
 * - CMD_SPEAK_APPEND takes appendPayload(parameters, text) and answers nothing; then come AUDIO
 *   events tagged with that command's id, and one DONE event.
 * - CMD_MUTE ends at once every request appended so far, with no DONE, and answers nothing.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SeltalorNativeHost {
  private static final int SAMPLE_RATE = 22050;
  private static final OutputStream OUT =
      new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));

  private static Path home;
  /** Country, the six settings, rate and pitch, as CMD_SET_VOICE_ATTRIBUTES sent them. */
  private static int[] voice;
  private static volatile int lastAppended;
  private static volatile int muted;

  public static void main(final String[] args) throws IOException {
    final DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
    final ExecutorService speaker = Executors.newSingleThreadExecutor();
    final byte[] length = new byte[4];
    while (true) {
      try {
        in.readFully(length);
      } catch (final EOFException closed) {
        System.exit(0);
      }
      final byte[] body = new byte[le(length).getInt()];
      in.readFully(body);
      final ByteBuffer frame = le(body);
      frame.get();
      final int id = frame.getInt();
      switch (Short.toUnsignedInt(frame.getShort())) {
        case 1:
          home = Paths.get(string(frame));
          respond(id, 0, 2);
          break;
        case 6:
          respond(id, 0, SAMPLE_RATE, 1);
          break;
        case 10:
          final int[] values = new int[9];
          for (int index = 0; index < values.length; index++) values[index] = frame.getInt();
          final boolean known = home != null && Files.isDirectory(
              home.resolve(String.format("Language/%05d", values[0])));
          if (known) voice = values;
          respond(id, known ? 0 : 1);
          break;
        case 3:
          final int[] spoken = voice;
          if (spoken == null) {
            respond(id, 1);
            break;
          }
          frame.position(frame.position() + 4);
          final int textBytes = frame.getInt();
          frame.position(body.length - textBytes);
          final String text = StandardCharsets.UTF_16LE.decode(frame).toString();
          lastAppended = id;
          respond(id, 0);
          speaker.execute(() -> speak(id, text, spoken));
          break;
        case 4:
          muted = lastAppended;
          respond(id, 0);
          break;
        default:
          respond(id, 2);
      }
    }
  }

  private static void speak(final int id, final String text, final int[] voice) {
    final double speed = 100.0 / Math.max(10, voice[7]);
    final double base =
        120.0 * voice[8] / 100.0 * Math.pow(2, voice[2] / 12.0) * (150 - voice[3]) / 100.0;
    final double amplitude = 80.0 * voice[4];
    for (final int character : text.codePoints().toArray()) {
      if (id <= muted) return;
      double milliseconds = 90;
      double frequency = 0;
      if (Character.isWhitespace(character)) {
        milliseconds = 40 + 10 * voice[5];
      } else if (".,;:!?".indexOf(character) >= 0) {
        milliseconds = 25 * voice[6];
      } else if (Character.isLetterOrDigit(character)) {
        frequency = base * (1 + voice[1] / 100.0 * (character % 12) / 24.0);
      } else {
        continue;
      }
      final int samples = (int) (SAMPLE_RATE * milliseconds * speed / 1000);
      if (samples == 0) continue;
      final ByteBuffer pcm = ByteBuffer.allocate(15 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
      pcm.put((byte) 3).putShort((short) 1).putInt(id).putInt(2 * samples);
      for (int sample = 0; sample < samples; sample++) {
        pcm.putShort((short) (amplitude * Math.sin(2 * Math.PI * frequency * sample / SAMPLE_RATE)));
      }
      write(pcm.array());
    }
    write(le(new byte[7]).put((byte) 3).putShort((short) 2).putInt(id).array());
  }

  private static void respond(final int id, final int status, final int... answer) {
    final ByteBuffer body = le(new byte[9 + 4 * answer.length]).put((byte) 2).putInt(id).putInt(status);
    for (final int value : answer) body.putInt(value);
    write(body.array());
  }

  private static synchronized void write(final byte[] body) {
    try {
      OUT.write(le(new byte[4]).putInt(body.length).array());
      OUT.write(body);
      OUT.flush();
    } catch (final IOException closed) {
      System.exit(0);
    }
  }

  private static String string(final ByteBuffer frame) {
    final byte[] utf8 = new byte[frame.getInt()];
    frame.get(utf8);
    return new String(utf8, StandardCharsets.UTF_8);
  }

  private static ByteBuffer le(final byte[] bytes) {
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }
}
