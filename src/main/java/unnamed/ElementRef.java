package unnamed;

public class ElementRef {

    private Logger key;
    private int index;

    public ElementRef(Logger key, int index) {
        this.key = key;
        this.index = index;
    }

    public Logger getKey() {
        return key;
    }

}
