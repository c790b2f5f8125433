/*
 * Wraps a CMSAuthenticatedDataOutputStream behind the CMSOutputConnector interface, so an
 * AuthenticatedData layer can be chained with other CMS connectors. Each constructor builds the
 * stream straight away, over either a plain OutputStream or another connector. getOutputStream
 * hands that one stream to the caller, who writes the content into it and then closes it. Argument
 * checks and the digest lookup therefore happen at construction.
 */
package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;

/**
 * CMSOutputConnector for CMS AuthenticatedData
 *
 */

public class CMSAuthenticatedDataOutputConnector implements CMSOutputConnector
{
    /**
     * The one stream made by whichever constructor ran; all content and the final close go through
     * it.
     */
    private CMSAuthenticatedDataOutputStream authOut;
    
    /**
     * No originator info, digest algorithm or attribute sets are passed. The stream rejects a
     * missing authenticated attribute set unless the content type is CMS.id_data, so this form
     * only succeeds for id_data content.
     */
    public CMSAuthenticatedDataOutputConnector(OutputStream out,
                                               Vector recipients,
                                               AlgorithmIdentifier macAlgorithm,
                                               ASN1ObjectID encapContentType,
                                               SecretKey hmacKey, boolean detachEncapContent)
        throws NoSuchAlgorithmException, InvalidInputException
    {
        this(out, null, recipients, macAlgorithm, null, encapContentType, null, null, hmacKey, detachEncapContent);
    }
    
    public CMSAuthenticatedDataOutputConnector(OutputStream out,
                                               OriginatorInfo origInfo,
                                               Vector recipients,
                                               AlgorithmIdentifier macAlgorithm,
                                               AlgorithmIdentifier digestAlgID,
                                               ASN1ObjectID encapContentType,
                                               AttributeSet authenticatedAttribs,
                                               AttributeSet unauthenticatedAttribs,
                                               SecretKey hmacKey, boolean detachEncapContent)
        throws NoSuchAlgorithmException, InvalidInputException
    {
        authOut = new CMSAuthenticatedDataOutputStream(out, origInfo, recipients, macAlgorithm, digestAlgID,
                                                       encapContentType, authenticatedAttribs, unauthenticatedAttribs,
                                                       hmacKey, detachEncapContent);
    }

    /**
     * Same nulls as the OutputStream form, but the output goes into conn's stream, so that outer
     * connector wraps this layer's bytes.
     */
    public CMSAuthenticatedDataOutputConnector(CMSOutputConnector conn, 
                                               Vector recipients,
                                               AlgorithmIdentifier macAlgorithm,
                                               ASN1ObjectID encapContentType,
                                               SecretKey hmacKey, boolean detachEncapContent)
        throws NoSuchAlgorithmException, InvalidInputException
    {
        this(conn, null, recipients, macAlgorithm, null, encapContentType, null, null, hmacKey, detachEncapContent);
    }
    
    public CMSAuthenticatedDataOutputConnector(CMSOutputConnector conn,
                                               OriginatorInfo origInfo,
                                               Vector recipients,
                                               AlgorithmIdentifier macAlgorithm,
                                               AlgorithmIdentifier digestAlgID,
                                               ASN1ObjectID encapContentType,
                                               AttributeSet authenticatedAttribs,
                                               AttributeSet unauthenticatedAttribs,
                                               SecretKey hmacKey, boolean detachEncapContent)
        throws NoSuchAlgorithmException, InvalidInputException
    {
        // Handing over conn rather than its stream makes the stream skip its own ContentInfo
        // header and, on termination, terminate conn's stream too.
        authOut = new CMSAuthenticatedDataOutputStream(conn, origInfo, recipients, macAlgorithm, digestAlgID,
                                                       encapContentType, authenticatedAttribs, unauthenticatedAttribs,
                                                       hmacKey, detachEncapContent);
    }
    
    /**
     * Fixed type of what this connector emits, whatever encapsulated content type was given.
     */
    public ASN1ObjectID getExposedContentType()
    {
        return CMS.id_ct_authData;
    }
    
    /**
     * Returns the same object each time: its first write emits the preface, and closing it writes
     * the MAC and the end markers.
     */
    public OutputStream getOutputStream()
    {
        return authOut;
    }
}
