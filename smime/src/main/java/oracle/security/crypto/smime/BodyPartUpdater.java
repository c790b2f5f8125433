package oracle.security.crypto.smime;

import java.io.IOException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Brings the Content-Type and Content-Transfer-Encoding headers of a
 * <code>MimeBodyPart</code> up to date with its content, as JavaMail does
 * for a message when it is saved. A header that is present is kept; a
 * missing one is set from the part's data handler. The parts of a
 * multipart content are brought up to date the same way. The work is done
 * by the constructor.
 */
class BodyPartUpdater
{
    /**
     * Update the headers of the given body part.
     *
     * @param bodyPart the body part to update.
     * @exception MessagingException Occurs while manipulating the body part
     */
    BodyPartUpdater(MimeBodyPart bodyPart) throws MessagingException
    {
        DataHandler dh = bodyPart.getDataHandler();
        // With a null delimiter, only the first Content-Type header is returned.
        String type = bodyPart.getHeader("Content-Type", null);
        if (type == null)
        {
            // A missing type is taken from the data handler and written back, so the parse below
            // always has a value.
            type = dh.getContentType();
            bodyPart.setHeader("Content-Type", type);
        }

        ContentType ct = new ContentType(type);
        // For a multipart, only the inner parts are updated. The container itself gets no transfer
        // encoding.
        if (ct.match("multipart/*"))
        {
            try
            {
                Object content = dh.getContent();
                if (content instanceof MimeMultipart)
                {
                    MimeMultipart mmp = (MimeMultipart) content;
                    for (int i = 0; i < mmp.getCount(); i++)
                    {
                        // Parts that are not MimeBodyPart are left as they are.
                        if (mmp.getBodyPart(i) instanceof MimeBodyPart)
                            new BodyPartUpdater((MimeBodyPart) mmp.getBodyPart(i));
                    }
                }
            }
            catch (IOException ex)
            {
                // The IOException is kept as the cause, so the original stack trace is not lost.
                throw new MessagingException(ex.toString(), ex);
            }
        }
        // composite types carry no transfer encoding of their own
        else if (!ct.match("message/rfc822") &&
                 bodyPart.getHeader("Content-Transfer-Encoding", null) == null)
        {
            // The encoding is chosen by JavaMail from the handler's data. An existing header is
            // never replaced.
            bodyPart.setHeader("Content-Transfer-Encoding", MimeUtility.getEncoding(dh));
        }
    }
}
