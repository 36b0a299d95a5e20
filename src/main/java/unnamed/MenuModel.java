package unnamed;

/**
 * The item values of a menu, in display order. Each value picks the label row drawn for it.
 */
public final class MenuModel {
    private int[] values = new int[8];
    public int size;

    public final void add(int value) {
        if (this.size == this.values.length) {
            int[] grown = new int[this.size * 2];
            System.arraycopy(this.values, 0, grown, 0, this.size);
            this.values = grown;
        }
        this.values[this.size++] = value;
    }

    public final int get(int index) {
        return this.values[index];
    }
}
