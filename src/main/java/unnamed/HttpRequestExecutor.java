package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP method executer.
 */
public class HttpRequestExecutor {
	private static final Logger log = Logger.getLogger(HttpRequestExecutor.class);

	private String host;
	private int port;

	private Connection connectionSettings;
	private HttpConnection connection;

	private boolean connected = false;
	private boolean keepAlive = false;

	/**
	 * Used both to write the request line and headers and to parse the status line and headers of
	 * the response.
	 */
	private String charsetName = "ISO8859_1";

	public static final byte CRLF[] = {
		13,
		10
	};

	private volatile boolean executing = false;

	private String username = "";
	private String password = "";
	private DigestAuth digestAuth;
	private DigestAuth proxyDigestAuth;
	private BasicAuth basicAuth;
	private BasicAuth proxyBasicAuth;

	private String proxyHost;

	private int proxyPort;

	private String proxyUser;

	private String proxyPassword;

	private ByteBuf requestBuffer = new ByteBuf(1024);

	private InputStream responseStream = null;
	private boolean responseBodyUnread = false;

	/**
	 * Creates a new HTTP connection.
	 * 
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the port to connect to
	 * @param connectionSettings
	 *            a set of settings to use for the connection
	 */
	public HttpRequestExecutor(String host, int port, Connection connectionSettings) {
		this.host = host;
		this.port = port;
		this.connectionSettings = connectionSettings;
		// Target credentials are read before any proxy settings replace connectionSettings.
		this.username = connectionSettings.getSettings().get(SettingKeys.USER);
		this.password = connectionSettings.getSettings().get(SettingKeys.PASSWORD);

		Connection proxyConnectionSettings = this.connectionSettings.getProxy();
		// With a proxy of the proxy type, connectionSettings is replaced by the proxy's settings.
		// open() then connects to the proxy and keep-alive is read from the proxy settings, while
		// host and port still name the target.
		if (proxyConnectionSettings != null
				&& proxyConnectionSettings.getSettings().getType().byteValue() == SettingKeys.PROXY_TYPE
						.byteValue()) {
			this.connectionSettings = proxyConnectionSettings;

			this.proxyHost = this.connectionSettings.getSettings().get(SettingKeys.HOST);
			// Integer.parseInt throws on a missing or non-numeric port, which fails construction.
			this.proxyPort = Integer.parseInt(this.connectionSettings.getSettings().get(
					SettingKeys.PORT));
			this.proxyUser = this.connectionSettings.getSettings().get(SettingKeys.USER);
			this.proxyPassword = this.connectionSettings.getSettings().get(SettingKeys.PASSWORD);

		}

		// Only the exact value "1" enables keep-alive.
		keepAlive = "1".equals(this.connectionSettings.getSettings().get(SettingKeys.KEEP_ALIVE));
	}

	/**
	 * Has this request a proxy set?
	 * 
	 * @return has the request a proxy set?
	 */
	public boolean hasProxy() {
		// True only when proxy settings were taken over and their host setting is non-null.
		return proxyHost != null;
	}

	/**
	 * Return the host that this executor handles (doesn't block).
	 * 
	 * @return the host connected to
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Return the port that this executor handles (doesn't block).
	 * 
	 * @return the port connected to
	 */
	public int getPort() {
		return port;
	}

	/** Close the connection with this host. */
	public void release() {
		// Close errors are ignored. The field keeps the closed connection, which openConnection
		// closes again before replacing it.
		if (connection != null) {
			connected = false;
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Should the {@link HttpRequestExecutor} keep the connection alive between
	 * calls of {@link #execute(HttpMethod, Task)}? (non-blocking)
	 * 
	 * @return should the {@link HttpRequestExecutor} keep the connection alive?
	 */
	public boolean isKeepAlive() {
		return keepAlive;
	}

	private void resetRequestBuffer() {
		requestBuffer.reset();
	}

	/**
	 * Opens a new connection.
	 * 
	 * <p>
	 * If there is an old connection open, release it first.
	 * </p>
	 * 
	 * @param task
	 *            the task to use for opening
	 * @throws CodedException
	 * @throws IOException
	 */
	private void openConnection(Task task) throws CodedException, IOException {
		// The previous connection is closed first so it is not left open when the field is
		// replaced.
		if (connection != null) {
			connection.close();
		}

		connection = connectionSettings.open(task);

		connected = true;
	}

	/**
	 * Execute a HTTP method.
	 * 
	 * @param method
	 *            the HTTP method to execute
	 * @param task
	 *            the task use to keep track of progress in
	 * @return the result of the request
	 * @throws CodedException
	 */
	public HttpResponse execute(HttpMethod method, Task task)
			throws CodedException {
		// The buffer is shared across calls, so it must start empty for each request.
		resetRequestBuffer();

		executing = true;

		HttpResponse response = new HttpResponse(method, this);
		boolean connectionFailure = false;

		try {
			try {
				// A reused connection still carries the previous response body. It must be
				// drained, or the connection closed, or leftover bytes would be parsed as the next
				// status line.
				if (responseStream != null) {
					// check the old response

					if (log.isDebugEnabled()) {
						log.debug("previous response body found.");
					}

					if (responseBodyUnread) {
						if (log.isDebugEnabled()) {
							log.debug("trying to consume.");
						}

						if (responseStream instanceof ChunkedInputStream) {
							if (log.isDebugEnabled()) {
								log.debug("chunked.");
							}
							// consume remaining stream
							responseStream.close();
						} else if (responseStream instanceof LengthLimitedInputStream) {
							if (log.isDebugEnabled()) {
								log
										.debug("limited length, consuming: "
												+ ((LengthLimitedInputStream) responseStream).remaining());
							}

							// stream with declared length, instead of chunked
							byte buf[] = new byte[1024];
							int len;

							// Reads until end of stream so the connection is positioned at the
							// start of the next response.
							for (len = responseStream.read(buf); len >= 0; len = responseStream
									.read(buf)) {
							}
						} else {
							// Without chunking or a length, the end of the body is unknown, so the
							// connection cannot be reused.
							if (log.isDebugEnabled()) {
								log.debug("normal stream, closing.");
							}

							if (this.connection != null) {
								connection.close();

								this.connected = false;
							}
						}
					} else {
						// responseBodyUnread is false when the previous response asked to close
						// the connection.
						if (log.isDebugEnabled()) {
							log.debug("not trying to consume.");
						}

						// consumed; close
						if (this.connection != null) {
							connection.close();

							this.connected = false;
						}
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("no previous response body");
					}
				}
			} catch (IOException ex) {
				if (log.isErrorEnabled()) {
					log.error("problem reading previous response.", ex);
				}

				// A failure while draining drops the connection; it is reopened below.
				if (this.connection != null) {
					connection.close();

					this.connected = false;
				}
			}

			// Reconnects when draining, an earlier response, or a failure closed the connection.
			if (!connected) {
				openConnection(task);
			}

			if (hasProxy()) {
				// Preemptive Basic auth is used only with keep-alive and a non-empty user name, so
				// credentials go out before any challenge.
				if (proxyBasicAuth == null && isKeepAlive()
						&& this.proxyUser.length() > 0) {
					proxyBasicAuth = new BasicAuth();
				}
			} else {
				if (basicAuth == null && isKeepAlive()
						&& this.username.length() > 0) {
					basicAuth = new BasicAuth();
				}
			}

			// A parsed Digest challenge takes precedence over Basic.
			if (digestAuth != null) {
				final String auth = digestAuth.createAuthorization(username, password,
						method.getUri(), method.getMethodName(), method.getQueryString());
				method.getHeaders().set("Authorization", auth);
			} else if (basicAuth != null) {
				final String auth = basicAuth.createAuthorization(username, password);
				method.getHeaders().set("Authorization", auth);
			}

			if (proxyDigestAuth != null) {
				final String auth = proxyDigestAuth.createAuthorization(proxyUser,
						proxyPassword, method.getUri(), method.getMethodName(), method
								.getQueryString());
				method.getHeaders().set("Proxy-Authorization", auth);
			} else if (proxyBasicAuth != null) {
				final String auth = proxyBasicAuth.createAuthorization(proxyUser,
						proxyPassword);
				method.getHeaders().set("Proxy-Authorization", auth);
			}

			method.writeRequestLine(requestBuffer);

			method.writeHeaders(requestBuffer, charsetName);

			// now for the body

			if (!method.expectsContinue()) {
				// In-memory bodies are appended to the request buffer, so the whole request goes
				// out in one write and can be resent in full after reconnecting.
				if (method.getBody() instanceof byte[]
						|| method.getBody() instanceof ByteReader
						|| method.getBody() instanceof ByteArrayInputStream) {
					method.writeBody(requestBuffer, task);

					// One retry: a kept-alive connection may have been closed by the server. A
					// second failure goes to the IOException handler.
					try {
						connection.getOutputStream().write(requestBuffer.getBuffer(), 0,
								requestBuffer.size());
					} catch (IOException ex) {
						if (log.isDebugEnabled()) {
							log.debugWithCause("first write failed(0)", ex);
						}

						// retry to open a connection

						openConnection(task);

						connection.getOutputStream().write(requestBuffer.getBuffer(), 0,
								requestBuffer.size());
					}

				} else {
					try {
						connection.getOutputStream().write(requestBuffer.getBuffer(), 0,
								requestBuffer.size());
					} catch (IOException ex) {
						if (log.isDebugEnabled()) {
							log.debugWithCause("first write failed(1)", ex);
						}

						// retry to open a connection

						openConnection(task);

						connection.getOutputStream().write(requestBuffer.getBuffer(), 0,
								requestBuffer.size());
					}

					// Streamed bodies are sent after the head and are not covered by the retry.
					method.sendBody(connection.getOutputStream(), task);
				}
			} else {
				// With Expect/Continue only the head is sent here; the body waits for status 100.
				try {
					connection.getOutputStream().write(requestBuffer.getBuffer(), 0,
							requestBuffer.size());
				} catch (IOException ex) {
					if (log.isDebugEnabled()) {
						log.debugWithCause("first write failed(2)", ex);
					}

					// retry to open a connection

					openConnection(task);

					connection.getOutputStream().write(requestBuffer.getBuffer(), 0,
							requestBuffer.size());
				}

			}

			connection.getOutputStream().flush();

			// Cleared after sending so the buffer does not hold the request between calls.
			requestBuffer.reset();

			response.readStatusLine(connection.getInputStream(), charsetName);
			response.readHeaders(connection.getInputStream(), charsetName);

			// The challenge is stored and the response returned. The request itself is not
			// repeated here, so the caller must execute again to send credentials.
			if (response.getStatusCode() == 401) {
				// an authorisation request!
				if (username == null || password == null
						|| username.length() == 0) {
					throw new CodedException(76,
							"Auth required, but no credentials given!");
				}

				String method_digest = null,
				method_basic = null;

				// make a list of authorization methods

				for (int i = 0; i < 50; i++) {
					final String methods = response.getHeaders()
							.get("www-authenticate", i);
					if (methods == null)
						break;

					if (methods.startsWith("Digest")) {
						method_digest = methods;
					} else if (methods.startsWith("Basic")) {
						method_basic = methods;
					}
				}

				if (method_digest == null && method_basic == null)
					// didn't found any supported method
					throw new CodedException(76,
							"No supported authentication method found!");

				if (method_digest != null) {
					// Digest!

					digestAuth = new DigestAuth();
					digestAuth.parseChallenge(method_digest);
				} else {
					basicAuth = new BasicAuth();
				}

				// The body is not read. Setting connectionFailure makes the finally block close
				// the connection, so the next call reconnects.
				if (response.hasCloseConnection()) {
					connectionFailure = true;

					return response;
				}
				
				// Sets up the body stream so the next call can drain it and reuse the connection.
				this.readResponseBody(response);

				return response;
			} else if (response.getStatusCode() == 407) {
				// an authorisation request!
				if (this.proxyUser == null || proxyPassword == null
						|| this.proxyUser.length() == 0) {
					throw new CodedException(76,
							"Proxy auth required, but no credentials given!");
				}

				String method_digest = null,
				method_basic = null;

				// make a list of authorization methods

				for (int i = 0; i < 50; i++) {
					final String methods = response.getHeaders()
							.get("proxy-authenticate", i);
					if (methods == null)
						break;

					if (methods.startsWith("Digest")) {
						method_digest = methods;
					} else if (methods.startsWith("Basic")) {
						method_basic = methods;
					}
				}

				if (method_digest == null && method_basic == null)
					// didn't found any supported method
					throw new CodedException(76,
							"No supported authentication method found!");

				if (method_digest != null) {
					// Digest!

					proxyDigestAuth = new DigestAuth();
					proxyDigestAuth.parseChallenge(method_digest);
				} else {
					proxyBasicAuth = new BasicAuth();
				}

				if (response.hasCloseConnection()) {
					connectionFailure = true;

					return response;
				}
				
				this.readResponseBody(response);

				return response;
			} else if (method.expectsContinue()) {
				if (response.getStatusCode() != 100) {
					throw new CodedException(76, "Expect/Continue failed: "
							+ method.getUri());
				}

				// send the body to the server

				method.sendBody(connection.getOutputStream(), task);

				connection.getOutputStream().flush();

				// read the next status-line

				response.readStatusLine(connection.getInputStream(), charsetName);

				response.readHeaders(connection.getInputStream(), charsetName);
			}

			// start reading the body

			this.readResponseBody(response);
		} catch (IOException ex) {
			ex.printStackTrace();
			log
					.error("method err: " + method.getUri(),
							ex);
			connectionFailure = true;

			throw new CodedException(76,
					"Method failed: "
							+ method.getUri(), ex);
		} catch (CodedException ex) {
			log
					.error("method err: " + method.getUri(),
							ex);
			connectionFailure = true;

			throw new CodedException(76,
					"Method failed: "
							+ method.getUri(), ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			log
					.error("method err: " + method.getUri(),
							ex);
			connectionFailure = true;

			throw new CodedException(76,
					"Method failed: "
							+ method.getUri(), ex);
		} finally {
			// Runs on every exit path, including the early returns for auth challenges.
			executing = false;

			if (connectionFailure) {
				if (connection != null) {
					try {
						connection.close();
					} catch (IOException e) {
					}

					// The stream is forgotten only when a connection existed, so the next call
					// will not try to drain a closed connection.
					responseStream = null;
				}

				connected = false;
			}
		}

		return response;
	}

	private void readResponseBody(final HttpResponse response)
			throws IOException, CodedException {
		boolean chunked = false;

		// The comparison is exact and case-sensitive; any other value is treated as not chunked.
		if (response.getHeaders().contains("Transfer-Encoding")
				&& response.getHeaders().get("Transfer-Encoding").equals(
						"chunked"))
			chunked = true;

		boolean expectBody = true;

		// With a close request the body is still exposed, but the connection is marked not to be
		// reused.
		if (response.hasCloseConnection())
			expectBody = false;

		if (chunked) {
			response.setBodyStream(new ChunkedInputStream(connection.getInputStream(), null));
		} else {
			int len = -1;

			if (response.getHeaders().contains("content-length"))
				len = Integer.parseInt(response.getHeaders().get(
						"content-length"));

			// Without content-length, the raw stream is used and the body ends when the server
			// closes.
			if (len >= 0) {
				response.setBodyStream(new LengthLimitedInputStream(connection.getInputStream(),
						len, true, !expectBody));
			} else {
				response.setBodyStream(connection.getInputStream());
			}

			if (!expectBody) {
				connected = false;
			}
		}

		// gzip encoded stuff!

		if (response.getHeaders().contains("Content-Encoding")
				&& response.getHeaders().get("Content-Encoding")
						.toLowerCase().indexOf("gzip") != -1) {
			if (log.isDebugEnabled()) {
				log.debug("gzip response");
			}

			response.setBodyStream(new DecodingInputStream(response
					.getBodyStream()));
		}

		// Tells the next execute to drain this body rather than close the connection.
		responseBodyUnread = expectBody;
		responseStream = response.getBodyStream();
	}

	/* characters that don't get encoded */
	protected static final CharSet safeChars = new CharSet(256);

	static {
		// stuff that doesn't get encoded, common "safe" chars
		for (int i = 'a'; i <= 'z'; i++)
			safeChars.add(i);
		for (int i = 'A'; i <= 'Z'; i++)
			safeChars.add(i);
		for (int i = '0'; i <= '9'; i++)
			safeChars.add(i);

		// Besides ASCII letters and digits, only these five punctuation characters stay unencoded.
		safeChars.add('/');
		safeChars.add('-');
		safeChars.add('_');
		safeChars.add('.');
		safeChars.add('*');

	}
}
