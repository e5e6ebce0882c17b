/*
 * Checks a signed remote JSON descriptor for a newer app build, downloads that APK into the cache,
 * verifies it and hands it to the system installer. check fetches the metadata under a byte cap
 * and validates its fields. It then verifies an RSA signature over the newline-joined fields using
 * the embedded key, and returns a Candidate only when the remote version is newer.
 * downloadAndVerify streams the file while hashing it and enforcing its size, renames it only
 * after the digest matches, then has PackageManager confirm the package name, version name and a
 * signer shared with the installed app. The intended call order is check, then downloadAndVerify,
 * then canInstallPackages or unknownSourcesSettingsIntent, then openInstaller.
 */
package me.seltalor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class UpdateClient {
    private static final String METADATA_URL = "https://downloads.example/programs/.SeltalorAndroid.json";
    private static final String PRODUCT = "seltalor-android";
    /**
     * Caps the metadata body at 65,536 bytes; readBounded enforces it against both the declared
     * length and the bytes actually read.
     */
    private static final int METADATA_LIMIT_BYTES = 64 * 1024;
    /**
     * 400 × 1024 × 1024 = 419,430,400 bytes; bounds both the declared size in check and the
     * streamed byte count in downloadAndVerify.
     */
    private static final long APK_LIMIT_BYTES = 400L * 1024L * 1024L;
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 120_000;

    /**
     * Base64 of an X.509-encoded RSA public key, decoded on each call to verifyMetadataSignature.
     */
    private static final String PUBLIC_KEY = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAnBv/sKMrY8jE2WLFmv+db94NhKTzW+1xie3/KlOBZt9hjc03U2iPTrq+v8TdzNOvB9BV6YNeforzT6/7oz0M5voOuN2X25VU+mCSNAtkHNCj+HJHu4O9xPla8mMM03IjMnZLTrF4xvsTqfFOIaN8p2Y/QIuZxuR3JfeVA8yc7XJCtFMh9C3z4bRJFaUmkThT3Tk+Oqp86mRUCrp3rUtFlb3SxdEd3oyqczkUxu4k4Lfjt45Ar1paVWX9mhlBJOPrKLZsou4suYY3pFWt/ltd2IhWjdeOtIBnXDBCb8QE731JUF+SE844308NnZAOKK8hI/K7OYdkjWRZYtQyHI/BksnovLHSA85FtDEb0e+gFMytt8hhqmx5k1oHgVO4cfg4XmuNBla6gbZWQn76/4ipT4SDiOYSxhQEKiCGrKeujdMkrX/Gbo/sjZ07UKxl+7ikNgi727FFmqv6w67jNKVOH33jhSpq+gcxhrIRObLWEMym00jEY4ERSLOySFTMfeIFazsULfTJf5EoWRS9vbSTzzGuunELuvbc++kCEIglVIELfvFQhoS3LtjbUBgj9mAPOvEKV9mjT1RhQGLsCPO2gliGgcUSf9i1XTHrnDVC4hvtFxTuK47OB2szbKtVi7ImggC1fHxDq2PrTMSo5E0Ri789W0uLasCrv71pGC1DaScCAwEAAQ==";

    private UpdateClient() {
    }

    /**
     * Returns null when the remote version is not newer. A missing JSON field, bad status, failed
     * validation or bad signature throws instead.
     */
    static Candidate check(String currentVersion) throws Exception {
        HttpURLConnection connection = open(METADATA_URL);
        byte[] body = readBounded(connection, METADATA_LIMIT_BYTES);
        JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
        int schema = metadata.getInt("schema");
        String product = metadata.getString("product");
        String version = metadata.getString("version");
        String url = metadata.getString("url");
        // Lowercased so that uppercase hex still passes the pattern and matches hex(), which emits
        // lowercase.
        String sha256 = metadata.getString("sha256").toLowerCase(Locale.ROOT);
        long size = metadata.getLong("size");
        String signature = metadata.getString("signature");

        require(schema == 1, "Unsupported update metadata version.");
        require(PRODUCT.equals(product), "The update metadata is for another product.");
        require(sha256.matches("[0-9a-f]{64}"), "The update metadata has an invalid digest.");
        require(size > 0 && size <= APK_LIMIT_BYTES, "The update package size is invalid.");
        requireHttps(url);
        // The payload uses the lowercased digest, so the signer must sign the lowercase form.
        // Changing any of the six fields, such as the url, makes verification fail.
        verifyMetadataSignature(signedPayload(schema, product, version, url, sha256, size), signature);

        // Both versions are validated here so that malformed input throws rather than silently
        // yielding null.
        parseVersion(version);
        parseVersion(currentVersion);
        // Equal versions count as no update. For example, remote "1.2" against current "1.2.0"
        // compares as 0 because missing parts are treated as zero.
        if (compareVersions(version, currentVersion) <= 0) {
            return null;
        }
        return new Candidate(version, url, sha256, size);
    }

    /**
     * Performs blocking network and file I/O, and calls listener on the calling thread after every
     * chunk.
     */
    static File downloadAndVerify(Context context, Candidate candidate, ProgressListener listener)
        throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create the update folder.");
        }
        // Every regular file in the folder is removed, so at most one update file remains. Any
        // failed delete aborts before downloading.
        File[] oldFiles = directory.listFiles();
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                if (oldFile.isFile() && !oldFile.delete()) {
                    throw new IOException("Could not remove an old update file.");
                }
            }
        }

        // Bytes go to the .download name first; the .apk name appears only after the size and
        // digest checks pass.
        File partial = new File(directory, "Seltalor-for-Android-" + candidate.version + ".apk.download");
        File output = new File(directory, "Seltalor-for-Android-" + candidate.version + ".apk");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        HttpURLConnection connection = open(candidate.url);
        try {
            // A value of -1 means the server declared no length, leaving only the per-chunk and
            // final checks.
            long declaredLength = connection.getContentLengthLong();
            require(declaredLength < 0 || declaredLength == candidate.size,
                "The update download has an unexpected size.");
            try (InputStream input = connection.getInputStream();
                FileOutputStream fileOutput = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    total += read;
                    // Checked before the chunk is written. With size 1000 and two 600-byte chunks,
                    // the second chunk throws and is never written.
                    require(total <= candidate.size && total <= APK_LIMIT_BYTES,
                        "The update download is larger than expected.");
                    digest.update(buffer, 0, read);
                    fileOutput.write(buffer, 0, read);
                    listener.onProgress(total, candidate.size);
                }
            }
        } catch (Throwable failure) {
            // Any failure, including the size check above, removes the partial file; rethrowing
            // keeps the original exception.
            partial.delete();
            throw failure;
        } finally {
            connection.disconnect();
        }
        // Catches streams that ended early when no length was declared.
        require(total == candidate.size, "The update download is incomplete.");
        String actualDigest = hex(digest.digest());
        require(candidate.sha256.equals(actualDigest),
            "The downloaded update failed its SHA-256 check.");
        require(partial.renameTo(output), "Could not finish the update download.");
        // If validation throws, the renamed .apk stays until the next download clears the folder.
        validatePackage(context, output, candidate.version);
        return output;
    }

    /**
     * When this returns false, launch unknownSourcesSettingsIntent so the user can allow installs
     * from this app.
     */
    static boolean canInstallPackages(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    static Intent unknownSourcesSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * FileProvider.getUriForFile throws if the file is not under a path configured for this
     * authority. The read grant lets the installer open the content URI.
     */
    static void openInstaller(Context context, File apk) {
        Uri apkUri = FileProvider.getUriForFile(context,
            context.getPackageName() + ".update-files", apk);
        Intent installer = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(apkUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installer);
    }

    static int compareVersions(String left, String right) {
        List<Integer> leftParts = parseVersion(left);
        List<Integer> rightParts = parseVersion(right);
        int length = Math.max(leftParts.size(), rightParts.size());
        for (int index = 0; index < length; index++) {
            int leftPart = index < leftParts.size() ? leftParts.get(index) : 0;
            int rightPart = index < rightParts.size() ? rightParts.get(index) : 0;
            int result = Integer.compare(leftPart, rightPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    static byte[] signedPayload(int schema, String product, String version, String url,
        String sha256, long size) {
        // Six fields joined by "\n" with no trailing newline, for example
        // "1\nseltalor-android\n1.2.0\n<url>\n<64 hex chars>\n1048576". Changing order or separator
        // invalidates every existing signature.
        return (schema + "\n" + product + "\n" + version + "\n" + url + "\n"
            + sha256 + "\n" + size).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Accepts two to four dot-separated numbers, so "1", "v1.2" and "1.2.3.4.5" are rejected. A
     * part beyond int range makes parseInt throw NumberFormatException.
     */
    private static List<Integer> parseVersion(String value) {
        require(value != null && value.matches("\\d+(?:\\.\\d+){1,3}"), "Invalid version: " + value);
        String[] parts = value.split("\\.");
        List<Integer> result = new ArrayList<>(parts.length);
        for (String part : parts) {
            result.add(Integer.parseInt(part));
        }
        return result;
    }

    static void verifyMetadataSignature(byte[] payload, String signature) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(
            Base64.getDecoder().decode(PUBLIC_KEY)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        // A signature that is not valid Base64 makes decode throw IllegalArgumentException before
        // verification.
        require(verifier.verify(Base64.getDecoder().decode(signature)),
            "The update metadata signature is not valid.");
    }

    /**
     * Only successful HTTPS responses are returned, with timeouts of 30 seconds to connect and 120
     * seconds per read.
     */
    private static HttpURLConnection open(String address) throws IOException {
        requireHttps(address);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/json, application/octet-stream");
        connection.setRequestProperty("User-Agent", "Seltalor-Android/" + BuildConfig.VERSION_NAME);
        connection.connect();
        int status = connection.getResponseCode();
        // Any status outside 200–299, such as 404, disconnects and throws with that status.
        if (status < 200 || status > 299) {
            connection.disconnect();
            throw new IOException("The update server returned HTTP " + status + ".");
        }
        // After redirects, getURL reflects the final address, so a redirect away from HTTPS is
        // rejected here.
        requireHttps(connection.getURL().toString());
        return connection;
    }

    private static byte[] readBounded(HttpURLConnection connection, int limit) throws IOException {
        try {
            // The declared length is pre-checked, but the loop still enforces the cap when the
            // header is absent.
            long declaredLength = connection.getContentLengthLong();
            require(declaredLength < 0 || declaredLength <= limit,
                "The update metadata is unexpectedly large.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream input = connection.getInputStream()) {
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // With 65,000 bytes buffered and a 4,096-byte read, 69,096 exceeds the limit
                    // and throws.
                    require(output.size() + read <= limit,
                        "The update metadata is unexpectedly large.");
                    output.write(buffer, 0, read);
                }
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static void validatePackage(Context context, File apk, String expectedVersion)
        throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // GET_SIGNING_CERTIFICATES exists from API 28. The same flags are used for both lookups so
        // that signerDigests reads matching fields.
        int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        // Returns null when the archive cannot be parsed.
        PackageInfo update = packageManager.getPackageArchiveInfo(apk.getPath(), signatureFlags);
        require(update != null, "Android could not read the downloaded update package.");
        require(context.getPackageName().equals(update.packageName),
            "The downloaded update is not Seltalor for Android.");
        // Exact string comparison, so "1.2" against "1.2.0" fails here even though compareVersions
        // treats them as equal.
        require(expectedVersion.equals(update.versionName),
            "The downloaded update has the wrong version.");
        // The update must share at least one signing certificate with the installed app.
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), signatureFlags);
        Set<String> installedSigners = signerDigests(installed);
        Set<String> updateSigners = signerDigests(update);
        // The intersection is computed in place on the freshly built set of installed signers.
        installedSigners.retainAll(updateSigners);
        require(!installedSigners.isEmpty(),
            "The downloaded update is not signed by the installed Seltalor application.");
    }

    /**
     * Returns lowercase SHA-256 hex digests of each certificate's encoded bytes. With a single
     * signer the rotation history is used, so a match on an earlier certificate also passes.
     */
    private static Set<String> signerDigests(PackageInfo packageInfo) {
        android.content.pm.Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.hasMultipleSigners()
                ? packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = packageInfo.signatures;
        }
        Set<String> digests = new HashSet<>();
        // A null array yields an empty set, which makes the intersection in validatePackage empty
        // and rejects the update.
        if (signatures == null) {
            return digests;
        }
        for (android.content.pm.Signature signature : signatures) {
            try {
                byte[] encoded = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                digests.add(hex(encoded));
            } catch (Exception exception) {
                throw new IllegalStateException("Could not verify the update signer.", exception);
            }
        }
        return digests;
    }

    /**
     * MalformedURLException is an IOException, so both rejections surface as
     * IllegalArgumentException.
     */
    private static void requireHttps(String address) {
        try {
            require("https".equalsIgnoreCase(new URL(address).getProtocol()),
                "The update address does not use HTTPS.");
        } catch (IOException exception) {
            throw new IllegalArgumentException("The update address is invalid.", exception);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking turns a signed byte such as -1 into 255 ("ff"), and %02x pads 10 to "0a".
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Every validation failure becomes an IllegalArgumentException carrying a user-facing message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Carries the values that check validated and verified against the signature, for use by
     * downloadAndVerify.
     */
    static final class Candidate {
        final String version;
        final String url;
        final String sha256;
        final long size;

        Candidate(String version, String url, String sha256, long size) {
            this.version = version;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    interface ProgressListener {
        /**
         * totalBytes is always the candidate's declared size.
         */
        void onProgress(long downloadedBytes, long totalBytes);
    }
}
