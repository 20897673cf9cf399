/*
 * Drives SessionMatcherFilter through init and doFilter with Mockito mocks, the way a servlet
 * container would, and checks when the chain continues, when the session is invalidated and when a
 * failure handler runs. The mocked session keeps its attributes in a plain map, so a baseline
 * stored on one request is seen by the next. Each test builds a filter from the two init
 * parameters, then sends requests that differ only in remote address and User-Agent header.
 */
package de.evdalin.sessionxs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.evdalin.sessionxs.failurehandler.SessionMatchingFailureHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests {@link SessionMatcherFilter} as a container initializes and calls it.
 */
class SessionMatcherFilterTest {

	/**
	 * Attribute name under which the filter is expected to keep its per-session baseline; only the
	 * sessionless test reads it.
	 */
	private static final String MAP_KEY = SessionMatcherFilter.class.getName()
			+ ".sessionIdentifierMap";

	private final FilterChain chain = mock(FilterChain.class);

	private final HttpServletResponse response = mock(HttpServletResponse.class);

	/**
	 * Backing store for the mocked session's attributes, cleared before each test so no baseline
	 * carries over between tests.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Replaced by newSession, and request reads it at each call, so a test can switch to a fresh
	 * session part way through.
	 */
	private HttpSession session;

	/**
	 * Failure handler of the test's own, counting its calls.
	 */
	public static class CountingFailureHandler implements
			SessionMatchingFailureHandler {

		/**
		 * Static because the filter is given only the class name and makes its own instance, which
		 * the test cannot reach; a test must reset it before use since the count outlives each
		 * test.
		 */
		static int calls;

		@Override
		public void handleSessionMatchingFailure(FilterChain chain,
				HttpServletRequest request, HttpServletResponse response) {
			// Does not call the chain, so a request that fails matching ends here.
			calls++;
		}

	}

	@BeforeEach
	void newSession() {
		attributes.clear();
		session = mock(HttpSession.class);
		// setAttribute is void, hence doAnswer; with the getAttribute stub below, a value written
		// on one request is readable on later ones.
		doAnswer(invocation -> attributes.put(invocation.getArgument(0),
				invocation.getArgument(1))).when(session).setAttribute(
				anyString(), any());
		when(session.getAttribute(anyString())).thenAnswer(
				invocation -> attributes.get(invocation.getArgument(0)));
	}

	/**
	 * A null argument stands for an absent init parameter, so the filter uses its defaults.
	 */
	private static SessionMatcherFilter filter(String sessionMatchers,
			String failureHandler) throws ServletException {
		FilterConfig filterConfig = mock(FilterConfig.class);
		when(filterConfig.getInitParameter("session-matchers")).thenReturn(
				sessionMatchers);
		when(filterConfig.getInitParameter("failure-handler")).thenReturn(
				failureHandler);
		SessionMatcherFilter filter = new SessionMatcherFilter();
		filter.init(filterConfig);
		return filter;
	}

	private void request(SessionMatcherFilter filter, String address,
			String userAgent) throws Exception {
		// A new request mock each time; any header other than User-Agent returns null.
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getSession(false)).thenReturn(session);
		when(request.getRemoteAddr()).thenReturn(address);
		when(request.getHeader("User-Agent")).thenReturn(userAgent);
		filter.doFilter(request, response, chain);
	}

	@Test
	void defaultsKeepMatchingSession() throws Exception {
		SessionMatcherFilter filter = filter(null, null);
		request(filter, "10.0.0.1", "Browser");
		request(filter, "10.0.0.1", "Browser");
		verify(chain, times(2)).doFilter(any(), any());
		verify(session, never()).invalidate();
	}

	@Test
	void changedUserAgentInvalidatesSessionAndContinuesChainOnce()
			throws Exception {
		SessionMatcherFilter filter = filter(null, null);
		request(filter, "10.0.0.1", "Browser");
		// The default handler invalidates and still continues the chain, so two requests give two
		// chain calls, not three.
		request(filter, "10.0.0.1", "Other");
		verify(session).invalidate();
		verify(chain, times(2)).doFilter(any(), any());
	}

	@Test
	void changedAddressIsReportedButLoopbacksMatch() throws Exception {
		SessionMatcherFilter filter = filter(null, null);
		// The IPv6 and IPv4 loopback forms are expected to match in either order; newSession gives
		// a fresh baseline to try the reverse order.
		request(filter, "0:0:0:0:0:0:0:1", "Browser");
		request(filter, "127.0.0.1", "Browser");
		newSession();
		request(filter, "127.0.0.1", "Browser");
		request(filter, "0:0:0:0:0:0:0:1", "Browser");
		verify(session, never()).invalidate();
		request(filter, "10.0.0.2", "Browser");
		verify(session).invalidate();
	}

	@Test
	void absentUserAgentMatchesOnlyAbsent() throws Exception {
		SessionMatcherFilter filter = filter(null, null);
		// A null baseline matches a later null, since header values are compared with
		// Objects.equals, but not a later "Browser".
		request(filter, "10.0.0.1", null);
		request(filter, "10.0.0.1", null);
		verify(session, never()).invalidate();
		request(filter, "10.0.0.1", "Browser");
		verify(session).invalidate();
	}

	@Test
	void userAgentMatcherAloneIgnoresAddress() throws Exception {
		SessionMatcherFilter filter = filter(
				"de.evdalin.sessionxs.matcher.UserAgentHeaderMatcher", null);
		request(filter, "10.0.0.1", "Browser");
		request(filter, "10.0.0.2", "Browser");
		verify(session, never()).invalidate();
		request(filter, "10.0.0.2", "Other");
		verify(session).invalidate();
	}

	@Test
	void unknownClassNamesFailInit() {
		assertThrows(ServletException.class,
				() -> filter("de.evdalin.sessionxs.matcher.Unknown", null));
		assertThrows(ServletException.class,
				() -> filter(null, "de.evdalin.sessionxs.Unknown"));
	}

	@Test
	void ownFailureHandlerIsCalledInsteadOfChain() throws Exception {
		CountingFailureHandler.calls = 0;
		// Class names separated by spaces, a newline and a tab, with leading and trailing blanks,
		// must all be accepted.
		SessionMatcherFilter filter = filter(
				" de.evdalin.sessionxs.matcher.UserAgentHeaderMatcher\n"
						+ "\tde.evdalin.sessionxs.matcher.ClientIPAddressMatcher ",
				CountingFailureHandler.class.getName());
		request(filter, "10.0.0.1", "Browser");
		// The changed address fails the match; the handler runs instead of the chain, so the chain
		// runs only for the first request and the session stays valid.
		request(filter, "10.0.0.2", "Browser");
		assertEquals(1, CountingFailureHandler.calls);
		verify(chain, times(1)).doFilter(any(), any());
		verify(session, never()).invalidate();
	}

	@Test
	void sessionlessRequestPassesAndFirstRequestStoresBaseline()
			throws Exception {
		SessionMatcherFilter filter = filter(null, null);
		// Left unstubbed, so getSession(false) returns null and the filter must pass the request
		// on without matching.
		HttpServletRequest request = mock(HttpServletRequest.class);
		filter.doFilter(request, response, chain);
		verify(chain).doFilter(request, response);
		request(filter, "10.0.0.1", "Browser");
		verify(chain, times(2)).doFilter(any(), any());
		assertNotNull(attributes.get(MAP_KEY));
		// Exactly one attribute write: the baseline from the single request that had a session.
		verify(session, times(1)).setAttribute(anyString(), any());
	}

}
