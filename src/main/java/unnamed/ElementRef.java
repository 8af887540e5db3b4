/*
 * Pairs a SeededRandom key with an int index; only the key can be read back.
 */
package unnamed;

public class ElementRef {

    private SeededRandom key;
    private int index;

    public ElementRef(SeededRandom key, int index) {
        this.key = key;
        this.index = index;
    }

    public SeededRandom getKey() {
        return key;
    }

}
