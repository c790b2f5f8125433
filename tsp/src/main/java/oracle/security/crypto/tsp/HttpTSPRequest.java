package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownServiceException;

import oracle.security.crypto.util.Utils;

/**
 * 
 * Within an HTTP transport scheme, it is RECOMMENDED that TSA MUST reply using content type
 * <code>application/timestamp-reply</code>. HTTP based transport MUST use the HTTP POST method.
 * 
 * <pre>
 *  POST / HTTP/1.1
 *  Host: server.example.com
 *  Accept: application/timestamp-reply
 *  Content-Type: application/timestamp-query
 *  Content-Length: 44
 * </pre>
 * 
 * 
 */
public class HttpTSPRequest {
	/**
	 * url is set only by the two-argument constructor. A request read from a stream has none, so
	 * getResponse() needs the other constructor.
	 */
	private TSPTimeStampReq request;

	private URL url;

	/**
	 * 
	 * Creates a new instance of this class for the given <code>TSPTimeStampReq</code> and URL.
	 * 
	 * @param request
	 *            The original <tt>TimeStampReq</tt>.
	 * @param url
	 *            The <tt>URL</tt> with an <tt>http</tt> scheme as the Host.
	 */
	public HttpTSPRequest(TSPTimeStampReq request, URL url) {
		this.url = url;
		this.request = request;
	}

	/**
	 * 
	 * Reads an HTTP POST timestamp request from an <tt>InputStream</tt>: the request line, the
	 * headers (which must declare <tt>application/timestamp-query</tt> as content type) and the
	 * DER encoded <tt>TimeStampReq</tt>.
	 * 
	 * @param is
	 *            The <tt>InputStream</tt> to read from.
	 * @throws IOException
	 *             if input fails or the request is invalid.
	 */
	public HttpTSPRequest(InputStream is) throws IOException {
		// The first line must be the request line. Only POST with a path starting at the root is
		// accepted; any other method is rejected.
		String str = readLine(is);
		if (str.startsWith("POST /")) {
			boolean contentTypeVerified = false;
			// Header lines are read up to the blank line that ends the header block. readLine also
			// returns an empty string at end of stream, which ends the loop.
			while (!str.equals("")) {
				str = readLine(is);
				if (str.toLowerCase().startsWith("content-type")) {
					// The value is taken after the 14-character prefix "content-type: ", so
					// exactly one space after the colon is expected. The header name itself
					// matches case-insensitively.
					String contType = str.substring("content-type: ".length());
					if (!contType.equalsIgnoreCase("application/timestamp-query")) {
						throw new InvalidHttpRequestException(new StringBuffer().append(
								"Expected content type 'application/timestamp-query', got '")
								.append(contType).append("'").toString());
					}
					contentTypeVerified = true;
				}
			}
			if (!contentTypeVerified) {
				throw new InvalidHttpRequestException("Content-Type missing");
			}
			// finally, we can now parse the request itself.
			request = new TSPTimeStampReq(is);
		} else {
			throw new InvalidHttpRequestException("HTTP request method not supported");
		}
	}

	/**
	 * This is just a convenience method: it sends a TSPTimeStampReq to a TSA and returns the
	 * response obtained. Error handling (<code>TSPTimeStampResp.getStatus()</code>) must be
	 * performed in the calling object.
	 * 
	 * @param request
	 *            A timestamp request.
	 * @param conn
	 *            An <tt>HttpURLConnection</tt> to a timestamping authority.
	 * @return The <tt>TSPTimeStampResp</tt> decoded from the
	 *         <tt>HttpURLConnection</tt>.
	 * @throws IOException
	 *             if input or output fails.
	 */
	public static TSPTimeStampResp getResponse(TSPTimeStampReq request, HttpURLConnection conn)
			throws IOException {
		sendRequest(request, conn);
		// Any other reply content type yields null. The PKI status inside a returned response is
		// left to the caller.
		if (conn.getContentType().equalsIgnoreCase("application/timestamp-reply")) {
			// getContent() yields a TSPTimeStampResp only when TSPContentHandlerFactory is
			// registered. Otherwise the raw stream is decoded here.
			Object obj = conn.getContent();
			if (obj instanceof InputStream) {
				return new TSPTimeStampResp((InputStream) obj);
			} else if (obj instanceof TSPTimeStampResp) {
				return (TSPTimeStampResp) obj;
			} else {
				throw new UnknownServiceException("TSPTimeStampResp expected");
			}
		}
		return null;
	}

	/**
	 * Sends the timestamp request to the server and waits for the response.
	 * 
	 * @return The response from the server.
	 * @throws IOException
	 *             if an error occurs.
	 */
	public TSPTimeStampResp getResponse() throws IOException {
		HttpURLConnection conn;
		conn = (HttpURLConnection) url.openConnection();
		sendRequest(request, conn);
		if (conn.getContentType().equalsIgnoreCase("application/timestamp-reply")) {
			// getContent() yields a TSPTimeStampResp only when TSPContentHandlerFactory is
			// registered. Otherwise the raw stream is decoded here.
			Object obj = conn.getContent();
			return obj instanceof InputStream ? new TSPTimeStampResp((InputStream) obj)
					: (TSPTimeStampResp) obj;
		}
		return null;
	}

	/**
	 * The original <tt>TSPTimeStampReq</tt>.
	 * 
	 * @return The original <tt>TSPTimeStampReq</tt>.
	 */
	public TSPTimeStampReq getRequest() {
		return request;
	}

	private static void sendRequest(TSPTimeStampReq request, HttpURLConnection conn)
			throws IOException {
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/timestamp-query");
		// Must equal the number of bytes written by Utils.toBytes(request) below.
		conn.setRequestProperty("Content-Length", String.valueOf(request.length()));
		OutputStream os = conn.getOutputStream();
		os.write(Utils.toBytes(request));
		os.flush();
		os.close();
		// Opening the input stream sends the request and reads the status. HttpURLConnection
		// throws IOException here for error status codes.
		conn.getInputStream();
	}

	private String readLine(InputStream is) throws IOException {
		// Reading one byte at a time means nothing past the header block is consumed before
		// TSPTimeStampReq parses the body. Each byte is decoded on its own with the default
		// charset, so only single-byte header text comes through intact. At end of stream the
		// partial line is returned without a terminator.
		byte[] buf = new byte[1];
		String s = new String();
		while (is.read(buf) != -1) {
			s = new StringBuffer().append(s).append(new String(buf)).toString();
			if (s.endsWith("\r\n")) {
				return s.substring(0, s.length() - 2);
			}
		}
		return s;
	}
}
