/*
 * Builds and parses the length-prefixed little-endian frames exchanged with the runtime: command
 * frames go out, and response and event frames come back. The payload builders produce command
 * bodies. writeCommand wraps each body in a type byte, an id and a command code, then adds a
 * length prefix. readFrame returns whole bodies, and the speech-event helpers locate the request
 * id and audio fields inside them. Those offsets depend on the header version that
 * negotiatedSpeechEventVersion derives from the initialization response.
 */
package me.seltalor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Wire format for the Seltalor runtime. All integers are little-endian. Every frame is a four-byte
 * body length followed by a body whose first byte is the frame type.
 */
final class SeltalorProtocol {
  static final int FRAME_COMMAND = 1;
  static final int FRAME_RESPONSE = 2;
  static final int FRAME_EVENT = 3;

  static final int EVENT_AUDIO = 1;
  static final int EVENT_DONE = 2;

  static final int CMD_INITIALIZE = 1;
  static final int CMD_APPEND = 2;
  static final int CMD_SPEAK_APPEND = 3;
  static final int CMD_MUTE = 4;
  static final int CMD_GET_PARAMS = 6;
  static final int CMD_GET_LANGS = 7;
  static final int CMD_GET_VOICES = 8;
  static final int CMD_SET_VOICE_ATTRIBUTES = 10;

  static final int STATUS_OK = 0;

  /**
   * Speech event header versions. Version two carries a four-byte request id
   * after the event type, which shifts the audio length and audio data by four bytes.
   */
  static final int SPEECH_EVENTS_LEGACY = 1;
  static final int SPEECH_EVENTS_REQUEST_TAGGED = 2;

  /**
   * 64 MiB (67,108,864 bytes); readFrame rejects any larger declared length before it allocates
   * the body array.
   */
  static final int MAX_FRAME_SIZE = 64 * 1024 * 1024;

  private SeltalorProtocol() {}

  /**
   * The layout is a four-byte byte count followed by the UTF-8 bytes with no terminator, so "ab"
   * gives 6 bytes: 02 00 00 00 then the two characters.
   */
  static byte[] initializationPayload(String path) {
    final byte[] utf8 = path.getBytes(StandardCharsets.UTF_8);
    final ByteBuffer buffer = ByteBuffer.allocate(4 + utf8.length).order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(utf8.length).put(utf8);
    return buffer.array();
  }

  /**
   * The layout is the parameter byte count, the text byte count, the parameters as 16-byte groups
   * of four ints, then the text. Two parameter rows and "hi" give 8 + 32 + 4 = 44 bytes, and an
   * empty parameter array gives a zero parameter count. A row without exactly four values throws
   * before any buffer is built.
   */
  static byte[] appendPayload(final int[][] phonemeParameters, final String text)
      throws IOException {
    final ByteArrayOutputStream parameters = new ByteArrayOutputStream();
    for (final int[] parameter : phonemeParameters) {
      if (parameter.length != 4) throw new IllegalArgumentException("Each Seltalor parameter needs four values");
      parameters.write(littleEndianInts(parameter));
    }
    final byte[] parameterBytes = parameters.toByteArray();
    // UTF-16LE has no byte order mark and uses two bytes per BMP character and four per
    // supplementary character, so the text count is not the character count.
    final byte[] textBytes = text.getBytes(StandardCharsets.UTF_16LE);
    final ByteBuffer buffer = ByteBuffer.allocate(8 + parameterBytes.length + textBytes.length)
        .order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(parameterBytes.length).putInt(textBytes.length).put(parameterBytes).put(textBytes);
    return buffer.array();
  }

  /**
   * The method is static synchronized, so calls from different threads cannot interleave one
   * frame's prefix and body. The body is 7 header bytes (type, id, command) plus the payload, and
   * a null payload sends the header alone. The command is cut to 16 bits.
   */
  static synchronized void writeCommand(
      final OutputStream output, final int id, final int command, final byte[] payload)
      throws IOException {
    final ByteBuffer packet =
        ByteBuffer.allocate(7 + (payload == null ? 0 : payload.length)).order(ByteOrder.LITTLE_ENDIAN);
    packet.put((byte) FRAME_COMMAND).putInt(id).putShort((short) command);
    if (payload != null) packet.put(payload);
    // The prefix counts only the body, not itself, so a null payload writes a prefix of 7 and 11
    // bytes in all.
    output.write(littleEndianInt(packet.array().length));
    output.write(packet.array());
    output.flush();
  }

  /**
   * End of stream anywhere in the four-byte prefix returns null, which is the caller's cue that
   * the stream closed. End of stream inside the body still throws EOFException. A zero or negative
   * length is rejected, so a returned body always has at least one byte.
   */
  static byte[] readFrame(final DataInputStream input) throws IOException {
    final byte[] lengthBytes = new byte[4];
    try {
      input.readFully(lengthBytes);
    } catch (final EOFException ended) {
      return null;
    }
    final int length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    if (length <= 0 || length > MAX_FRAME_SIZE)
      throw new IOException("Invalid Seltalor frame length: " + length);
    final byte[] payload = new byte[length];
    input.readFully(payload);
    return payload;
  }

  static int readInt(final byte[] data, final int offset) {
    return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  /**
   * The value is read unsigned, so bytes FF FF give 65535 rather than -1.
   */
  static int readUnsignedShort(final byte[] data, final int offset) {
    return Short.toUnsignedInt(
        ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
  }

  /**
   * This overload assumes the tagged header, so the legacy id is never returned, but -1 still
   * comes back for frames that are not speech events.
   */
  static int speechEventRequestId(final byte[] payload) {
    return speechEventRequestId(payload, SPEECH_EVENTS_REQUEST_TAGGED, -1);
  }

  static int speechEventRequestId(
      final byte[] payload, final int protocolVersion, final int legacyRequest) {
    // Version two events carry the request id in their header; legacy events
    // are attributed to the request id supplied by the caller.
    final int minimumLength =
        protocolVersion >= SPEECH_EVENTS_REQUEST_TAGGED ? 7 : 3;
    // The event layout is byte 0 frame type, bytes 1–2 event type, then bytes 3–6 request id in
    // the tagged header. A tagged event needs 7 bytes and a legacy one needs 3.
    if (payload.length < minimumLength || Byte.toUnsignedInt(payload[0]) != FRAME_EVENT) return -1;
    final int event = readUnsignedShort(payload, 1);
    if (event != EVENT_AUDIO && event != EVENT_DONE) return -1;
    return protocolVersion >= SPEECH_EVENTS_REQUEST_TAGGED
        ? readInt(payload, 3)
        : legacyRequest;
  }

  /**
   * A response of at least four bytes whose leading value is two or more
   * enables the tagged header; any other response falls back to the legacy header.
   */
  static int negotiatedSpeechEventVersion(final byte[] initializationResponse) {
    // For example, 02 00 00 00 reads as 2 and selects the tagged header, while a three-byte
    // response stays legacy.
    if (initializationResponse.length < 4) return SPEECH_EVENTS_LEGACY;
    return readInt(initializationResponse, 0) >= SPEECH_EVENTS_REQUEST_TAGGED
        ? SPEECH_EVENTS_REQUEST_TAGGED
        : SPEECH_EVENTS_LEGACY;
  }

  private static byte[] littleEndianInt(final int value) {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
  }

  /**
   * Four bytes per value, so {1, 2, 3, 4} becomes 16 bytes.
   */
  private static byte[] littleEndianInts(final int[] values) {
    final ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (final int value : values) buffer.putInt(value);
    return buffer.array();
  }

  /**
   * The audio length sits right after the event header: offset 3 in legacy events and 7 in tagged
   * ones, matching the minimum lengths checked in speechEventRequestId.
   */
  static int speechAudioLengthOffset(final int protocolVersion) {
    return protocolVersion >= SPEECH_EVENTS_REQUEST_TAGGED ? 7 : 3;
  }

  /**
   * Audio bytes start four bytes after the length field, at offset 7 or 11.
   */
  static int speechAudioOffset(final int protocolVersion) {
    return protocolVersion >= SPEECH_EVENTS_REQUEST_TAGGED ? 11 : 7;
  }
}
