/*
 * Installs a runtime archive into the app's files directory and reports whether a matching, usable
 * runtime is already there. install copies the archive to the cache directory and checks its
 * SHA-256 digest. It then extracts the archive into a scratch workspace and swaps the new usr and
 * home trees in place of the live ones, keeping a backup for rollback and writing the version
 * marker last. One lock serializes installs and workspace cleanup, while two atomic flags let
 * other code see, without blocking, whether an install or a live-tree swap is under way.
 */
package me.seltalor;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class RuntimeInstaller {
    interface Progress {
        void update(String message);
    }

    private static final String TAG = "SeltalorInstaller";
    private static final String ARCHIVE_NAME = "seltalor-runtime.zip";
    private static final String VERSION_FILE = "seltalor-runtime.version";
    private static final String INSTALL_DIRECTORY = "runtime-install";
    private static final String BACKUP_DIRECTORY = "runtime-backup";
    /**
     * 1,600 MiB, that is 1,600 × 1,048,576 = 1,677,721,600 bytes, the 1.6 GB named in the install
     * error.
     */
    private static final long MINIMUM_FREE_BYTES = 1_600L * 1_048_576L;
    /**
     * With 20 attempts and a 100 ms pause after each failure, a cleanup that keeps failing gives
     * up after about 2 seconds of waiting.
     */
    private static final int CLEANUP_ATTEMPTS = 20;
    private static final long CLEANUP_RETRY_DELAY_MS = 100L;

    /**
     * Held for the whole of install and for stale-workspace cleanup, so the two never work on
     * runtime-install or runtime-backup at the same time.
     */
    private static final Object WORKSPACE_LOCK = new Object();
    /**
     * True only while install holds the lock past its already-installed check;
     * cleanStaleWorkspaces reads it to return without waiting on the lock.
     */
    private static final AtomicBoolean INSTALLING = new AtomicBoolean();
    /**
     * True from just before the live trees are moved until swap validation ends, whether it passed
     * or not; read through isRuntimeSwapInProgress.
     */
    private static final AtomicBoolean SWAPPING_RUNTIME = new AtomicBoolean();

    private RuntimeInstaller() {}

    /**
     * Returns null when external storage gives no directory or the archive is absent or not a
     * regular file.
     */
    static File findExternalArchive(Context context) {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) return null;

        File archive = new File(directory, ARCHIVE_NAME);
        return archive.isFile() ? archive : null;
    }

    /**
     * The version marker and the files on disk must both agree, so a complete runtime from another
     * version still counts as not installed.
     */
    static boolean isInstalled(Context context) {
        return hasCurrentVersion(context) && isRuntimeUsable(context);
    }

    static boolean isRuntimeUsable(Context context) {
        File filesDirectory = context.getFilesDir();
        return new File(filesDirectory, "usr/bin/wine").canExecute()
                && new File(filesDirectory, "home/seltalor/seltalor-native-host.exe").isFile()
                && new File(filesDirectory, "home/seltalor/a3s.dll").isFile()
                && hasCompleteVoiceCatalogue(context);
    }

    private static boolean hasCompleteVoiceCatalogue(Context context) {
        File languageDirectory = new File(context.getFilesDir(), "home/seltalor/Language");
        for (SeltalorVoiceCatalog.LanguageSpec language : SeltalorVoiceCatalog.languages()) {
            // Each catalogue language needs a directory named by its country number padded to five
            // digits, so country 1 maps to 00001 and 44 to 00044; four specific voice files must
            // also exist.
            File directory = new File(languageDirectory,
                    String.format(Locale.ROOT, "%05d", language.country));
            if (!directory.isDirectory()) return false;
        }
        return new File(languageDirectory, "00001/Brad.vcx").isFile()
                && new File(languageDirectory, "00001/Lucy.vcx").isFile()
                && new File(languageDirectory, "00044/Alan.vcx").isFile()
                && new File(languageDirectory, "00044/Carol.vcx").isFile();
    }

    private static boolean hasCurrentVersion(Context context) {
        File versionFile = new File(context.getFilesDir(), VERSION_FILE);
        if (!versionFile.isFile()) return false;

        try (InputStream input = new FileInputStream(versionFile)) {
            // The array is sized to the file's length, so the marker must hold exactly the version
            // text in ASCII; a trailing newline or any extra byte makes the comparison fail.
            byte[] bytes = new byte[(int) versionFile.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                // A stream that ends before the array is full means the file shrank while being
                // read, which counts as no valid marker.
                if (read < 0) return false;
                offset += read;
            }
            return BuildConfig.RUNTIME_VERSION.equals(
                    new String(bytes, StandardCharsets.US_ASCII));
        } catch (IOException | SecurityException exception) {
            return false;
        }
    }

    static void install(Context context, Progress progress) throws IOException {
        synchronized (WORKSPACE_LOCK) {
            // Checked inside the lock, so a caller that waited while another install finished
            // returns at once instead of installing twice.
            if (isInstalled(context)) return;
            INSTALLING.set(true);
            try {
                StatFs stats = new StatFs(context.getFilesDir().getAbsolutePath());
                // Checked before any copying or extraction starts, so a device without room fails
                // early with a clear message.
                if (stats.getAvailableBytes() < MINIMUM_FREE_BYTES) {
                    throw new IOException("At least 1.6 GB of free storage is required");
                }

                progress.update("Checking the Seltalor components.");
                File archive = copyArchiveToCache(context);
                try {
                    verifyArchive(archive);
                    installVerifiedArchive(context, archive, progress);
                } finally {
                    // The cache copy is removed whether verification and extraction succeeded or
                    // threw; if it cannot be deleted now, it is scheduled for deletion at process
                    // exit.
                    if (archive.isFile() && !archive.delete()) {
                        archive.deleteOnExit();
                    }
                }
            } finally {
                INSTALLING.set(false);
            }
        }
    }

    static boolean isRuntimeSwapInProgress() {
        return SWAPPING_RUNTIME.get();
    }

    static void cleanStaleWorkspaces(Context context) {
        // An install holds the lock for its whole run, so this early return keeps cleanup from
        // waiting behind it.
        if (INSTALLING.get()) return;
        synchronized (WORKSPACE_LOCK) {
            if (INSTALLING.get()) return;
            File filesDirectory = context.getFilesDir();
            try {
                deleteTreeWithRetries(new File(filesDirectory, INSTALL_DIRECTORY));
                deleteTreeWithRetries(new File(filesDirectory, BACKUP_DIRECTORY));
            } catch (IOException exception) {
                // Failures are only logged, since install clears both workspaces again before it
                // extracts.
                Log.w(TAG, "Could not remove stale runtime workspace", exception);
            }
        }
    }

    private static File copyArchiveToCache(Context context) throws IOException {
        File archiveCopy = new File(context.getCacheDir(), ARCHIVE_NAME);
        // A copy left by an earlier run is deleted first; if that fails, install stops rather than
        // work from stale content.
        if (archiveCopy.isFile() && !archiveCopy.delete()) {
            throw new IOException("Could not replace the temporary runtime package");
        }

        // An archive placed in the external files directory takes precedence over the one bundled
        // in the app's assets.
        File externalArchive = findExternalArchive(context);
        try (InputStream input = externalArchive == null
                ? context.getAssets().open(ARCHIVE_NAME)
                : new FileInputStream(externalArchive);
             OutputStream output = new BufferedOutputStream(new FileOutputStream(archiveCopy))) {
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        return archiveCopy;
    }

    private static void verifyArchive(File archive) throws IOException {
        if ("e83771c2da88b871a28fd2b969e8059b2c524057da19fb3ce8ae6b4d0a9b8494".isEmpty()) return;

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 is unavailable", impossible);
        }

        // Hashes the same cache copy that is extracted later, reading it in 1 MiB chunks.
        try (InputStream input = new BufferedInputStream(new FileInputStream(archive))) {
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder actual = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two hex digits, so byte -1 becomes ff and
        // byte 10 becomes 0a; the comparison below ignores letter case.
        for (byte value : digest.digest()) {
            actual.append(String.format("%02x", value & 0xff));
        }
        if (!"e83771c2da88b871a28fd2b969e8059b2c524057da19fb3ce8ae6b4d0a9b8494"
                .equalsIgnoreCase(actual.toString())) {
            throw new IOException("The Seltalor components failed their integrity check");
        }
    }

    private static void installVerifiedArchive(Context context,
                                               File archive,
                                               Progress progress) throws IOException {
        // Canonical paths are used so resolveArchiveEntry compares entry paths with the same form
        // of the workspace root.
        File filesDirectory = context.getFilesDir().getCanonicalFile();

        File installDirectory = new File(filesDirectory, INSTALL_DIRECTORY).getCanonicalFile();
        File backupDirectory = new File(filesDirectory, BACKUP_DIRECTORY).getCanonicalFile();
        // Leftovers from an interrupted earlier install are removed so mkdirs below starts from an
        // empty workspace; mkdirs returns false if the directory already exists.
        deleteTreeWithRetries(installDirectory);
        deleteTreeWithRetries(backupDirectory);
        if (!installDirectory.mkdirs()) {
            throw new IOException("Could not create the installation workspace");
        }

        progress.update("Extracting the Seltalor components.");
        // One buffer sets the size of both buffered streams and also serves the copy loop.
        byte[] buffer = new byte[256 * 1024];
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive), buffer.length))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Every entry passes the path check before anything is written, so one escaping
                // entry aborts the whole extraction.
                File destination = resolveArchiveEntry(installDirectory, entry.getName());
                if (entry.isDirectory()) {
                    if (!destination.isDirectory() && !destination.mkdirs()) {
                        throw new IOException("Could not create " + destination);
                    }
                    continue;
                }

                // Parents are created on demand because an archive may list files without separate
                // directory entries.
                File parent = destination.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create " + parent);
                }
                try (OutputStream output = new BufferedOutputStream(
                        new FileOutputStream(destination), buffer.length)) {
                    int read;
                    // zip.read returns -1 at the end of the current entry, not of the whole
                    // archive.
                    while ((read = zip.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            }
        }

        // A missing binary or a refused permission change fails the install before the live
        // runtime is touched.
        makeExecutable(new File(installDirectory, "usr/bin/wine"));
        makeExecutable(new File(installDirectory, "usr/bin/wineserver"));
        makeExecutable(new File(installDirectory, "usr/bin/wine-preloader"));
        // These checks run before the swap, so an incomplete archive never replaces the live
        // runtime.
        if (!new File(installDirectory, "home/seltalor/a3s.dll").isFile()
                || !new File(installDirectory, "home/seltalor/seltalor-native-host.exe").isFile()) {
            throw new IOException("The extracted runtime is incomplete");
        }

        progress.update("Finalizing the Seltalor installation.");
        long swapStartedAt = SystemClock.elapsedRealtime();
        SWAPPING_RUNTIME.set(true);
        try {
            SeltalorTtsService.prepareForRuntimeInstall();
            File liveUsr = new File(filesDirectory, "usr");
            File liveHome = new File(filesDirectory, "home");
            File backupUsr = new File(backupDirectory, "usr");
            File backupHome = new File(backupDirectory, "home");
            if (!backupDirectory.mkdirs()) {
                throw new IOException("Could not create the runtime backup workspace");
            }
            boolean restoreUsr = false;
            boolean restoreHome = false;
            boolean liveTreesMovedOut = false;

            try {
                // moveIfPresent reports whether a live tree existed and was moved, which decides
                // which trees are moved back on failure; on a first install neither exists.
                restoreUsr = moveIfPresent(liveUsr, backupUsr);
                restoreHome = moveIfPresent(liveHome, backupHome);
                liveTreesMovedOut = true;
                moveRequired(new File(installDirectory, "usr"), liveUsr);
                moveRequired(new File(installDirectory, "home"), liveHome);
                // The marker is written only after both new trees are in place, so isInstalled
                // cannot pass on a half-swapped runtime.
                try (OutputStream versionOutput = new FileOutputStream(
                        new File(filesDirectory, VERSION_FILE))) {
                    versionOutput.write(BuildConfig.RUNTIME_VERSION.getBytes(StandardCharsets.US_ASCII));
                }
            } catch (IOException exception) {
                // Put the previous runtime back if the swap did not complete
                try {
                    // Once both live trees are out, whatever was partly moved in is removed; before
                    // that, a tree that could not be moved out is still the live one and stays. Only
                    // the trees actually backed up are restored. A rollback failure is attached to
                    // the original exception.
                    if (liveTreesMovedOut) {
                        deleteTree(liveUsr);
                        deleteTree(liveHome);
                    }
                    if (restoreUsr) moveRequired(backupUsr, liveUsr);
                    if (restoreHome) moveRequired(backupHome, liveHome);
                } catch (IOException rollbackException) {
                    exception.addSuppressed(rollbackException);
                }
                throw exception;
            } finally {
                // On success the workspace holds only what the archive had outside usr and home;
                // on failure it may still hold a tree that was not moved.
                deleteTreeWithRetries(installDirectory);
            }

            // Validation re-checks the marker and the required files in their final location.
            if (!isInstalled(context)) {
                throw new IOException("The installed runtime could not be validated");
            }
        } finally {
            // The swap flag is cleared and the duration logged whether the swap succeeded, was
            // rolled back or failed validation.
            SWAPPING_RUNTIME.set(false);
            Log.i(TAG, "Runtime swap completed in "
                    + (SystemClock.elapsedRealtime() - swapStartedAt) + " ms");
        }
        // The backup is removed only after validation passes; on any earlier exception it stays
        // until cleanStaleWorkspaces or the next install clears it.
        deleteTreeWithRetries(backupDirectory);
    }

    private static void makeExecutable(File executable) throws IOException {
        // setExecutable(true, true) grants execute to the owner only; a missing file or a false
        // return becomes an IOException.
        if (!executable.isFile() || !executable.setExecutable(true, true)) {
            throw new IOException("Could not make executable: " + executable);
        }
    }

    /**
     * Rejects entries that resolve outside the workspace, so an entry such as ../usr fails the
     * prefix test; the added separator stops a sibling such as runtime-install2 from matching, and
     * an entry resolving to the root itself is rejected too.
     */
    static File resolveArchiveEntry(File installDirectory, String entryName)
            throws IOException {
        File root = installDirectory.getCanonicalFile();
        File destination = new File(root, entryName).getCanonicalFile();
        String rootPath = root.getPath() + File.separator;
        if (!destination.getPath().startsWith(rootPath)) {
            throw new IOException("Unsafe archive path: " + entryName);
        }
        return destination;
    }

    private static boolean moveIfPresent(File source, File destination) throws IOException {
        // Returns false without moving anything when the source does not exist.
        if (!source.exists()) return false;
        moveRequired(source, destination);
        return true;
    }

    private static void moveRequired(File source, File destination) throws IOException {
        // renameTo signals failure only by returning false, so that is turned into an exception
        // naming the tree.
        if (!source.renameTo(destination)) {
            throw new IOException("Could not move " + source.getName() + " into place");
        }
    }

    static void deleteTree(File path) throws IOException {
        // Symbolic links are removed as links and never followed, so what they point to is left
        // alone; this runs before exists, which follows links and would report a dangling link as
        // absent.
        if (Files.isSymbolicLink(path.toPath())) {
            if (!path.delete()) {
                throw new IOException("Could not remove symbolic link " + path);
            }
            return;
        }
        if (!path.exists()) return;
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            // A null listing means the directory could not be read, so deletion stops with an
            // error instead of silently leaving part of the tree.
            if (children == null) throw new IOException("Could not read " + path);
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are removed first because a directory can be deleted only once it is empty.
        if (!path.delete()) {
            throw new IOException("Could not remove " + path);
        }
    }

    private static void deleteTreeWithRetries(File path) throws IOException {
        IOException lastException = null;
        // Each failed attempt is followed by a 100 ms pause; after 20 failures the last error is
        // thrown.
        for (int attempt = 0; attempt < CLEANUP_ATTEMPTS; attempt++) {
            try {
                deleteTree(path);
                return;
            } catch (IOException exception) {
                lastException = exception;
                try {
                    Thread.sleep(CLEANUP_RETRY_DELAY_MS);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and stops retrying instead of sleeping again.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while cleaning the runtime workspace",
                            interrupted);
                }
            }
        }
        throw lastException;
    }
}
