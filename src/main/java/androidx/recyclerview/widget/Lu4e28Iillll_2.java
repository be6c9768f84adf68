package androidx.recyclerview.widget;

/**
 * Holds one int and three flags, with no behavior of its own.
 */
public final class Lu4e28Iillll_2 {
    public int OoO;
    public boolean iI丨l丨丨;
    public boolean yfsb8ugpi08;
    public boolean 丨i;
}
