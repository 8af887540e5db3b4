package unnamed;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The application's random generator: the platform's SecureRandom, to which
 * seed material (stored seed, decrypted data, key timings) is added.
 */
public class SeededRandom extends Random
{
    private final SecureRandom generator = new SecureRandom();

    protected int next(int bits)
    {
        // Takes the top bits of a 32-bit value; bits 8 shifts by 24, giving 0 to 255.
        return generator.nextInt() >>> (32 - bits);
    }

    public void nextBytes(byte[] bytes)
    {
        generator.nextBytes(bytes);
    }

    public void nextBytes(byte[] bytes, int offset, int length)
    {
        // Filled through a temporary array; an offset or length outside bytes makes arraycopy
        // throw.
        byte[] b = new byte[length];
        generator.nextBytes(b);
        System.arraycopy(b, 0, bytes, offset, length);
    }

    public void addSeedMaterial(byte[] seed)
    {
        // SecureRandom.setSeed adds to its state rather than replacing it.
        generator.setSeed(seed);
    }

    public void addSeed(byte[] seed)
    {
        addSeedMaterial(seed);
    }

    public void addEntropy(byte b)
    {
        generator.setSeed(new byte[] { b });
    }

    /** Mixes the current time into the state. */
    public void reseed()
    {
        generator.setSeed(System.currentTimeMillis());
    }
}
