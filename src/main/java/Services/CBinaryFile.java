package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Reads little-endian values one after the other from the bytes of a data file. */
public class CBinaryFile
{
	ByteBuffer m_buffer;

	public CBinaryFile(byte[] data)
	{
		// Every multi-byte value is read low byte first.
		m_buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void skipBytes(int n)
	{
		// Skipping past the end throws IllegalArgumentException.
		m_buffer.position(m_buffer.position() + n);
	}

	public int readInt()
	{
		return m_buffer.getInt();
	}

	public short readShort()
	{
		return m_buffer.getShort();
	}

	/** Reads a text of size bytes, which ends at its first zero byte. */
	public String readString(int size)
	{
		byte[] b = new byte[size];
		m_buffer.get(b);
		// ISO-8859-1 maps each byte to one char, so indexOf finds the first zero byte. All size
		// bytes are consumed either way.
		String s = new String(b, StandardCharsets.ISO_8859_1);
		int end = s.indexOf(0);
		return end < 0 ? s : s.substring(0, end);
	}
}
