/*
 * Records the client address from getRemoteAddr when a session's baseline is captured, and on
 * later requests compares it with the current remote address. Equal strings match, and the
 * uncompressed IPv6 loopback form is treated as equal to the IPv4 loopback address. Any context
 * that is not a StringValueContext is rejected with an exception.
 */
package de.evdalin.sessionxs.matcher;

import de.evdalin.sessionxs.matcher.context.SessionMatcherContext;
import de.evdalin.sessionxs.matcher.context.StringValueContext;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects session hijacks by matching the clients IP address
 * used for initially creating the session context and current requests.
 */
public class ClientIPAddressMatcher extends AbstractSessionMatcher implements
		SessionMatcher {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ClientIPAddressMatcher.class);

	/* (non-Javadoc)
	 * @see de.evdalin.sessionxs.matcher.AbstractSessionMatcher#init(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public SessionMatcherContext init(HttpServletRequest request) {
		return new StringValueContext(request.getRemoteAddr());
	}

	/* (non-Javadoc)
	 * @see de.evdalin.sessionxs.matcher.AbstractSessionMatcher#matches(de.evdalin.sessionxs.matcher.context.SessionMatcherContext, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public boolean matches(SessionMatcherContext context,
			HttpServletRequest request) {

		// A null context also fails this check and throws, and the exception propagates out of the
		// filter's doFilter.
		if (context instanceof StringValueContext) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Context value: ["
						+ ((StringValueContext) context).getValue()
						+ "], request value: [" + request.getRemoteAddr() + "]");
			}
			return equalIpAddresses(((StringValueContext) context).getValue(),
					request.getRemoteAddr());
		} else {
			throw new IllegalArgumentException("Context must be of class ["
					+ StringValueContext.class.getName() + "].");
		}

	}

	private boolean equalIpAddresses(String address1, String address2) {
		// Both null, or the same reference, counts as a match.
		if (address1 == address2) {
			return true;
		}
		if (address1 != null) {
			if (address1.equals(address2)) {
				return true;
			} else {
				if (address2 != null) {
					if ((address1.equals("0:0:0:0:0:0:0:1") && address2.equals("127.0.0.1"))
							|| (address2.equals("0:0:0:0:0:0:0:1") && address1.equals("127.0.0.1"))) {
						/*
						 * Cases in which different addresses should be
						 * treated equal.
						 */
						return true;
					}
				}
			}
		}
		// Reached for any other difference, including exactly one address being null.
		return false;
	}



}
