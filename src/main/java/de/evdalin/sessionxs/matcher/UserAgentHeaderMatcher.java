package de.evdalin.sessionxs.matcher;

/**
 * Detects session hijacks by matching the User-Agent header used for initially
 * creating the session context and current requests.
 */
public class UserAgentHeaderMatcher extends AbstractHeaderMatcher implements
		SessionMatcher {

	/**
	 * Name of the request header whose value this matcher compares.
	 */
	private static final String HEADER_KEY = "User-Agent";

	@Override
	protected String getHeaderKey() {
		return HEADER_KEY;
	}

}
