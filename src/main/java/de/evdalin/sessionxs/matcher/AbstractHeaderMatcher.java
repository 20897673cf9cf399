package de.evdalin.sessionxs.matcher;

import de.evdalin.sessionxs.matcher.context.SessionMatcherContext;
import de.evdalin.sessionxs.matcher.context.StringValueContext;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Super class for session matchers detecting session hijacks by matching the
 * value of one request header used for initially creating the session context
 * and current requests.
 */
public abstract class AbstractHeaderMatcher extends AbstractSessionMatcher {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(AbstractHeaderMatcher.class);

	/**
	 * Returns the name of the request header whose value is matched.
	 *
	 * @return the header name
	 */
	protected abstract String getHeaderKey();

	/* (non-Javadoc)
	 * @see de.evdalin.sessionxs.matcher.AbstractSessionMatcher#init(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public SessionMatcherContext init(HttpServletRequest request) {
		return new StringValueContext(request.getHeader(getHeaderKey()));
	}

	/* (non-Javadoc)
	 * @see de.evdalin.sessionxs.matcher.AbstractSessionMatcher#matches(de.evdalin.sessionxs.matcher.context.SessionMatcherContext, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public boolean matches(SessionMatcherContext context,
			HttpServletRequest request) {

		if (context instanceof StringValueContext) {
			String requestValue = request.getHeader(getHeaderKey());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Context value: ["
						+ ((StringValueContext) context).getValue()
						+ "], request value: [" + requestValue + "]");
			}
			return Objects.equals(((StringValueContext) context).getValue(),
					requestValue);
		} else {
			throw new IllegalArgumentException("Context must be of class ["
					+ StringValueContext.class.getName() + "].");
		}

	}

}
