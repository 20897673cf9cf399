/*
 * Checks that both matchers reject a null context, or one of a type neither creates, with
 * IllegalArgumentException instead of returning a match result.
 */
package de.evdalin.sessionxs.matcher;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import de.evdalin.sessionxs.matcher.context.SessionMatcherContext;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * Tests the context checks of the session matchers.
 */
class SessionMatcherTest {

	@Test
	void nullOrForeignContextIsRejected() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// An anonymous implementation, so it is not the context type either matcher expects.
		SessionMatcherContext foreign = new SessionMatcherContext() {
			private static final long serialVersionUID = 1L;
		};
		for (SessionMatcher matcher : new SessionMatcher[] {
				new ClientIPAddressMatcher(), new UserAgentHeaderMatcher() }) {
			// For the header matcher a null context fails the instanceof check, so it throws
			// without reading the request.
			assertThrows(IllegalArgumentException.class,
					() -> matcher.matches(null, request));
			assertThrows(IllegalArgumentException.class,
					() -> matcher.matches(foreign, request));
		}
	}

}
