/*
 * Declares a lookup that turns a keyword into a list of address strings.
 */
package jp.co.velralio.com.discovery;

import java.util.List;

public interface DiscoveryAgent {
	List<String> getDevice(String deviceStr);
}
