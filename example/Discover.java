/*
 * Passes the first command-line argument to a new DiscoverAgentImpl's getDevice and prints the
 * returned list.
 */
import java.util.List;

import jp.co.velralio.com.discovery.DiscoveryAgent;
import jp.co.velralio.com.discovery.impl.DiscoverAgentImpl;

public class Discover {

	public static void main(String[] args) {
		DiscoveryAgent agent = new DiscoverAgentImpl();
		List<String> devices = agent.getDevice(args[0]);
		System.out.println(devices);
	}
}
