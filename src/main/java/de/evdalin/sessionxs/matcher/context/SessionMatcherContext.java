package de.evdalin.sessionxs.matcher.context;

import java.io.Serializable;

/**
 * Marker interface for matching context information. May be used to encapsulate
 * values, which are used to detect session information hijacking.
 */
public interface SessionMatcherContext extends Serializable {

}
