/*
 * Issues a certificate for a device's CSR by signing it with the CA certificate and key kept in
 * the cert directory, using the openssl command line. sign() first checks that the CA files and
 * the CSR exist, then writes a temporary extension file, runs openssl to issue the certificate,
 * deletes the temporary file, and runs openssl again to log the result's subject, issuer and
 * SubjectAltName. Both openssl runs go through await(), which turns an interruption or a non-zero
 * exit code into an IllegalStateException. main() only parses flags, builds one signer and calls
 * sign().
 */
package io.raldenia.edge.bacnet.examples;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs an external device's SC certification request with the hub's own CA and returns the
 * resulting certificate. Delegates to two {@code openssl} invocations in the cert directory:
 * <ol>
 *   <li>{@code x509 -req} — signs the CSR with the CA's signing key, copying the CSR's
 *       extensions (including SubjectAltName) into the certificate.</li>
 *   <li>{@code x509 -noout -ext subjectAltName} — verifies the signed cert.</li>
 * </ol>
 * Requires a local {@code signing-cert.pem} + {@code signing-key.pem} in the cert directory.
 * <p>
 * Usage:
 * <pre>{@code
 * java -cp ... ScCsrSigner --cert-dir sc-certs --csr field-device.csr.pem
 *         [--out field-device-cert.pem] [--days 365] [--openssl openssl]
 * }</pre>
 *
 * @see ScHubExample
 */
public final class ScCsrSigner {

    private static final Logger log = LoggerFactory.getLogger(ScCsrSigner.class);
    private static final int DEFAULT_DAYS = 365;

    private final Path certDir;
    private final Path csrFile;
    private final Path outFile;
    private final int days;
    private final String openssl;

    public ScCsrSigner(final Path certDir, final Path csrFile, final Path outFile, final int days,
            final String openssl) {
        // Paths are made absolute here because openssl runs with certDir as its working directory,
        // so a relative CSR or output path would otherwise be resolved against certDir instead of
        // the caller's directory.
        this.certDir = Objects.requireNonNull(certDir, "certDir cannot be null").toAbsolutePath();
        this.csrFile = Objects.requireNonNull(csrFile, "csrFile cannot be null").toAbsolutePath();
        // A null output path is allowed and means sign() picks a name next to the CA files via
        // defaultOut().
        this.outFile = outFile == null ? null : outFile.toAbsolutePath();
        // The value is not range-checked here; it reaches openssl unchanged as the -days argument.
        this.days = days;
        this.openssl = Objects.requireNonNull(openssl, "openssl cannot be null");
    }

    /**
     * Sign the CSR and log the resulting certificate's subject/issuer/SAN for verification.
     *
     * @return the path of the signed certificate written
     */
    public Path sign() {
        final Path signingCert = certDir.resolve("signing-cert.pem");
        final Path signingKey = certDir.resolve("signing-key.pem");
        // Both CA files are checked before any file is created, so a bad directory fails without
        // leaving a temporary file behind.
        if (!Files.exists(signingCert) || !Files.exists(signingKey)) {
            throw new IllegalStateException(
                    "cert-dir must contain signing-cert.pem and signing-key.pem (produced by the gencerts "
                            + "command): " + certDir);
        }
        if (!Files.exists(csrFile)) {
            throw new IllegalStateException("CSR file not found: " + csrFile);
        }

        final Path out = (outFile != null) ? outFile : defaultOut();

        // -CAcreateserial creates a serial file next to the CA cert if none exists.
        // -copy_extensions copy carries the CSR's extensions, including SubjectAltName, into the
        // issued cert. The -extfile basicConstraints replaces any CA flag requested by the CSR.
        final Path extFile;
        try {
            // The extension file is created inside certDir, the same working directory openssl
            // runs in.
            extFile = Files.createTempFile(certDir, "leaf-ext", ".cnf");
            Files.writeString(extFile, "basicConstraints = critical, CA:FALSE\n", StandardCharsets.US_ASCII);
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to write extension file in " + certDir, e);
        }
        try {
            run(openssl, "x509", "-req",
                    "-in", csrFile.toString(),
                    "-CA", signingCert.toString(),
                    "-CAkey", signingKey.toString(),
                    "-out", out.toString(),
                    "-days", String.valueOf(days),
                    "-CAcreateserial",
                    "-copy_extensions", "copy",
                    "-extfile", extFile.toString());
        } finally {
            try {
                Files.deleteIfExists(extFile);
            } catch (final IOException e) {
                // A failed delete is only logged, so it cannot replace an exception already thrown
                // by the openssl run.
                log.warn("Could not delete {}", extFile, e);
            }
        }

        log.info("Signed certificate written to {}", out.toAbsolutePath());
        // This check runs after the certificate file has been written, so a failure here throws
        // even though the output file already exists.
        runCapture(openssl, "x509", "-in", out.toString(), "-noout", "-subject", "-issuer",
                "-ext", "subjectAltName");
        return out;
    }

    /**
     * Drops only the last extension of the CSR file name and appends "-cert.pem" in certDir. For
     * example, "field-device.csr.pem" becomes "field-device.csr-cert.pem". Because the dot must be
     * past index 0, ".csr" keeps the whole name and becomes ".csr-cert.pem".
     */
    private Path defaultOut() {
        final Path fileNamePath = csrFile.getFileName();
        if (fileNamePath == null) {
            throw new IllegalStateException("CSR path has no file name: " + csrFile);
        }
        final String fileName = fileNamePath.toString();
        final int dot = fileName.lastIndexOf('.');
        final String base = (dot > 0) ? fileName.substring(0, dot) : fileName;
        return certDir.resolve(base + "-cert.pem");
    }

    private void run(final String... command) {
        final ProcessBuilder b = new ProcessBuilder(command);
        b.directory(certDir.toFile());
        // Inheriting the parent's standard streams lets openssl's own messages and errors show on
        // the console while signing.
        b.inheritIO();
        final Process p;
        try {
            p = b.start();
        } catch (final IOException e) {
            throw new IllegalStateException(
                    "Failed to start openssl. Is openssl installed and on PATH? Command: "
                            + String.join(" ", command),
                    e);
        }
        await(p, command);
    }

    private void runCapture(final String... command) {
        final ProcessBuilder b = new ProcessBuilder(command);
        b.directory(certDir.toFile());
        final Process p;
        try {
            p = b.start();
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to start openssl: " + String.join(" ", command), e);
        }
        // Stdout is read to its end before waiting for the process. This keeps the child from
        // stalling on a full output pipe, and each line is logged with an indent.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.info("  {}", line);
            }
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to read openssl output: " + String.join(" ", command), e);
        }
        await(p, command);
    }

    private static void await(final Process process, final String... command) {
        final int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (final InterruptedException e) {
            // The interrupt flag is restored so callers can still see it. The child is then killed
            // so it does not keep running after this call gives up.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IllegalStateException(
                    "Interrupted while waiting for openssl: " + String.join(" ", command), e);
        }
        if (exitCode != 0) {
            throw new IllegalStateException(
                    "openssl exited with code " + exitCode + ": " + String.join(" ", command));
        }
    }

    /**
     * Each recognised option takes the next argument as its value. Any other token throws, with a
     * different message depending on whether it starts with "--". If --cert-dir or --csr is
     * missing, usage is logged and the JVM exits with status 1 before any signing is attempted.
     */
    public static void main(final String[] args) {
        Path certDir = null;
        Path csr = null;
        Path out = null;
        int days = DEFAULT_DAYS;
        String openssl = "openssl";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--cert-dir" -> certDir = Paths.get(args[++i]);
                case "--csr" -> csr = Paths.get(args[++i]);
                case "--out" -> out = Paths.get(args[++i]);
                case "--days" -> days = Integer.parseInt(args[++i]);
                case "--openssl" -> openssl = args[++i];
                default -> {
                    if (args[i].startsWith("--")) {
                        throw new IllegalArgumentException("Unknown option: " + args[i]);
                    }
                    throw new IllegalArgumentException("Unexpected argument: " + args[i]);
                }
            }
        }
        if (certDir == null || csr == null) {
            log.error(
                    "Usage: ScCsrSigner --cert-dir <dir> --csr < file> [--out < file>] [--days N] [--openssl path]");
            System.exit(1);
            return;
        }
        new ScCsrSigner(certDir, csr, out, days, openssl).sign();
    }
}
