// Stand-in for the app's backend server (HTTP API + XMPP): the TLS certificate of its XMPP side.
// It makes a self-signed certificate for localhost / 127.0.0.1 with the JDK's keytool the first
// time it is needed, in <tmp>/klassroom-stand-in/, and keeps it there for later starts. The app's
// JVM trusts it through the trust store written beside it (javax.net.ssl.trustStore, see
// StandInServer.useInThisJvm).
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {

    static final String PASSWORD = "changeit";
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "klassroom-stand-in");
    private static SSLContext context;

    private Tls() {
    }

    static File trustStore() {
        ensureCertificate();
        return new File(DIR, "truststore.p12");
    }

    static synchronized SSLContext serverContext() {
        if (context == null) {
            ensureCertificate();
            try (InputStream in = new FileInputStream(new File(DIR, "keystore.p12"))) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, PASSWORD.toCharArray());
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, PASSWORD.toCharArray());
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(factory.getKeyManagers(), null, null);
                context = tls;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in TLS certificate", e);
            }
        }
        return context;
    }

    private static synchronized void ensureCertificate() {
        if (new File(DIR, "truststore.p12").isFile()) return;
        try {
            // Made in a directory of its own, then moved into place whole, so that two servers
            // starting at once never read a half-written key store.
            File work = Files.createTempDirectory("klassroom-stand-in-").toFile();
            File keystore = new File(work, "keystore.p12");
            File cert = new File(work, "standin.cer");
            keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + StandInServer.DOMAIN, "-ext", "SAN=dns:" + StandInServer.DOMAIN + ",ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "stand-in", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", new File(work, "truststore.p12").getPath(), "-storepass", PASSWORD);
            try {
                Files.move(work.toPath(), DIR.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException alreadyThere) {
                for (File f : work.listFiles()) f.delete();
                work.delete();
                if (!new File(DIR, "truststore.p12").isFile()) throw alreadyThere;
            }
            StandInServer.log("made a TLS certificate for " + StandInServer.DOMAIN + " in " + DIR);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in TLS certificate", e);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }
}
