/*
 * Draws random nonzero big integers, either bounded by p minus 2 or of a given bit count, and
 * wraps modular exponentiation. Because the constructor is private, INSTANCE is the only object.
 */
package unnamed;

class PrimeGenerator
{
    static final PrimeGenerator INSTANCE = new PrimeGenerator();

    private static final BigInteger ZERO = BigInteger.valueOf(0L);
    private static final BigInteger TWO = BigInteger.valueOf(2L);

    private PrimeGenerator() {}

    BigInteger generate(BigInteger p, SeededRandom random, int bits)
    {
        BigInteger pSub2 = p.subtract(TWO);

        BigInteger a;

        // A bits value of 0 means the bound p - 2 applies; otherwise draws of that bit count
        // repeat until one is nonzero.
        if (bits == 0)
        {
            a = randomBelow(pSub2, random);
        }
        else
        {
            do
            {
                a = new BigInteger(bits, 0, random);
            }
            while(a.equals(ZERO));
        }

        return a;
    }

    /**
     * @param max max size of random value
     * @param random source of the random bits
     * @return a value between 0 and max which is not 0
     */
    private BigInteger randomBelow(BigInteger max, SeededRandom random)
    {
        int maxBits = max.bitLength();
        BigInteger a;

        int tries = 0;

        // Redraws while a is 0 or greater than max, so max itself is allowed. After 1000 draws it
        // stops and builds a value one bit shorter with its low bit set, so that value is never 0.
        do
        {
           a = new BigInteger(maxBits, random);
           tries++;
        }
        while((a.equals(ZERO) || (a.compareTo(max)) > 0) && tries != 1000);

        if (tries == 1000)
        {
            a = new BigInteger(maxBits - 1, random);
            a = a.setBit(0);
        }

        return a;
    }

    /**
     * Note the argument order, modulus first: modPow(m, b, e) gives b to the power e modulo m.
     */
    BigInteger modPow(BigInteger modulus, BigInteger base, BigInteger exponent)
    {
        return base.modPow(exponent, modulus);
    }
}
