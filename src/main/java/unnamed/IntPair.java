/*
 * Mutable holder for two int values that callers may reassign.
 */
package unnamed;

public final class IntPair {
    public int first, second;

    public IntPair(int value1, int value2) {
        this.first = value1;
        this.second = value2;
    }
}
