/*
 * Sends one fixed 77-byte UDP datagram to port 161 at an address taken from the system property
 * "discovery.address", then reads replies on the same socket until one contains the caller's
 * keyword. The private matcher decides which reply is accepted, and its sender's address becomes
 * the only list entry. A timeout or socket failure is printed and an empty list is returned
 * instead.
 */
package jp.co.velralio.com.discovery.impl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.com.discovery.DiscoveryAgent;

public class DiscoverAgentImpl implements DiscoveryAgent {

	public List<String> getDevice(String deviceStr) {
		List<String> responseList = new ArrayList<String>();
		// Without the property, the datagram goes to the limited broadcast address.
		String ipAddr = System.getProperty("discovery.address", "255.255.255.255");
		int port = 161;
		InetSocketAddress remoteAddr = new InetSocketAddress(ipAddr, port);
		// The packet length is taken from this array, so every byte set here is sent unchanged.
		byte[] sendBuffer = new byte[77];
		sendBuffer[0] = 0x30;
		sendBuffer[1] = 0x4B;
		sendBuffer[2] = 0x02;
		sendBuffer[3] = 0x01;
		sendBuffer[4] = 0x00;
		sendBuffer[5] = 0x04;
		sendBuffer[6] = 0x06;
		sendBuffer[7] = 0x70;
		sendBuffer[8] = 0x75;
		sendBuffer[9] = 0x62;
		sendBuffer[10] = 0x6C;
		sendBuffer[11] = 0x69;
		sendBuffer[12] = 0x63;
		sendBuffer[13] = (byte) 0xA0;
		sendBuffer[14] = 0x3E;
		sendBuffer[15] = 0x02;
		sendBuffer[16] = 0x02;
		sendBuffer[17] = 0x02;
		sendBuffer[18] = (byte) 0xB6;
		sendBuffer[19] = 0x02;
		sendBuffer[20] = 0x01;
		sendBuffer[21] = 0x00;
		sendBuffer[22] = 0x02;
		sendBuffer[23] = 0x01;
		sendBuffer[24] = 0x00;
		sendBuffer[25] = 0x30;
		sendBuffer[26] = 0x32;
		sendBuffer[27] = 0x30;
		sendBuffer[28] = 0x0C;
		sendBuffer[29] = 0x06;
		sendBuffer[30] = 0x08;
		sendBuffer[31] = 0x2B;
		sendBuffer[32] = 0x06;
		sendBuffer[33] = 0x01;
		sendBuffer[34] = 0x02;
		sendBuffer[35] = 0x01;
		sendBuffer[36] = 0x01;
		sendBuffer[37] = 0x02;
		sendBuffer[38] = 0x00;
		sendBuffer[39] = 0x05;
		sendBuffer[40] = 0x00;
		sendBuffer[41] = 0x30;
		sendBuffer[42] = 0x10;
		sendBuffer[43] = 0x06;
		sendBuffer[44] = 0x0C;
		sendBuffer[45] = 0x2B;
		sendBuffer[46] = 0x06;
		sendBuffer[47] = 0x01;
		sendBuffer[48] = 0x04;
		sendBuffer[49] = 0x01;
		sendBuffer[50] = (byte) 0x82;
		sendBuffer[51] = 0x6F;
		sendBuffer[52] = 0x03;
		sendBuffer[53] = 0x02;
		sendBuffer[54] = 0x01;
		sendBuffer[55] = 0x0A;
		sendBuffer[56] = 0x01;
		sendBuffer[57] = 0x05;
		sendBuffer[58] = 0x00;
		sendBuffer[59] = 0x30;
		sendBuffer[60] = 0x10;
		sendBuffer[61] = 0x06;
		sendBuffer[62] = 0x0C;
		sendBuffer[63] = 0x2B;
		sendBuffer[64] = 0x06;
		sendBuffer[65] = 0x01;
		sendBuffer[66] = 0x04;
		sendBuffer[67] = 0x01;
		sendBuffer[68] = (byte) 0x82;
		sendBuffer[69] = 0x6F;
		sendBuffer[70] = 0x03;
		sendBuffer[71] = 0x02;
		sendBuffer[72] = 0x01;
		sendBuffer[73] = 0x0A;
		sendBuffer[74] = 0x02;
		sendBuffer[75] = 0x05;
		sendBuffer[76] = 0x00;

		// Try-with-resources closes the socket on every exit path, including exceptions.
		try (DatagramSocket ds = new DatagramSocket()) {
			DatagramPacket sendPacket = new DatagramPacket(sendBuffer,
					sendBuffer.length, remoteAddr);
			ds.send(sendPacket);

			// 受信
			byte[] recvBuf = new byte[1024];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			// Wait until the first accepted response arrives
			do {
				// The timeout applies to each receive, so every non-matching reply restarts the
				// 3000 ms wait.
				ds.setSoTimeout(3000);
				ds.receive(recvPacket);
			} while (!isRicohProjector(deviceStr, recvPacket));

			InetAddress addr = recvPacket.getAddress();
			String[] strAry = (addr + "").split("/");
			responseList.add(strAry[1]);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The list holds at most one address.
		return responseList;
	}

	/**
	 * Decodes only the received slice with the platform default charset and does a substring
	 * match, so an empty keyword accepts any reply; a null keyword throws NullPointerException,
	 * which getDevice does not catch.
	 */
	private boolean isRicohProjector(String deviceStr, DatagramPacket recvPacket) {

		System.out.println("keyword = " + deviceStr);
		System.out.println(recvPacket.getLength() + " " + deviceStr.length());
		return new String(recvPacket.getData(), recvPacket.getOffset(), recvPacket.getLength()).contains(deviceStr);
	}

}
