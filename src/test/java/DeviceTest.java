/*
 * Runs the Modbus TCP client against a ModbusDevice served on a thread of its own. The tests show
 * that a written string reads back, that an exception reply throws without dropping the
 * connection, and that a failed connect leaves the client unconnected.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import modbus.mod;

// The Modbus TCP client against the stand-in device.
class DeviceTest {
	@Test
	void writtenStringIsReadBackAndExceptionRepliesThrow() throws IOException {
		try (ModbusDevice device = new ModbusDevice(0)) {
			new Thread(device::serve).start();
			mod.device client = new mod.device();
			client.Connect("localhost", device.server.getLocalPort(), 3);
			assertTrue(client.IsConnected());
			client.WriteObj(1, 65288, "2031.02.03-04:05:00");
			assertEquals("2031.02.03-04:05:00", client.ReadObjStr(1, 65288));
			client.WriteObj(1, 65288, "even");	// its end byte hides the rest of the date
			assertEquals("even", client.ReadObjStr(1, 65288));
			// 16 registers from 65530 run past the bank's end: exception 2
			IOException e = assertThrows(IOException.class, () -> client.ReadObjStr(1, 65530));
			assertEquals("Modbus exception 2", e.getMessage());
			// An exception reply is still a well-formed answer, so request does not close the
			// socket for it.
			assertTrue(client.IsConnected());
		}
	}

	@Test
	void connectWhereNothingListensLeavesItUnconnected() throws IOException {
		int port;
		// Binding port 0 and closing it again yields a port where nothing listens, so the connect
		// is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		mod.device client = new mod.device();
		client.Connect("localhost", port, 3);
		assertFalse(client.IsConnected());
		assertThrows(IOException.class, () -> client.ReadObjStr(1, 65288));
	}
}
