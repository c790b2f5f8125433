/*
 * Round-trips streamed CMS content of the lengths listed in each parameter source. Every case
 * builds data(n), writes it through write() in uneven pieces, reads it back with readAll and
 * compares the bytes. Encrypted data is also checked across forms: a stream written by the output
 * stream is parsed in memory, and an in-memory encoding is read by the stream reader. The shared
 * KEY is created once, before any case runs.
 */
package oracle.security.crypto.cms;

import static oracle.security.crypto.cms.TestPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import oracle.security.crypto.util.Utils;

/** Streamed content of lengths around the cipher block (8) and the stream buffers (512, 1024). */
class CmsStreamLengthTest
{
    /**
     * Generated once in the static initializer; the checked exception from key() is wrapped so the
     * class fails to initialize instead.
     */
    private static final SecretKey KEY;
    static {
        try { KEY = key("DESede"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Writes in 13-byte pieces, the first byte alone, so block and buffer edges fall mid-write. */
    private static void write(OutputStream out, byte[] d) throws Exception
    {
        // The first byte goes through the single-byte write; for n = 0 nothing is written and only
        // close runs.
        if (d.length > 0)
            out.write(d[0]);
        // For 30 bytes this writes 1, then 13 at offset 1, 13 at offset 14 and the last 3 at
        // offset 27.
        for (int i = 1; i < d.length; i += 13)
            out.write(d, i, Math.min(13, d.length - i));
        // Closing finishes the encoding; the readers below use the bytes only after this.
        out.close();
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 7, 8, 9, 504, 505, 511, 512, 513, 1023, 1024, 1025, 2049})
    void encryptedDataRoundTrips(int n) throws Exception
    {
        byte[] d = data(n);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(new CMSEncryptedDataOutputStream(bos, KEY, CMS.des_ede3_cbc, CMS.id_data), d);
        assertArrayEquals(d, readAll(new CMSEncryptedDataInputStream(in(bos), KEY)));
        // the streamed form is read in memory, and the in-memory form is streamed back
        CMSEncryptedDataContentInfo ed = (CMSEncryptedDataContentInfo)CMSContentInfo.inputInstance(in(bos));
        assertArrayEquals(d, ((CMSDataContentInfo)ed.getEnclosed(KEY)).getData());
        byte[] der = Utils.toBytes(new CMSEncryptedDataContentInfo(new CMSDataContentInfo(d), KEY, CMS.des_ede3_cbc));
        assertArrayEquals(d, readAll(new CMSEncryptedDataInputStream(new ByteArrayInputStream(der), KEY)));
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 8, 511, 1025})
    void envelopedAndSignedRoundTrip(int n) throws Exception
    {
        byte[] d = data(n);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // RC2-CBC is used here instead of 3DES, with Alice as the only recipient.
        write(new CMSEnvelopedDataOutputStream(bos, CMS.rc2_cbc, vector(new CMSKeyTransRecipientInfoSpec(alice))), d);
        assertArrayEquals(d, readAll(new CMSEnvelopedDataInputStream(in(bos), aliceKeys.getPrivate(), alice)));

        bos = new ByteArrayOutputStream();
        write(new CMSSignedDataOutputStream(bos, vector(
            new CMSSignerInfoSpec(aliceKeys.getPrivate(), alice, CMS.sha_1, null, null)), null, null), d);
        CMSSignedDataInputStream sin = new CMSSignedDataInputStream(in(bos));
        assertArrayEquals(d, readAll(sin));
        // Verification comes after readAll, which has consumed the content.
        sin.verifySignature(alice);
    }
}
