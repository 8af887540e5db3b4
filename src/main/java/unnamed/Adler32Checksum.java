/*
 * Computes a running Adler-32 checksum over a byte range, continuing from an earlier checksum
 * value. The low 16 bits hold s1, the byte sum, and the high 16 bits hold s2, the sum of
 * successive s1 values, both reduced modulo 65521.
 */
package unnamed;

final class Adler32Checksum
{
	private static final int BASE = 65521; /* largest prime smaller than 65536 */
	
	 /* 
	     NMAX is the largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1
	   */
	private static final int NMAX = 5552;

	long update( long adler, byte[] buf, int index, int len )
	{
		// A null buffer returns 1, the Adler-32 starting value, and ignores the adler argument.
		if ( buf == null )
			return 1L;

		long s1 = adler & 0xffff;
		long s2 = ( adler >> 16 ) & 0xffff;
		int k;

		while ( len > 0 )
		{
			// At most NMAX bytes are summed before each reduction; for example, len 6000 runs as a
			// chunk of 5552 and then one of 448.
			k = len < NMAX ? len : NMAX;
			len -= k;
			while ( k >= 16 )
			{
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				s1 += buf[index++] & 0xff;
				s2 += s1;
				k -= 16;
			}
			// The remaining 1 to 15 bytes of the chunk are summed one at a time.
			if ( k != 0 )
			{
				do
				{
					s1 += buf[index++] & 0xff;
					s2 += s1;
				}
				while ( --k != 0 );
			}
			s1 %= BASE;
			s2 %= BASE;
		}
		return ( s2 << 16 ) | s1;
	}
	
}
