/*
 * Static helpers for building hash codes and testing equality, both accepting null.
 */
package unnamed;

public class HashUtil
{
	public static int combineHashes(int hash1, int hash2)
	{
		// Multiplies by 37 and adds, wrapping on int overflow: combineHashes(2, 3) is 77.
		return hash1 * 37 + hash2;
	}

	public static int combineHashWith(int hash, Object moreData)
	{
		// A null object counts as hash 0.
		return combineHashes(hash, moreData != null ?
				moreData.hashCode() : 0);
	}

	public static boolean objectsEqual(Object a, Object b)
	{
		return (a == null ? b == null : a.equals( b ));
	}
}
