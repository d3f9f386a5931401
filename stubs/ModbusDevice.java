// Stand-in for the embedded controller that TimeSet sets: a Modbus TCP server with a bank of 65536
// holding registers, all zero but the controller's date object 65288, which holds this machine's
// date and time at start. Run: java stubs/ModbusDevice.java [port]   (default 502)
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ModbusDevice implements Closeable {
	final ServerSocket server;
	final short[] regs = new short[65536];

	public ModbusDevice(int port) throws IOException {
		server = new ServerSocket(port);
		byte[] date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd-HH:mm:ss"))
				.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < date.length; i++)
			regs[65288 + i / 2] |= (date[i] & 0xFF) << (i % 2 == 0 ? 8 : 0);
	}

	public static void main(String[] args) throws IOException {
		ModbusDevice device = new ModbusDevice(args.length > 0 ? Integer.parseInt(args[0]) : 502);
		System.out.println("Modbus TCP device listening on port " + device.server.getLocalPort());
		device.serve();
	}

	// Takes clients until closed, each served on a thread of its own until it leaves.
	public void serve() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread t = new Thread(() -> talk(client));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	void talk(Socket client) {
		try (client) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				ByteBuffer head = ByteBuffer.allocate(7);
				in.readFully(head.array());
				byte[] pdu = new byte[(head.getShort(4) & 0xFFFF) - 1];
				in.readFully(pdu);
				byte[] reply = answer(ByteBuffer.wrap(pdu));
				head.putShort(4, (short) (reply.length + 1));
				client.getOutputStream().write(ByteBuffer.allocate(7 + reply.length).put(head).put(reply).array());
			}
		} catch (IOException | RuntimeException e) {
			// the client left, or sent what is not Modbus
		}
	}

	synchronized byte[] answer(ByteBuffer pdu) {
		byte fc = pdu.get();
		if (fc != 3 && fc != 16)
			return new byte[] { (byte) (fc | 0x80), 1 };
		int addr = pdu.getShort() & 0xFFFF, qty = pdu.getShort() & 0xFFFF;
		if (addr + qty > regs.length)
			return new byte[] { (byte) (fc | 0x80), 2 };
		if (fc == 16) {
			pdu.get();
			for (int i = 0; i < qty; i++)
				regs[addr + i] = pdu.getShort();
			return ByteBuffer.allocate(5).put(pdu.array(), 0, 5).array();
		}
		ByteBuffer reply = ByteBuffer.allocate(2 + qty * 2).put(fc).put((byte) (qty * 2));
		for (int i = 0; i < qty; i++)
			reply.putShort(regs[addr + i]);
		return reply.array();
	}
}
