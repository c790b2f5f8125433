/*
 * STAND-IN: a minimal RFC 3161 time-stamping authority for tests and examples only; it is not
 * part of the library and not a real TSA. It answers POSTed application/timestamp-query requests
 * on a loopback port with application/timestamp-reply responses made by BouncyCastle.
 */
package tsa;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in time-stamping authority. Tokens are signed SHA1withRSA with a SHA-1 digest, so they
 * carry the version-1 signingCertificate attribute; each has a fresh random serial number and the
 * current time. Only the policy {@link #POLICY} is accepted (a request naming another policy gets a
 * rejection response with failInfo unacceptedPolicy); an unreadable request gets badDataFormat.
 *
 * <pre>
 * java -cp CLASSPATH tsa.TimeStampServer PORT KEYSTORE.p12 PASSWORD
 * </pre>
 * The PKCS#12 keystore holds one private key entry whose certificate has a critical extended key
 * usage timeStamping.
 */
public class TimeStampServer {

    /** The TSA policy this stand-in issues tokens under. */
    public static final String POLICY = "1.2.3.4.1";

    private final HttpServer server;
    private final TimeStampTokenGenerator tokens;
    private final SecureRandom random = new SecureRandom();

    private TimeStampServer(int port, PrivateKey key, X509Certificate cert) throws Exception {
        tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA1withRSA", key, cert),
                new JcaDigestCalculatorProviderBuilder().build()
                        .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier(POLICY));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a stand-in TSA on 127.0.0.1 in this process.
     *
     * @param port the port, or 0 for any free port
     * @param key the TSA's RSA signing key
     * @param cert the TSA's certificate (critical extended key usage timeStamping)
     */
    public static TimeStampServer start(int port, PrivateKey key, X509Certificate cert)
            throws Exception {
        return new TimeStampServer(port, key, cert);
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to POST requests to. */
    public String getURL() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            // A fresh generator per request: BouncyCastle's keeps failure bits between calls.
            TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokens,
                    TSPAlgorithms.ALLOWED, Collections.singleton(POLICY));
            TimeStampResponse resp;
            try {
                resp = generator.generate(new TimeStampRequest(body),
                        new BigInteger(64, random), new Date());
            } catch (IOException | RuntimeException e) {
                resp = generator.generateFailResponse(PKIStatus.REJECTION,
                        PKIFailureInfo.badDataFormat, "bad request: " + e.getMessage());
            }
            byte[] out = resp.getEncoded();
            ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        in.transferTo(bos);
        return bos.toByteArray();
    }

    /**
     * Runs the stand-in TSA until the process is stopped.
     * Arguments: PORT KEYSTORE.p12 PASSWORD.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java tsa.TimeStampServer PORT KEYSTORE.p12 PASSWORD");
            System.exit(2);
        }
        char[] password = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, password);
        }
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias)) {
                TimeStampServer s = start(Integer.parseInt(args[0]),
                        (PrivateKey) ks.getKey(alias, password),
                        (X509Certificate) ks.getCertificate(alias));
                System.out.println("stand-in TSA listening on " + s.getURL());
                return;
            }
        }
        System.err.println("no private key entry in " + args[1]);
        System.exit(1);
    }
}
