/*
 * Static helpers for the app's update path: verify checks a Base64 manifest against an embedded
 * RSA public key with SHA256withRSA and returns its UTF-8 text, validate rejects download metadata
 * whose URL, file name, size or digest is outside a fixed pattern, compareVersions orders version
 * strings, sha256 and verifyFile check a downloaded file against an expected size and digest, and
 * retryMillis picks a back-off delay. The methods share no mutable state, only the two constants.
 * The hex digest sha256 produces has the same lowercase 64-character form that validate demands.
 */
package com.tormevio.messvpn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

final class UpdateTrust {
    /**
     * Upper bound for a declared package size in validate: 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    static final long MAX_PACKAGE_BYTES = 256L * 1024L * 1024L;
    /**
     * Base64 X.509 SubjectPublicKeyInfo text; verify decodes it on every call to build the RSA
     * verification key.
     */
    private static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA2N8oKyccuMxH+ECn3vAihOUnPVfw9j6qeaYNUrcwo5BY9Q6alrNH6ya5979JRs4pkdkRVBhSB/m8gl7HJ1qV3N4CSl2tPLKxAFuN6zWFnjp9IivwP6DeHXeqmyYxrDz6hLE4YgywnQBxHqwM0VFXl2oR/X0Uvc2Yn7HM3GNwNDVkZw7hUdGVtkq68UtkieNXvUtuL343nkigFHzKRgyh/yrYhw1wrYIXoVxKANWxDHNAsf/9uIa4eHMhzyVFpDxEYDS+EVqGX3vCqPYq85dBZuPI7OLvQ45d0dNfzOrTuB3wEidGdy9bXvVZ6oXd54uik7qpdyweTvmeMLfR85aVoeNhjqNvjOrF6d1vLvh9Qg7nCYgJC+xIuNUlvPn34vSZyY0bw/kdlt1LLPOok+wWhydGmW5yvTQgf41KDMvGln4dI7NizI2q+18+FqsOyDkXaXbZoB+rnA2JsfnAvQbc0y8rqBv3P/G2+HXgbbIRGsfx30lpJYqi8NBdyin0y7VzAgMBAAE=";

    static String verify(String manifestB64, String signatureB64) throws Exception {
        // Lengths are capped on the Base64 text before decoding, so 48,000 characters yield at
        // most 36,000 manifest bytes.
        if (manifestB64.length() > 48_000 || signatureB64.length() > 1_024)
            throw new IOException("Update manifest too large");
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which propagates
        // through the throws clause.
        byte[] manifest = Base64.getDecoder().decode(manifestB64);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(PUBLIC_KEY))));
        // The signature covers the exact decoded bytes, so the text is returned only after those
        // bytes verify.
        signature.update(manifest);
        if (!signature.verify(Base64.getDecoder().decode(signatureB64)))
            throw new IOException("Invalid update signature");
        return new String(manifest, StandardCharsets.UTF_8);
    }

    static void validate(String rawUrl, String name, long size, String sha) throws IOException {
        URI uri;
        try { uri = URI.create(rawUrl); } catch (Exception e) { throw new IOException("Invalid update URL", e); }
        // Every condition must hold or the same exception is thrown; port -1 means no port was
        // given, and the raw path must equal "/vpn/downloads/" plus the name exactly, e.g.
        // "Mess-VPN-Android-42.apk" or "Mess-VPN-PC-1.2.3.exe".
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getFragment() != null
                || !name.matches("Mess-VPN-(Android-[0-9]+\\.apk|PC-(?:[1-9][0-9]{1,4}|[0-9]+\\.[0-9]+\\.[0-9]+)\\.exe)")
                || !("/vpn/downloads/" + name).equals(uri.getRawPath()) || size <= 0 || size > MAX_PACKAGE_BYTES
                || !sha.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid update metadata");
    }

    /**
     * Accepts a 2–5 digit number without a leading zero, or three dot-separated parts of up to 5
     * digits, so parseInt never overflows; a single number counts as the major part, so "12" vs
     * "1.2.3" compares 12 with 1 and returns a positive value.
     */
    static int compareVersions(String a, String b) {
        if (!a.matches("(?:[1-9][0-9]{1,4}|[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5})")
                || !b.matches("(?:[1-9][0-9]{1,4}|[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5})"))
            throw new IllegalArgumentException("Invalid version");
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int result = Integer.compare(i < left.length ? Integer.parseInt(left[i]) : 0,
                    i < right.length ? Integer.parseInt(right[i]) : 0);
            if (result != 0) return result;
        }
        return 0;
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reads in 64 KiB chunks so large packages are hashed without loading them whole.
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(file)) {
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder text = new StringBuilder();
        // Locale.ROOT and the 0xff mask give two lowercase hex digits per byte, 64 characters in
        // all.
        for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    static void verifyFile(File file, long size, String sha256) throws Exception {
        // Short-circuit order means the costly hash runs only for an existing regular file of the
        // expected length; the digest comparison is case-sensitive, so the expected value must be
        // lowercase.
        if (!file.isFile() || file.length() != size || !sha256(file).equals(sha256))
            throw new IOException("Update file verification failed");
    }

    static long retryMillis(int attempt) {
        long[] delays = {60_000L, 300_000L, 900_000L};
        // Attempt 1 gives 60,000 ms, 2 gives 300,000 ms, and 3 or more gives 900,000 ms; zero or
        // negative attempts clamp to the first entry.
        return delays[Math.max(0, Math.min(delays.length - 1, attempt - 1))];
    }
}
