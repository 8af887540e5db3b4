package unnamed;

public interface ValueLookup {
    /**
     * @param string key to look up
     * @return the value found for the key
     */
    public abstract Object lookup(String string);
}
