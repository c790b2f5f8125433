package oracle.security.crypto.tsp;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * The <tt>TSPContentHandlerFactory</tt> generates <tt>ContentHandlers</tt> based on the MIME type of the
 * content. The MIME types are defined in TSP and are:
 * <ul>
 * <li><tt>application/timestamp-query</tt>
 * <li><tt>application/timestamp-reply</tt>
 * </ul>
 * The application MUST register the <tt>TSPContentHandlerFactory</tt> with
 * <tt>URLConnection.setContentHandlerFactory()</tt> before the requested URL is sent to a
 * timestamping server via the URLConnection API.
 * 
 * <br> usage:
 * 
 * <pre>
 * 
 * URL tsaURL = new URL(&quot;http://some_tsa.example.com&quot;);
 * URLConnection conn = tsaURL.openConnection();
 * ContentHandlerFactory factory = new TSPContentHandlerFactory();
 * URLConnection.setContentHandlerFactory(factory);
 * conn.setAllowUserInteraction(true); // if you need to interact with user
 * conn.setRequestProperty(&quot;Content-Type&quot;, &quot;application/timestamp-query&quot;);
 * conn.setRequestProperty(&quot;Content-Length&quot;, String.valueOf(tsReq.length()));
 * conn.setDoOutput(true);
 * 
 * //connect to URL by getting an outputstream after setting parameters
 * OutputStream os = conn.getOutputStream();
 * os.write(Utils.toBytes(tsReq));
 * os.flush();
 * os.close();
 *  
 * // get the time stamp token returned from the server as an object by using 
 * // getContent() on the URLConnection (returns TSPTimeStampResp)
 * //
 * // Note that the server may return an exception in the HTTP header:
 * // for example, if the wrong content-type is set or if request is wrong.
 * // These exceptions must be handled appropriately by the application:
 * // e.g.:
 * if (conn.getInputStream() != null) {
 * 	TSPTimeStampResp tsRes = (TSPTimeStampResp) conn.getContent();
 * 	//process tsRes
 * }
 * </pre>
 * 
 * 
 * <br>
 * <br>
 * The server <b>must</b> set the <tt>Content-Type</tt> in the response to
 * <tt>application/timestamp-reply</tt>. The <tt>getContent</tt> method of the
 * <code>URLConnection</code> will return a valid <tt>TSPTimeStampResp</tt> object. The
 * status of the response must be tested by the caller:
 * 
 * <pre>
 * 
 * TSPTimeStampResp tsRes;
 * ...
 * // Send request
 * ...
 * tsRes = (TSPTimeStampResp) conn.getContent();
 * if (tsRes.getStatus().getStatus() == PKIStatusInfo.Status.GRANTED) {
 * 	//process tsRes
 * } else {
 * 	//process alternate outcome
 * }
 * </pre>
 * 
 * 
 */
public class TSPContentHandlerFactory implements ContentHandlerFactory {

	/**
	 * Holds no state. URLConnection accepts a factory only once per JVM; a second
	 * setContentHandlerFactory call throws an Error.
	 */
	public TSPContentHandlerFactory() {
	}

	public ContentHandler createContentHandler(String mimetype) {
		// MIME types match exactly and case-sensitively, so a type carrying parameters or
		// different case gets no handler here.
		if (mimetype.equals("application/timestamp-query")) {
			return new TSPRequestContentHandler();
		} else if (mimetype.equals("application/timestamp-reply")) {
			return new TSPResponseContentHandler();
		} else {
			// Returning null lets URLConnection fall back to its default handler lookup for other
			// types.
			return null;
		}
	}

	static class TSPResponseContentHandler extends ContentHandler {
		/**
		 * @throws IOException
		 *             if input fails, or an illegal value is found.
		 */
		public Object getContent(URLConnection urlc) throws IOException {
			// Consumes the connection's input stream. HttpTSPRequest.getResponse() relies on this
			// handler to get a TSPTimeStampResp from getContent.
			return new TSPTimeStampResp(urlc.getInputStream());
		}
	}

	static class TSPRequestContentHandler extends ContentHandler {
		/**
		 * @throws IOException
		 *             if input fails.
		 */
		public Object getContent(URLConnection urlc) throws IOException {
			// Used on the receiving side, when a body arrives with content type
			// application/timestamp-query.
			return new TSPTimeStampReq(urlc.getInputStream());
		}
	}
}
