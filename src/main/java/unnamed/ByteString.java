/*
 * Holds text decoded at two bytes per character, high byte first, and writes it back the same way
 * under tag 30. Equality and the hash code depend only on the text.
 */
package unnamed;

import java.io.IOException;

public class ByteString extends Asn1Object implements Asn1String
{
	String text;

	public ByteString(byte[] contents)
	{
		// An odd trailing byte is dropped. Bytes 0x00 and 0x41 become 'A'; the char cast keeps the
		// low 16 bits, so sign extension of the high byte has no effect.
		char[] chars = new char[contents.length / 2];

		for (int i = 0; i != chars.length; i++)
		{
			chars[i] = (char)((contents[2 * i] << 8) | (contents[2 * i + 1] & 0xff));
		}
		text = new String(chars);
	}

	public String getText()
	{
		return text;
	}

	public String toString()
	{
		return text;
	}

	public int hashCode()
	{
		return getText().hashCode();
	}

	protected boolean asn1Equals(Key asn1Object)
	{
		if (!(asn1Object instanceof ByteString))
		{
			return false;
		}

		ByteString s = (ByteString)asn1Object;

		return getText().equals(s.getText());
	}
 
	void writeTo(DerWriter out) throws IOException
	{
		char[] string = text.toCharArray();
		byte[] bytes = new byte[string.length * 2];

		for (int i = 0; i != string.length; i++)
		{
			bytes[2 * i] = (byte)(string[i] >> 8);
			bytes[2 * i + 1] = (byte)(string[i]);
		}

		out.writeEncoded(30, bytes);
	}
}
