package unnamed;

/**
 * A value is looked up by string key; what an absent key yields is left to each implementation.
 */
public interface ValueLookup {
    /**
     * @param key key to look up
     * @return the value found for the key
     */
    public abstract Object lookup(String key);
}
