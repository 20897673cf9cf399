package de.evdalin.sessionxs.matcher;

import de.evdalin.sessionxs.matcher.context.SessionMatcherContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Super class for all session matchers; it provides the required methods for
 * initializing as well as matching session information.
 */
public abstract class AbstractSessionMatcher implements SessionMatcher {

	/* (non-Javadoc)
	 * @see de.evdalin.sessionxs.matcher.SessionMatcher#init(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public abstract SessionMatcherContext init(HttpServletRequest request);

	/* (non-Javadoc)
	 * @see de.evdalin.sessionxs.matcher.SessionMatcher#matches(de.evdalin.sessionxs.matcher.context.SessionMatcherContext, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public abstract boolean matches(SessionMatcherContext context,
			HttpServletRequest request);

}
