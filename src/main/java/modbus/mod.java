package modbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class mod {
	// A Modbus TCP client of the controller. An object is a holding-register address; a string
	// object is its ASCII bytes, two to a register, high byte first, ended by a 0 byte.
	public static class device {
		private static final int STR_REGS = 16;	// registers read for a string object
		private Socket sock;
		private DataInputStream in;
		private OutputStream out;
		private int transaction;

		// timeout is in seconds, for the connect and for each reply; a failure leaves it unconnected
		public void Connect(String host, int port, int timeout)
		{
			Socket s = new Socket();
			try{
				s.connect(new InetSocketAddress(host, port), timeout * 1000);
				s.setSoTimeout(timeout * 1000);
				in = new DataInputStream(s.getInputStream());
				out = s.getOutputStream();
				sock = s;
			}catch(IOException ioe){
				close(s);
			}
		}

		public boolean IsConnected()
		{
			return sock != null && !sock.isClosed();
		}

		// function 16, Write Multiple Registers
		public void WriteObj(int unit, int obj, String value) throws IOException
		{
			byte[] text = value.getBytes(StandardCharsets.US_ASCII);
			int regs = text.length / 2 + 1;	// the text, its end byte and a pad byte if the count is odd
			ByteBuffer pdu = ByteBuffer.allocate(6 + regs * 2);
			pdu.put((byte) 16).putShort((short) obj).putShort((short) regs).put((byte) (regs * 2)).put(text);
			byte[] reply = request(unit, pdu.array());
			if(reply.length != 5 || !ByteBuffer.wrap(reply).equals(ByteBuffer.wrap(pdu.array(), 0, 5)))
				throw new IOException("reply does not match the request");
		}

		// function 3, Read Holding Registers; the text before the first 0 byte
		public String ReadObjStr(int unit, int obj) throws IOException
		{
			ByteBuffer pdu = ByteBuffer.allocate(5).put((byte) 3).putShort((short) obj).putShort((short) STR_REGS);
			byte[] reply = request(unit, pdu.array());
			if(reply.length != 2 + STR_REGS * 2 || reply[1] != STR_REGS * 2)
				throw new IOException("reply does not match the request");
			int end = 2;
			while(end < reply.length && reply[end] != 0)
				end++;
			return new String(reply, 2, end - 2, StandardCharsets.US_ASCII);
		}

		// Sends the PDU behind an MBAP header and returns the reply's PDU. A failure other than an
		// exception reply closes the connection, as a late reply would be taken for the next one.
		private byte[] request(int unit, byte[] pdu) throws IOException
		{
			if(!IsConnected())
				throw new IOException("not connected");
			transaction = (transaction + 1) & 0xFFFF;
			byte[] reply;
			try{
				out.write(ByteBuffer.allocate(7 + pdu.length).putShort((short) transaction).putShort((short) 0)
						.putShort((short) (pdu.length + 1)).put((byte) unit).put(pdu).array());
				out.flush();
				ByteBuffer head = ByteBuffer.allocate(7);
				in.readFully(head.array());
				int len = head.getShort(4) & 0xFFFF;
				if((head.getShort(0) & 0xFFFF) != transaction || head.getShort(2) != 0 || len < 3 || head.get(6) != (byte) unit)
					throw new IOException("reply does not match the request");
				reply = new byte[len - 1];
				in.readFully(reply);
				if(reply[0] != pdu[0] && reply[0] != (byte) (pdu[0] | 0x80))
					throw new IOException("reply does not match the request");
			}catch(IOException ioe){
				close(sock);
				throw ioe;
			}
			if(reply[0] != pdu[0])
				throw new IOException("Modbus exception " + reply[1]);
			return reply;
		}

		private static void close(Socket s)
		{
			try{
				s.close();
			}catch(IOException ioe){
			}
		}
	}
}
