/*
 * Groups three integer resource identifiers as compile-time constants, inlined wherever
 * referenced.
 */
package app.ids;

public abstract class ResIds {
    public static final int idFirst = 2131296474;
    public static final int idSecond = 2131296651;
    public static final int idThird = 2131296816;
}
