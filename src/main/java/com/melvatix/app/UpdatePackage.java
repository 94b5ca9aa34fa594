/*
 * Fetches an update manifest over HTTPS and downloads and verifies the APK it names. check reads
 * at most 16 KiB of JSON, and parse turns it into an instance only when the offered version code
 * is newer than the installed one. download streams the APK into a cache temp file while hashing
 * it. It accepts the file only when the SHA-256 matches the manifest and the archive's package
 * name, version code and signers match the installed app. Every request goes through open, which
 * refuses redirects and non-200 responses, and through transfer, which enforces size limits,
 * interruption and a five-minute deadline.
 */
package com.melvatix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdatePackage {
    private static final String CACHE_DIRECTORY = "apk-updates";
    private static final long MAX_MANIFEST_BYTES = 16 * 1024;
    private static final long MAX_APK_BYTES = 200L * 1024 * 1024;
    /**
     * The connect and read timeouts are in milliseconds and apply to each blocking step, not to
     * the whole transfer.
     */
    private static final int CONNECT_TIMEOUT = 8_000;
    private static final int READ_TIMEOUT = 15_000;
    /**
     * The wall-clock cap for one transfer, counted from its start no matter how steadily bytes
     * arrive.
     */
    private static final long ACTIVITY_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(5);

    final long versionCode;
    final String versionName;
    final String notes;
    private final URL url;
    /**
     * Holds 32 raw digest bytes decoded from the manifest's 64 hex characters.
     */
    private final byte[] sha256;

    private UpdatePackage(long versionCode, String versionName, String notes, URL url, byte[] sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        this.url = url;
        this.sha256 = sha256;
    }

    static UpdatePackage check(Context context)
            throws IOException, JSONException, PackageManager.NameNotFoundException {
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        HttpURLConnection connection = open(httpsUrl(AppConfig.UPDATE_MANIFEST_URL));
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Passing no digest means the bytes are only counted and capped; a larger manifest
            // aborts with an IOException.
            transfer(input, bytes, null, MAX_MANIFEST_BYTES);
            JSONObject manifest = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            // A null return from parse means there is no newer update, not an error.
            return parse(manifest, versionCode(installed));
        } finally {
            connection.disconnect();
        }
    }

    static UpdatePackage parse(JSONObject manifest, long installedVersion) throws IOException, JSONException {
        Object raw = manifest.opt("versionCode");
        // Only JSON integer values pass; a string or fractional versionCode yields null, meaning
        // "no update", instead of an exception.
        if (!(raw instanceof Integer) && !(raw instanceof Long)) return null;
        long version = ((Number) raw).longValue();
        // Example: with version 41 installed, a manifest version of 42 continues, while 41 or any
        // value above 2100000000 returns null.
        if (version <= installedVersion || version > 2100000000L) return null;
        String name = manifest.getString("versionName").trim();
        if (name.isEmpty() || name.length() > 64) throw new IOException("Invalid update version name");
        String hex = manifest.getString("sha256");
        // The pattern guarantees exactly 64 hex characters, so every two-character slice below
        // parses.
        if (!hex.matches("[0-9a-fA-F]{64}")) throw new IOException("Invalid APK digest");
        byte[] digest = new byte[32];
        for (int index = 0; index < digest.length; index++) {
            // Each pair becomes one byte, for example "9f" gives 159, which is stored as the
            // signed byte -97.
            digest[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
        }
        String notes = manifest.optString("notes").trim();
        // Notes are trimmed and cut to 500 characters so the dialog text stays bounded.
        if (notes.length() > 500) notes = notes.substring(0, 500);
        // The APK URL must pass the same HTTPS checks as the manifest URL.
        return new UpdatePackage(version, name, notes, httpsUrl(manifest.getString("apkUrl")), digest);
    }

    File download(Context context) throws IOException, NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        File directory = new File(context.getCacheDir(), CACHE_DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create APK cache");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The prefix and the ".apk" suffix are what clearOldDownloads matches when it deletes
        // expired files.
        File target = File.createTempFile("melvatix-", ".apk", directory);
        try {
            HttpURLConnection connection = open(url);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                long declaredSize = connection.getContentLengthLong();
                // An unknown length (-1) is allowed and is limited later by transfer; a declared
                // zero or a length over 200 MiB is rejected before any bytes are read.
                if (declaredSize > MAX_APK_BYTES || declaredSize == 0) throw new IOException("Invalid APK size");
                long downloaded = transfer(input, output, digest, MAX_APK_BYTES);
                // With a declared length the byte count must equal it exactly, for example 999
                // received of 1000 declared fails; without one, any nonzero count within the cap
                // passes.
                if (downloaded == 0 || declaredSize > 0 && downloaded != declaredSize) {
                    throw new IOException("Incomplete APK download");
                }
            } finally {
                connection.disconnect();
            }
            // The digest is compared with MessageDigest.isEqual before the archive is parsed, so
            // package inspection only runs on bytes that match the manifest hash.
            if (!MessageDigest.isEqual(sha256, digest.digest())) throw new IOException("APK failed verification");
            if (!isVerifiedUpdate(context, target, versionCode)) {
                throw new IOException("APK failed verification");
            }
            return target;
        } catch (Throwable error) {
            target.delete();
            throw error;
        }
    }

    static boolean isVerifiedUpdate(Context context, File apk, long expectedVersionCode)
            throws PackageManager.NameNotFoundException {
        PackageManager packages = context.getPackageManager();
        // Android P and later report signing certificates through signingInfo; older versions use
        // the signatures field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)) return false;
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        long downloadedVersion = versionCode(downloaded);
        // The archive must carry exactly the version the manifest promised and must still be newer
        // than what is installed now.
        if (downloadedVersion != expectedVersionCode || downloadedVersion <= versionCode(installed)) {
            return false;
        }
        Signature[] installedSigners = signers(installed);
        Signature[] downloadedSigners = signers(downloaded);
        // The signers are compared as sets, so their order does not matter; an installed app with
        // no signers rejects every download.
        return installedSigners != null && installedSigners.length > 0 && downloadedSigners != null
                && new HashSet<>(Arrays.asList(installedSigners)).equals(new HashSet<>(Arrays.asList(downloadedSigners)));
    }

    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    private static long versionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
        return info.versionCode;
    }

    static void clearOldDownloads(Context context) {
        File[] files = new File(context.getCacheDir(), CACHE_DIRECTORY).listFiles();
        if (files == null) return;
        // A file is expired once it was last modified more than 24 hours ago.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : files) {
            if (file.getName().startsWith("melvatix-") && file.getName().endsWith(".apk")
                    && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }

    private static URL httpsUrl(String value) throws IOException {
        try {
            URI uri = URI.create(value);
            // The URL must use HTTPS, have a host, and contain no user info or fragment; anything
            // else falls through to the IOException.
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getFragment() == null) {
                return uri.toURL();
            }
        } catch (IllegalArgumentException ignored) {
            // Falls through to the common invalid-URL error.
        }
        throw new IOException("Invalid HTTPS update URL");
    }

    private static HttpURLConnection open(URL target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // A 3xx response is not followed; it fails the 200 check below, so requests only go to the
        // URL that was validated.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // Asking for identity encoding keeps the Content-Length equal to the bytes actually read,
        // which the download size check relies on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // getResponseCode sends the request, so connection failures also land in the catch,
            // which disconnects before rethrowing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update unavailable");
            }
            return connection;
        } catch (Throwable error) {
            connection.disconnect();
            throw error;
        }
    }

    private static long transfer(InputStream input, OutputStream output, MessageDigest digest, long maxBytes)
            throws IOException {
        // The deadline is fixed once per call; a slow but steady transfer still fails after five
        // minutes.
        long deadline = System.nanoTime() + ACTIVITY_TIMEOUT_NANOS;
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            // The checks run before the chunk is written, so a chunk that crosses the limit is
            // never written or hashed.
            if (total > maxBytes || Thread.currentThread().isInterrupted()
                    || System.nanoTime() - deadline >= 0) {
                throw new IOException("Update transfer interrupted or exceeds limits");
            }
            output.write(buffer, 0, count);
            if (digest != null) digest.update(buffer, 0, count);
        }
        return total;
    }
}
