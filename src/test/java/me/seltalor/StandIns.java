package me.seltalor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Test helpers: the stand-ins of stubs/ laid out and started as the README says, and views. */
final class StandIns {
  static final Path RUNTIME = Paths.get("stubs/runtime");

  private StandIns() {}

  /**
   * Lays the stand-in runtime into the app's files directory with its version marker, as an
   * install that passed the integrity check would leave it.
   */
  static void layRuntime(final Context context) throws IOException {
    final Path files = context.getFilesDir().toPath();
    try (Stream<Path> paths = Files.walk(RUNTIME)) {
      for (final Path path : (Iterable<Path>) paths::iterator) {
        final Path target = files.resolve(RUNTIME.relativize(path).toString());
        if (Files.isDirectory(path)) Files.createDirectories(target);
        else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    files.resolve("usr/bin/wine").toFile().setExecutable(true, true);
    Files.write(files.resolve("seltalor-runtime.version"),
        BuildConfig.RUNTIME_VERSION.getBytes(StandardCharsets.US_ASCII));
  }

  /** Starts the stand-in update server on port 443 for the files of the folder. */
  static Process startUpdateServer(final File folder) throws IOException {
    final Process server = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "--source", "17",
            "stubs/update-server/UpdateServer.java", folder.getPath(), "target/update-server")
        .redirectErrorStream(true)
        .start();
    final String line =
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    if (line == null || !line.startsWith("Serving")) {
      server.destroy();
      throw new IOException("The stand-in update server did not start: " + line);
    }
    return server;
  }

  static <T extends View> List<T> views(final View root, final Class<T> type) {
    final List<T> found = new ArrayList<>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
        found.addAll(views(((ViewGroup) root).getChildAt(index), type));
      }
    }
    return found;
  }
}
