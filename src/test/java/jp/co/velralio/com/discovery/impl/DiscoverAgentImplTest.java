/*
 * Tests DiscoverAgentImpl against a ProjectorStub child process that answers with the name
 * "Meeting Room Projector". A keyword contained in that name must yield the loopback address, and
 * a keyword outside it must yield an empty list. A lookup must also leave the count of open file
 * descriptors unchanged.
 */
package jp.co.velralio.com.discovery.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

import jp.co.velralio.com.discovery.DiscoveryAgent;

public class DiscoverAgentImplTest {

	private static Process stub;

	@BeforeClass
	public static void startStub() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		stub = new ProcessBuilder(java, "stubs/ProjectorStub.java", "Meeting Room Projector")
				.redirectErrorStream(true).start();
		// Blocks until the stub prints its first line, which it writes only after binding port
		// 161, so no test queries it too early.
		assertNotNull("stand-in did not start", new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine());
		System.setProperty("discovery.address", "127.0.0.1");
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Test
	public void findsTheDeviceThatAnswers() {
		DiscoveryAgent agent = new DiscoverAgentImpl();
		assertEquals(Arrays.asList("127.0.0.1"), agent.getDevice("Projector"));
	}

	@Test
	public void ignoresAnAnswerWithoutTheKeyword() {
		DiscoveryAgent agent = new DiscoverAgentImpl();
		assertEquals(Arrays.asList(), agent.getDevice("Printer"));
	}

	@Test
	public void closesItsSocket() {
		// The cast fails on a JVM whose operating-system bean is not a Unix one.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		new DiscoverAgentImpl().getDevice("Projector");
		assertEquals(open, os.getOpenFileDescriptorCount());
	}
}
