/*
 * Models a CMP message (a header, one body, and optional protection and extra certificates) and
 * moves it to and from DER. A message is either built from sender, recipient and body, with pvno
 * left at 2, or read by input. input decodes each field and also keeps the whole read sequence in
 * contents. output and length both go through toASN1, which returns contents when set and
 * otherwise builds a sequence of header and body and caches it. The getters hand back the stored
 * objects themselves, arrays and vectors included, not copies.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeTypeAndValueList;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cmp.attribute.InfoTypeAndValue;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Utils;

/**
 * The CMP message: a header, one body, and optional protection and extra
 * certificates.
 *
 * <pre>
 * PKIMessage ::= SEQUENCE {
 *         header           PKIHeader,
 *         body             PKIBody,
 *         protection   [0] PKIProtection OPTIONAL,
 *         extraCerts   [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL }
 *
 * PKIHeader ::= SEQUENCE {
 *         pvno                INTEGER,
 *         sender              GeneralName,
 *         recipient           GeneralName,
 *         messageTime     [0] GeneralizedTime         OPTIONAL,
 *         protectionAlg   [1] AlgorithmIdentifier     OPTIONAL,
 *         senderKID       [2] KeyIdentifier           OPTIONAL,
 *         recipKID        [3] KeyIdentifier           OPTIONAL,
 *         transactionID   [4] OCTET STRING            OPTIONAL,
 *         senderNonce     [5] OCTET STRING            OPTIONAL,
 *         recipNonce      [6] OCTET STRING            OPTIONAL,
 *         freeText        [7] PKIFreeText             OPTIONAL,
 *         generalInfo     [8] SEQUENCE SIZE (1..MAX) OF
 *                                 InfoTypeAndValue    OPTIONAL }
 * </pre>
 *
 * @see PKIMessageBody
 */
public class PKIMessage implements ASN1Object {

    /**
     * Stays 2 for messages made by the first constructor; input overwrites it with the decoded
     * header value.
     */
    private int                 pvno = 2;
    private GeneralName         sender;
    private GeneralName         recipient;
    private Date                messageTime;
    private AlgorithmIdentifier protectionAlg;
    private byte[]              senderKID;
    private byte[]              recipKID;
    private byte[]              transactionID;
    private byte[]              senderNonce;
    private byte[]              recipNonce;
    private Vector              freeText;
    private AttributeTypeAndValueList generalInfo;
    /**
     * On input the concrete subclass is picked from the body's own PKIBody tag; on output the body
     * writes itself under that tag.
     */
    private PKIMessageBody      body;

    /**
     * Kept as read; the optional header fields, protection and extraCerts are only written back
     * through the cached encoding of a message that was read.
     */
    private ASN1Object          protection;
    private ASN1Object          extraCerts;

    /**
     * Set to the read sequence by input, or built once by toASN1. Only update clears it, and
     * update is called only at the start of input.
     */
    private transient ASN1Object   contents;

    /**
     * Makes a cmp2000 message with the given header names and body.
     */
    public PKIMessage(GeneralName sender, GeneralName recipient,
        PKIMessageBody body) {
        // The optional header fields stay null and pvno keeps 2, so the encoding toASN1 builds for
        // this message holds only pvno, sender, recipient and body.
        this.sender = sender;
        this.recipient = recipient;
        this.body = body;
    }

    public PKIMessage(InputStream is)
        throws IOException {
        // Every field, pvno included, comes from the stream.
        input(is);
    }

    public int getPvno() { return pvno; }
    public GeneralName getSender() { return sender; }
    public GeneralName getRecipient() { return recipient; }
    public Date getMessageTime() { return messageTime; }
    public AlgorithmIdentifier getProtectionAlg() { return protectionAlg; }
    public byte[] getSenderKID() { return senderKID; }
    public byte[] getRecipKID() { return recipKID; }
    public byte[] getTransactionID() { return transactionID; }
    public byte[] getSenderNonce() { return senderNonce; }
    public byte[] getRecipNonce() { return recipNonce; }
    /** Returns the free text Strings, or null. */
    public Vector getFreeText() { return freeText; }
    /** Returns the list of {@link InfoTypeAndValue}, or null. */
    public AttributeTypeAndValueList getGeneralInfo() { return generalInfo; }
    public PKIMessageBody getBody() { return body; }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("{ header = { pvno = " + pvno);
        s.append(", sender = " + sender);
        s.append(", recipient = " + recipient);
        if (messageTime != null)
            s.append(", messageTime = " + messageTime);
        if (protectionAlg != null)
            s.append(", protectionAlg = " + protectionAlg);
        // Of the byte-array fields only transactionID is printed, as hex; the key IDs, nonces and
        // extraCerts are left out.
        if (transactionID != null)
            s.append(", transactionID = " + Utils.toHexString(transactionID));
        if (freeText != null)
            s.append(", freeText = " + Utils.toString(freeText));
        if (generalInfo != null)
            s.append(", generalInfo = " + generalInfo);
        s.append(" }, body = " + body);
        if (protection != null)
            s.append(", protection = " + protection);
        s.append(" }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        // Drops any cached encoding, which the next line replaces with the sequence just read, so
        // a later output writes that read sequence rather than a rebuilt header.
        update();

        contents = new ASN1Sequence(is);
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        // Clears the optional header fields so that a reused instance keeps none from an earlier
        // read; a field absent from the stream then reads as null.
        messageTime = null;
        protectionAlg = null;
        senderKID = recipKID = transactionID = senderNonce = recipNonce = null;
        freeText = null;
        generalInfo = null;

        ASN1SequenceInputStream hsis = new ASN1SequenceInputStream(sis);
        // pvno, sender and recipient are required and come first, in this order, before any tagged
        // field.
        pvno = ASN1Integer.inputValue(hsis).intValue();
        sender = new GeneralName(hsis);
        recipient = new GeneralName(hsis);
        // The optional header fields are explicitly tagged [0] to [8].
        while (hsis.hasMoreData()) {
            // Each optional field is opened as an explicit wrapper carrying its own tag. For
            // example, a senderNonce arrives as [5] around an OCTET STRING, and cis.terminate
            // below closes that wrapper before the next tag is peeked.
            int tag = hsis.getCurrentTag();
            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(hsis, tag);
            switch (tag) {
            case 0: messageTime = ASN1Date.inputValue(cis); break;
            case 1: protectionAlg = new AlgorithmIdentifier(cis); break;
            case 2: senderKID = ASN1OctetString.inputValue(cis); break;
            case 3: recipKID = ASN1OctetString.inputValue(cis); break;
            case 4: transactionID = ASN1OctetString.inputValue(cis); break;
            case 5: senderNonce = ASN1OctetString.inputValue(cis); break;
            case 6: recipNonce = ASN1OctetString.inputValue(cis); break;
            // An empty freeText sequence gives an empty Vector, not null.
            case 7:
                freeText = new Vector();
                ASN1SequenceInputStream tsis = new ASN1SequenceInputStream(cis);
                while (tsis.hasMoreData())
                    freeText.addElement(ASN1String.inputValue(tsis));
                tsis.terminate();
                break;
            case 8:
                generalInfo = new AttributeTypeAndValueList();
                ASN1SequenceInputStream gsis = new ASN1SequenceInputStream(cis);
                while (gsis.hasMoreData())
                    generalInfo.addAttribute(InfoTypeAndValue.inputInstance(gsis));
                gsis.terminate();
                break;
            default:
                // A tag above 8 stops the read with a format error instead of being skipped.
                throw new ASN1FormatException("Unexpected PKIHeader tag: " + tag);
            }
            cis.terminate();
        }
        hsis.terminate();

        // Reads one explicitly tagged PKIBody and returns the subclass for that tag, so for
        // example tag 7 yields a KeyUpdateRequest.
        body = PKIMessageBody.inputInstance(sis);

        // protection is taken only when the next element has tag 0, and extraCerts takes whatever
        // element remains after that. So a message carrying only [1] extraCerts skips protection
        // and fills extraCerts. Both are kept undecoded.
        protection = null;
        extraCerts = null;
        if (sis.hasMoreData() && sis.getCurrentTag() == 0)
            protection = ASN1Utils.inputASN1Object(sis);
        if (sis.hasMoreData())
            extraCerts = ASN1Utils.inputASN1Object(sis);
        sis.terminate();
    }

    public void output(OutputStream os)
        throws IOException {
        // Writes the cached sequence, so a message that was read is written back from the sequence
        // input kept rather than from its decoded fields.
        toASN1().output(os);
    }

    public int length() {
        return toASN1().length();
    }

    private ASN1Object toASN1() {
        // Built only on first use and then reused; pvno is written at its value when the sequence
        // is built.
        if (contents == null) {
            ASN1Sequence header = new ASN1Sequence();
            header.addElement(new ASN1Integer(pvno));
            header.addElement(sender);
            header.addElement(recipient);

            ASN1Sequence seq = new ASN1Sequence();
            seq.addElement(header);
            seq.addElement(body);
            contents = seq;
        }
        return contents;
    }

    private void update() {
        contents = null;
    }
}
