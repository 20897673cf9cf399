package de.evdalin.sessionxs.failurehandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Invalidates the current session on a session information mismatch and lets
 * the request continue without it, so the application may open a new one.
 */
public class InvalidatingSessionMatchingFailureHandler implements
		SessionMatchingFailureHandler {

	/* (non-Javadoc)
	 * @see de.evdalin.sessionxs.failurehandler.SessionMatchingFailureHandler#handleSessionMatchingFailure(javax.servlet.FilterChain, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void handleSessionMatchingFailure(FilterChain chain,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		chain.doFilter(request, response);

	}

}
