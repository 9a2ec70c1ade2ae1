/*
 * Shared numeric and string constants with no behavior of their own.
 */
package geo;

public class Units {

    public static final int THOUSAND = 1000;
    public static final int BINARY_KILO = 1024;
    public static final String EMPTY_STRING = "";

}
