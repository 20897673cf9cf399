package de.evdalin.sessionxs.failurehandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Invoked if a session information mismatch is reported by a session matcher.
 */
public interface SessionMatchingFailureHandler {

	/**
	 * Handles the session information mismatch.
	 *
	 * @param chain the current filter chain
	 * @param request the current request
	 * @param response the current response
	 */
	void handleSessionMatchingFailure(FilterChain chain,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException;

}
