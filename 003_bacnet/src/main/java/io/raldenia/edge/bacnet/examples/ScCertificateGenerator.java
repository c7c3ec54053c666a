/*
 * Builds a small BACnet/SC test PKI by running the openssl command-line tool: a self-signed EC
 * P-256 root, a signing CA issued by that root, and a certificate for one named node issued by the
 * signing CA. generate() creates the output directory, reuses the four CA files when all of them
 * exist, and otherwise creates a new root and a new signing CA. It then always issues a fresh node
 * key and certificate. Every openssl call goes through run(), which turns a start failure, an
 * interrupt or a non-zero exit into an IllegalStateException and so stops the steps that would
 * need its files.
 */
package io.raldenia.edge.bacnet.examples;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScCertificateGenerator {
    private static final Logger log = LoggerFactory.getLogger(ScCertificateGenerator.class);

    private static final int DEFAULT_DAYS = 365;

    private final Path outputDir;

    private final String nodeName;

    private final int days;

    private final String openssl;

    public ScCertificateGenerator(final Path outputDir, final String nodeName, final int days, final String openssl) {
        // The path is made absolute because run() starts openssl inside outputDir, so a relative
        // path such as out/root-key.pem would be resolved against that directory a second time.
        this.outputDir = Objects.requireNonNull(outputDir, "outputDir cannot be null").toAbsolutePath();
        this.nodeName = Objects.requireNonNull(nodeName, "nodeName cannot be null");
        // Not range-checked; passed as -days to every certificate this instance issues.
        this.days = days;
        this.openssl = Objects.requireNonNull(openssl, "openssl cannot be null");
    }

    public void generate() {
        try {
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create output directory: " + outputDir, e);
        }

        Path rootKey = outputDir.resolve("root-key.pem");
        Path rootCert = outputDir.resolve("root-cert.pem");
        Path signingKey = outputDir.resolve("signing-key.pem");
        Path signingCert = outputDir.resolve("signing-cert.pem");
        Path nodeKey = outputDir.resolve(nodeName + "-key-pkcs8.pem");
        Path nodeCert = outputDir.resolve(nodeName + "-cert.pem");

        // Reuse an existing CA so re-running only (re)issues this node's certificate.
        if (Files.exists(rootKey) && Files.exists(rootCert) && Files.exists(signingKey) && Files.exists(signingCert)) {
            log.info("Reusing existing CA in {} (root-cert.pem, signing-cert.pem)", outputDir);
        } else {
            // The root must exist first because the signing CA is signed with rootKey and
            // rootCert. If only some CA files exist, both levels are regenerated and any partial
            // files are overwritten.
            generateRoot(rootKey, rootCert);
            generateSigningCa(rootKey, rootCert, signingKey, signingCert);
        }
        // Runs on every call, so an earlier key and certificate for the same node name are
        // replaced.
        generateNode(signingKey, signingCert, nodeKey, nodeCert);

        log.info("Generated BACnet/SC PKI in {}", outputDir.toAbsolutePath());
        log.info("  Root CA:       {}", rootCert);
        log.info("  Signing CA:    {}", signingCert);
        log.info("  Node key:      {}", nodeKey);
        log.info("  Node cert:     {}", nodeCert);
    }

    private void generateRoot(final Path key, final Path cert) {
        // -nodes writes the key unencrypted, and -x509 makes the request a self-signed certificate
        // instead of a CSR.
        run(openssl, "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-keyout", key.toString(), "-out",
            cert.toString(), "-days", String.valueOf(days), "-nodes", "-subj", "/CN=bacnet-sc-root", "-addext",
            "basicConstraints=critical,CA:TRUE");
    }

    private void generateSigningCa(
        final Path rootKey,
        final Path rootCert,
        final Path key,
        final Path cert
    ) {
        Path csr = outputDir.resolve("signing.csr");
        run(openssl, "req", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-keyout", key.toString(), "-out", csr.toString(),
            "-nodes", "-subj", "/CN=bacnet-sc-signing-ca");
        // pathlen:0 lets this CA sign end-entity certificates but no further CA below it.
        run(openssl, "x509", "-req", "-in", csr.toString(), "-CA", rootCert.toString(), "-CAkey", rootKey.toString(), "-out",
            cert.toString(), "-days", String.valueOf(days), "-CAcreateserial", "-extfile",
            writeExtensionFile("basicConstraints=critical,CA:TRUE,pathlen:0\n").toString());
        deleteQuietly(csr);
    }

    private void generateNode(
        final Path signingKey,
        final Path signingCert,
        final Path key,
        final Path cert
    ) {
        Path csr = outputDir.resolve(nodeName + ".csr");
        // The node key is generated separately with genpkey, and req then signs the CSR with that
        // existing key.
        run(openssl, "genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-out", key.toString());
        run(openssl, "req", "-new", "-key", key.toString(), "-out", csr.toString(), "-subj", "/CN=" + nodeName);

        // For nodeName "hub1" this gives subjectAltName=DNS:hub1,DNS:localhost,IP:127.0.0.1.
        String san = "subjectAltName=DNS:" + nodeName + ",DNS:localhost,IP:127.0.0.1";
        run(openssl, "x509", "-req", "-in", csr.toString(), "-CA", signingCert.toString(), "-CAkey", signingKey.toString(), "-out",
            cert.toString(), "-days", String.valueOf(days), "-CAcreateserial", "-extfile", writeExtensionFile(san).toString());

        // Reached only when every openssl step succeeded, because run() throws before this on any
        // failure.
        deleteQuietly(csr);
    }

    private Path writeExtensionFile(final String content) {
        try {
            // A single ext.cnf is overwritten on each call, so it is written immediately before
            // the x509 command that reads it. It is left on disk afterwards.
            Path file = outputDir.resolve("ext.cnf");
            Files.writeString(file, content, StandardCharsets.UTF_8);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write extension file", e);
        }
    }

    private static void deleteQuietly(final Path path) {
        try {
            // A failed delete is only logged at debug level, so a leftover CSR never fails
            // generation.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.debug("Could not delete temporary file {}", path, e);
        }
    }

    private void run(final String... command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(outputDir.toFile());
        // Shares this process's streams, so openssl output reaches the console and no unread pipe
        // can block waitFor().
        builder.inheritIO();
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to start openssl. Is openssl installed and on PATH? Command: "
                + String.join(" ", command), e);
        }
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and kills the child so no openssl process keeps writing
            // files after the failure.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IllegalStateException("Interrupted while waiting for openssl: " + String.join(" ", command), e);
        }
        if (exitCode != 0) {
            throw new IllegalStateException("openssl exited with code " + exitCode + ": " + String.join(" ", command));
        }
    }

    public static void main(final String[] args) {
        int days = DEFAULT_DAYS;
        String openssl = "openssl";
        List<String> positional = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--days".equals(arg)) {
                // ++i consumes the next argument as the value. A trailing --days with no value
                // throws ArrayIndexOutOfBoundsException, and a non-number throws
                // NumberFormatException. For example, "--days 30 out hub1" gives days=30 and
                // positional [out, hub1].
                days = Integer.parseInt(args[++i]);
            } else if ("--openssl".equals(arg)) {
                openssl = args[++i];
            } else if (arg.startsWith("--")) {
                throw new IllegalArgumentException("Unknown option: " + arg);
            } else {
                positional.add(arg);
            }
        }
        // Exactly two positional arguments are required: the output directory, then the node name.
        if (positional.size() != 2) {
            log.error("Usage: ScCertificateGenerator [--days N] [--openssl path] <output-dir> <node-name>");
            System.exit(1);
            return;
        }
        Path outputDir = Path.of(positional.get(0));
        String nodeName = positional.get(1);
        new ScCertificateGenerator(outputDir, nodeName, days, openssl).generate();
    }
}
