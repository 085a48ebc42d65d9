// Stand-in for the projector hardware, not the device: answers SNMP v1 GetRequests (community "public") on UDP port 161, every value the NAME it is given.
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replies to a v1 GetRequest with error-status and error-index zero and an OCTET STRING for every
 * requested OID, whereas an SNMP v1 agent returns each object's own type and answers unknown OIDs
 * with noSuchName; GetNextRequest and SetRequest, which such an agent answers, get no reply here.
 */
public class ProjectorStub {

	public static void main(String[] args) throws Exception {
		DatagramSocket ds = new DatagramSocket(161);
		System.out.println("ProjectorStub listening on UDP port 161 as " + args[0]);
		byte[] name = args[0].getBytes();
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			ds.receive(packet);
			byte[] answer = null;
			try {
				answer = answer(Arrays.copyOf(buf, packet.getLength()), name);
			} catch (RuntimeException e) {
				// not a request that the agent sends: ignored
			}
			if (answer != null) {
				ds.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			}
		}
	}

	// the GetResponse to a v1 GetRequest with community "public", else null
	static byte[] answer(byte[] d, byte[] name) {
		int[] message = element(d, 0, d.length);
		int[] version = element(d, message[1], message[2]);
		int[] community = element(d, version[2], message[2]);
		int[] pdu = element(d, community[2], message[2]);
		if (message[0] != 0x30 || version[0] != 0x02 || version[2] - version[1] != 1 || d[version[1]] != 0
				|| community[0] != 0x04 || !"public".equals(new String(d, community[1], community[2] - community[1]))
				|| pdu[0] != 0xA0) {
			return null;
		}
		int[] requestId = element(d, pdu[1], pdu[2]);
		int[] errorStatus = element(d, requestId[2], pdu[2]);
		int[] errorIndex = element(d, errorStatus[2], pdu[2]);
		int[] list = element(d, errorIndex[2], pdu[2]);
		List<byte[]> bindings = new ArrayList<byte[]>();
		for (int pos = list[1]; pos < list[2];) {
			int[] binding = element(d, pos, list[2]);
			bindings.add(encode(0x30, whole(d, element(d, binding[1], binding[2])), encode(0x04, name)));
			pos = binding[2];
		}
		byte[] zero = { 0x02, 0x01, 0x00 };
		return encode(0x30, whole(d, version), whole(d, community), encode(0xA2, whole(d, requestId), zero, zero,
				encode(0x30, bindings.toArray(new byte[0][]))));
	}

	// tag, start of content and end of the element at pos; the agent sends short-form lengths only
	static int[] element(byte[] d, int pos, int limit) {
		int length = d[pos + 1];
		if (length < 0 || pos + 2 + length > limit) {
			throw new IllegalArgumentException("not handled");
		}
		return new int[] { d[pos] & 0xFF, pos + 2, pos + 2 + length };
	}

	static byte[] whole(byte[] d, int[] element) {
		return Arrays.copyOfRange(d, element[1] - 2, element[2]);
	}

	static byte[] encode(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.writeBytes(part);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.size();
		if (length > 127) {
			int n = 0;
			for (int l = length; l > 0; l >>= 8) {
				n++;
			}
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write(length >> (8 * i));
			}
		} else {
			out.write(length);
		}
		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}
}
