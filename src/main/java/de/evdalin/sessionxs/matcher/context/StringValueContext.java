package de.evdalin.sessionxs.matcher.context;

/**
 * Session matching context holding a single string value, such as the client
 * IP address or a request header value the session was created with.
 */
public class StringValueContext implements SessionMatcherContext {

	private static final long serialVersionUID = 1L;

	private final String value;

	/**
	 * Creates a context holding the given value.
	 *
	 * @param value
	 *            the value, may be {@code null}
	 */
	public StringValueContext(String value) {
		this.value = value;
	}

	/**
	 * Returns the value held by this context.
	 *
	 * @return the value, may be {@code null}
	 */
	public String getValue() {
		return value;
	}

}
