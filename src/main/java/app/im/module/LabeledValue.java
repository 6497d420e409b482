/*
 * Pairs a text label with a long size in two public fields.
 */
package app.im.module;

public class LabeledValue {
    public String label;
    public long size;
}
