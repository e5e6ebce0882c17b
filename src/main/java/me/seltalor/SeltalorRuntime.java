package me.seltalor;

import android.content.Context;
import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the runtime's native host under Wine from the installed "usr" and "home" trees and speaks
 * SeltalorProtocol with it over the host's standard streams. One synthesis runs at a time; stop
 * and close may come from other threads.
 */
final class SeltalorRuntime {
  private static final String TAG = "SeltalorRuntime";

  private final Context context;
  private final AtomicInteger nextId = new AtomicInteger();
  /**
   * Guards the process and its streams. Synthesis reads through local copies, so close never
   * waits behind a request in progress.
   */
  private final Object processLock = new Object();

  private Process process;
  private DataInputStream input;
  private OutputStream output;
  private int speechEventVersion;
  private int sampleRate;
  private int channels;
  /**
   * The speak request in progress, 0 when none, and the last one that stop cancelled.
   */
  private volatile int activeRequest;
  private volatile int cancelledRequest;

  SeltalorRuntime(final Context context) {
    this.context = context;
  }

  /**
   * Starts the host unless a live one is there. The prewarm and synthesis threads may both call
   * it; the second waits for the first start to finish.
   */
  void ensureStarted() throws IOException {
    synchronized (processLock) {
      if (process != null && process.isAlive()) return;
      closeProcess();
      final File files = context.getFilesDir();
      final File home = new File(files, "home/seltalor");
      process =
          new ProcessBuilder(
                  new File(files, "usr/bin/wine").getPath(),
                  new File(home, "seltalor-native-host.exe").getPath())
              .directory(home)
              .redirectError(ProcessBuilder.Redirect.INHERIT)
              .start();
      input = new DataInputStream(new BufferedInputStream(process.getInputStream()));
      output = new BufferedOutputStream(process.getOutputStream());
      try {
        speechEventVersion =
            SeltalorProtocol.negotiatedSpeechEventVersion(
                request(
                    input,
                    output,
                    SeltalorProtocol.CMD_INITIALIZE,
                    SeltalorProtocol.initializationPayload(home.getPath())));
        final byte[] parameters =
            request(input, output, SeltalorProtocol.CMD_GET_PARAMS, null);
        if (parameters.length < 8) throw new IOException("The Seltalor runtime sent no audio format");
        sampleRate = SeltalorProtocol.readInt(parameters, 0);
        channels = SeltalorProtocol.readInt(parameters, 4);
      } catch (final IOException | RuntimeException failure) {
        closeProcess();
        throw failure;
      }
    }
  }

  synchronized void synthesize(
      final String text,
      final int rate,
      final int pitch,
      final SeltalorSettings.Snapshot settings,
      final int country,
      final String voiceName,
      final SynthesisCallback callback)
      throws IOException {
    ensureStarted();
    final DataInputStream in;
    final OutputStream out;
    final int version;
    final int hostSampleRate;
    final int hostChannels;
    synchronized (processLock) {
      in = input;
      out = output;
      version = speechEventVersion;
      hostSampleRate = sampleRate;
      hostChannels = channels;
    }
    final byte[] name = voiceName.getBytes(StandardCharsets.UTF_8);
    final ByteBuffer attributes =
        ByteBuffer.allocate(40 + name.length).order(ByteOrder.LITTLE_ENDIAN);
    attributes
        .putInt(country)
        .putInt(settings.intonation)
        .putInt(settings.pitchFineAdjustment)
        .putInt(settings.headSize)
        .putInt(settings.voicing)
        .putInt(settings.wordPause)
        .putInt(settings.phrasePause)
        .putInt(rate)
        .putInt(pitch)
        .putInt(name.length)
        .put(name);
    request(in, out, SeltalorProtocol.CMD_SET_VOICE_ATTRIBUTES, attributes.array());

    final int request = nextId.incrementAndGet();
    activeRequest = request;
    try {
      SeltalorProtocol.writeCommand(
          out,
          request,
          SeltalorProtocol.CMD_SPEAK_APPEND,
          SeltalorProtocol.appendPayload(new int[0][], text));
      callback.start(hostSampleRate, AudioFormat.ENCODING_PCM_16BIT, hostChannels);
      while (true) {
        final byte[] frame = readFrame(in, request);
        if (Byte.toUnsignedInt(frame[0]) == SeltalorProtocol.FRAME_RESPONSE) {
          if (SeltalorProtocol.readInt(frame, 1) == request) checkStatus(frame);
          continue;
        }
        // Events left over from a request that was stopped earlier are skipped.
        if (SeltalorProtocol.speechEventRequestId(frame, version, request) != request) continue;
        if (SeltalorProtocol.readUnsignedShort(frame, 1) == SeltalorProtocol.EVENT_DONE) {
          callback.done();
          return;
        }
        final int offset = SeltalorProtocol.speechAudioOffset(version);
        final int length =
            SeltalorProtocol.readInt(frame, SeltalorProtocol.speechAudioLengthOffset(version));
        if (length < 0 || length > frame.length - offset) {
          throw new IOException("Invalid Seltalor audio length: " + length);
        }
        final int maximum = callback.getMaxBufferSize();
        for (int sent = 0; sent < length; sent += maximum) {
          callback.audioAvailable(frame, offset + sent, Math.min(maximum, length - sent));
        }
      }
    } finally {
      activeRequest = 0;
    }
  }

  /**
   * Mutes the host and makes the synthesis in progress end with SynthesisCancelledException.
   */
  void stop() {
    final int request = activeRequest;
    if (request != 0) cancelledRequest = request;
    final OutputStream out;
    synchronized (processLock) {
      out = process != null && process.isAlive() ? output : null;
    }
    if (out == null) return;
    try {
      SeltalorProtocol.writeCommand(out, nextId.incrementAndGet(), SeltalorProtocol.CMD_MUTE, null);
    } catch (final IOException ex) {
      Log.w(TAG, "Could not mute the Seltalor runtime", ex);
    }
  }

  void close() {
    synchronized (processLock) {
      closeProcess();
    }
  }

  private void closeProcess() {
    if (process == null) return;
    process.destroy();
    try {
      output.close();
    } catch (final IOException ignored) {
      // The host is gone already.
    }
    try {
      input.close();
    } catch (final IOException ignored) {
      // The host is gone already.
    }
    process = null;
    input = null;
    output = null;
  }

  /**
   * Sends one command and returns the payload of its response, skipping other frames.
   */
  private byte[] request(
      final DataInputStream in, final OutputStream out, final int command, final byte[] payload)
      throws IOException {
    final int id = nextId.incrementAndGet();
    SeltalorProtocol.writeCommand(out, id, command, payload);
    while (true) {
      final byte[] frame = readFrame(in, 0);
      if (Byte.toUnsignedInt(frame[0]) != SeltalorProtocol.FRAME_RESPONSE
          || frame.length < 5
          || SeltalorProtocol.readInt(frame, 1) != id) continue;
      checkStatus(frame);
      final byte[] answer = new byte[frame.length - 9];
      System.arraycopy(frame, 9, answer, 0, answer.length);
      return answer;
    }
  }

  /**
   * Reads the next frame; a stop of the given request ends the read with cancellation.
   */
  private byte[] readFrame(final DataInputStream in, final int request) throws IOException {
    final byte[] frame = SeltalorProtocol.readFrame(in);
    if (request != 0 && cancelledRequest == request) throw new SynthesisCancelledException();
    if (frame == null) throw new IOException("The Seltalor runtime closed its output");
    return frame;
  }

  /**
   * A response body is the frame type, the id of the command answered and a four-byte status.
   */
  private static void checkStatus(final byte[] response) throws IOException {
    final int status = response.length < 9 ? -1 : SeltalorProtocol.readInt(response, 5);
    if (status != SeltalorProtocol.STATUS_OK) {
      throw new IOException("The Seltalor runtime answered with status " + status);
    }
  }

  static final class SynthesisCancelledException extends IOException {
    SynthesisCancelledException() {
      super("Seltalor synthesis was stopped");
    }
  }
}
