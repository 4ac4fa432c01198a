/*
 * Wraps a two-element int array held in a package-visible, mutable field.
 */
package unnamed;

final class IntPair{
    int[] values = new int[2];
}
