/*
 * Wraps java.math.BigInteger. Each operation delegates to the wrapped value and returns a new
 * wrapper, so an instance never changes after it is built.
 */
package unnamed;

/**
 * Arbitrary precision integer, on the platform's java.math.BigInteger.
 */
public class BigInteger
{
    private final java.math.BigInteger value;

    private BigInteger(java.math.BigInteger value)
    {
        this.value = value;
    }

    /**
     * The bytes are read as big-endian two's complement, so {0xFF} is -1.
     */
    public BigInteger(byte[] bytes)
    {
        this(new java.math.BigInteger(bytes));
    }

    public BigInteger(int bits, SeededRandom random)
    {
        // A uniformly random value from 0 to 2^bits-1, drawn from the given random source.
        this(new java.math.BigInteger(bits, random));
    }

    public BigInteger(int bits, int certainty, SeededRandom random)
    {
        // A probable prime of exactly the given bit length. The chance that it is composite is at
        // most 2^-certainty.
        this(new java.math.BigInteger(bits, certainty, random));
    }

    public static BigInteger valueOf(long v)
    {
        return new BigInteger(java.math.BigInteger.valueOf(v));
    }

    public BigInteger subtract(BigInteger other)
    {
        return new BigInteger(value.subtract(other.value));
    }

    public BigInteger setBit(int n)
    {
        return new BigInteger(value.setBit(n));
    }

    public BigInteger modPow(BigInteger exponent, BigInteger modulus)
    {
        return new BigInteger(value.modPow(exponent.value, modulus.value));
    }

    public int bitLength()
    {
        return value.bitLength();
    }

    public int compareTo(BigInteger other)
    {
        return value.compareTo(other.value);
    }

    public boolean equals(Object o)
    {
        // Equal only to another wrapper of the same numeric value.
        return o instanceof BigInteger && value.equals(((BigInteger)o).value);
    }

    public int hashCode()
    {
        return value.hashCode();
    }

    public String toString()
    {
        return value.toString();
    }
}
