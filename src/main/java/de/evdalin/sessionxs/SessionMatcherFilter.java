/*
 * Checks each HTTP request that already has a session against the client details recorded when the
 * filter first saw that session, and hands the request to a failure handler on the first mismatch
 * instead of passing it down the chain. init fills the matcher list and the handler from the
 * "session-matchers" and "failure-handler" init parameters, which doFilter then reads on every
 * request. Each session carries a map from matcher class name to the context that matcher
 * captured. The first request seen for a session fills that map, and later requests are compared
 * against it.
 */
package de.evdalin.sessionxs;

import de.evdalin.sessionxs.failurehandler.InvalidatingSessionMatchingFailureHandler;
import de.evdalin.sessionxs.failurehandler.SessionMatchingFailureHandler;
import de.evdalin.sessionxs.matcher.ClientIPAddressMatcher;
import de.evdalin.sessionxs.matcher.SessionMatcher;
import de.evdalin.sessionxs.matcher.UserAgentHeaderMatcher;
import de.evdalin.sessionxs.matcher.context.SessionMatcherContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects session information hijacking by checking type and content of session
 * matchers. If a session information mismatch is detected, a handler is
 * invoked.
 */
public class SessionMatcherFilter implements Filter {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SessionMatcherFilter.class);

	/**
	 * Session attribute key holding the context map; it uses the runtime class name, so a subclass
	 * stores its map under its own key.
	 */
	private String sessionIdentifierMapKey = getClass().getName()
			+ ".sessionIdentifierMap";

	/**
	 * Order matters: doFilter checks matchers in list order and stops at the first mismatch.
	 * Contexts are keyed by class name, so two entries of the same class share one map slot and
	 * the later put wins.
	 */
	private List<SessionMatcher> sessionMatchers = new LinkedList<SessionMatcher>();

	private SessionMatchingFailureHandler sessionMatchingFailureHandler;

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		String sessionMatchersListString = filterConfig.getInitParameter("session-matchers");

		// Without the parameter, the client IP address and User-Agent matchers are used in that
		// order.
		if (sessionMatchersListString == null) {
			sessionMatchers.add(new ClientIPAddressMatcher());
			sessionMatchers.add(new UserAgentHeaderMatcher());
		} else {
			try {
				initSessionMatchers(sessionMatchersListString);
			} catch (Exception e) {
				// Covers unknown class names, classes lacking an accessible no-argument
				// constructor and classes that are not SessionMatcher (ClassCastException), so a
				// bad configuration fails the filter's init.
				throw new ServletException(
						"Could not initialize session matchers ["
								+ sessionMatchersListString + "].", e);
			}
		}

		String failureHandlerString = filterConfig.getInitParameter("failure-handler");

		// Without the parameter, the invalidating handler is used.
		if (failureHandlerString == null) {
			sessionMatchingFailureHandler = new InvalidatingSessionMatchingFailureHandler();
		} else {
			try {
				initFailureHandler(failureHandlerString);
			} catch (Exception e) {
				throw new ServletException("Could not initialize failure handler ["
						+ failureHandlerString + "].", e);
			}
		}

	}

	private void initFailureHandler(String failureHandlerString)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		// The class must have an accessible no-argument constructor and implement
		// SessionMatchingFailureHandler, otherwise init wraps the resulting exception.
		sessionMatchingFailureHandler = (SessionMatchingFailureHandler) Class
				.forName(failureHandlerString.trim()).newInstance();

	}

	private void initSessionMatchers(String sessionMatchersListString)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {

		// Splits on runs of commas and whitespace, so " a.B, c.D  e.F " yields a.B, c.D and e.F. A
		// blank value leaves one empty name, which Class.forName rejects.
		for (String sessionMatcherString : sessionMatchersListString.trim().split("[,\\s]+")) {
			sessionMatchers.add((SessionMatcher)Class.forName(sessionMatcherString.trim()).newInstance());
		}

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// Requests that are not HTTP skip all checks and go straight to the chain.
		if (request instanceof HttpServletRequest
				&& response instanceof HttpServletResponse) {

			// Passing false means the filter never creates a session, so requests without one are
			// not checked.
			HttpSession session = ((HttpServletRequest) request).getSession(false);

			if (session != null) {

				@SuppressWarnings("unchecked")
				Map<String, SessionMatcherContext> sessionIdentifierMap = (Map<String, SessionMatcherContext>) session
						.getAttribute(sessionIdentifierMapKey);

				// First request seen for this session: record the baseline contexts from it and
				// let it through unchecked.
				if (sessionIdentifierMap == null) {
					sessionIdentifierMap = new HashMap<String, SessionMatcherContext>();
					initSessionMatchers((HttpServletRequest) request,
							sessionIdentifierMap);
					session.setAttribute(sessionIdentifierMapKey,
							sessionIdentifierMap);
				} else {

					for (final SessionMatcher sessionMatcher : sessionMatchers) {
						// The context is looked up by the matcher's class name; if the map has no
						// entry for it, the matcher receives null.
						if (!sessionMatcher.matches(sessionIdentifierMap
								.get(sessionMatcher.getClass().getName()),
								(HttpServletRequest) request)) {
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info("Session mismatch reported by ["
										+ sessionMatcher + "], invoking handler ["
										+ sessionMatchingFailureHandler + "].");
							}
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Session matcher context is ["
										+ sessionIdentifierMap.get(sessionMatcher
												.getClass().getName()) + "].");
								LOGGER.debug("Request was [" + request + "].");
							}
							sessionMatchingFailureHandler
									.handleSessionMatchingFailure(chain,
											(HttpServletRequest) request,
											(HttpServletResponse) response);
							// Returning skips chain.doFilter; the handler was given the chain and
							// decides whether the request continues.
							return;
						}
					}
				}
			}
		}

		// Reached for requests that are not HTTP, requests without a session, the first request of
		// a session, and requests every matcher accepted.
		chain.doFilter(request, response);

	}

	private void initSessionMatchers(
			HttpServletRequest request,
			Map<String, SessionMatcherContext> sessionIdentifierMap) {

		// Each matcher's init reads the current request, so the baseline reflects the request that
		// first carried the session.
		for (final SessionMatcher sessionMatcher : sessionMatchers) {
			sessionIdentifierMap.put(sessionMatcher.getClass().getName(),
					sessionMatcher.init(request));
		}

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		// Drops the matchers and handler so their instances can be collected once the container
		// discards the filter.
		sessionMatchers.clear();
		sessionMatchers = null;
		sessionMatchingFailureHandler = null;
	}

}
