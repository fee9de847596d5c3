/*
 * Shared trace constants: a default time zone, date patterns, value type names and string
 * separators, all static in a class that cannot be instantiated.
 */
package ma.omnishore.tracing.util;

/**
 * The Constants used in Trace related classes
 * 
 *
 */
public final class TraceConstants {

    private TraceConstants () {

    }

    /*
     * Date and Time related
     */

    public static final String DEFAULT_TIME_ZONE = "Africa/Casablanca";

    /**
     * Day first with 24-hour HH, the reverse field order of the year-first DEFAULT_DATE_FORMAT.
     */
    public static final String DEFAULT_DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";

    public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";

    /**
     * Day first with no time part.
     */
    public static final String DEFAULT_DATE_SEARCH_FORMAT = "dd/MM/yyyy";

    /*
     * Value types
     */

    public final static String DATE_TYPE = "DATE";

    public final static String DOUBLE_TYPE = "DOUBLE";

    public final static String FLOAT_TYPE = "FLOAT";

    public final static String INTEGER_TYPE = "INTEGER";

    public final static String LONG_TYPE = "LONG";

    /*
     * String
     */
    public static final String STRING_SEPARATOR = "->";

    /**
     * Keeps a space on each side of the comma.
     */
    public static final String LIST_VALUE_SEPARATOR = " , ";

    /*
     * Generic
     */
    public static final String EDIT_MODE = "edit";

}
