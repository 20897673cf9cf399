package de.evdalin.sessionxs.matcher;

import de.evdalin.sessionxs.matcher.context.SessionMatcherContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Detects session hijacks by comparing values provided on session creation and
 * values provided by current requests.
 */
public interface SessionMatcher {

	/**
	 * Initializes the session matching context with values provided by the
	 * given request.
	 *
	 * @param request
	 *            the request the session is bound to
	 * @return the session matching context
	 */
	SessionMatcherContext init(HttpServletRequest request);

	/**
	 * Checks if the session matching context values match the related values in
	 * the current request.
	 *
	 * @param context
	 *            the session matching context
	 * @param request
	 *            the current request
	 * @return {@code true} if context and request match; otherwise
	 *         {@code false}
	 */
	boolean matches(SessionMatcherContext context, HttpServletRequest request);

}
