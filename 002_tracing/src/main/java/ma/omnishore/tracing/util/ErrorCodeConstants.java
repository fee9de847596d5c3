/*
 * Groups string constants for error codes about access and trace operations, plus two plain
 * not-found messages; the class holds no state.
 */
package ma.omnishore.tracing.util;

/**
 * Provides List of Error Codes that are implemented / being used in application.
 * 
 *
 */
public final class ErrorCodeConstants {

    /**
     * Private constructor so this constants holder is never instantiated.
     */
    private ErrorCodeConstants () {

    }

    /*
     * Security related
     */

    public static final String ACCESS_DENIED_ERROR = "ACCESS.DENIED";

    /*
     * Trace related
     */
    public static final String TRACE_REFERENCE_DELETE_ERROR = "TRACE.REFERENCE.DELETE.ERROR";
    /**
     * Codes follow a dotted pattern of resource, action, then ERROR.
     */
    public static final String TRACE_REFERENCE_GET_LIST_ERROR = "TRACE.REFERENCE.GET.LIST.ERROR";
    public static final String TRACE_REFERENCE_GET_ONE_ERROR = "TRACE.REFERENCE.GET.ONE.ERROR";

    public static final String TRACE_DELETE_ERROR = "TRACE.DELETE.ERROR";
    public static final String TRACE_GET_LIST_ERROR = "TRACE.GET.LIST.ERROR";
    public static final String TRACE_GET_ONE_ERROR = "TRACE.GET.ONE.ERROR";

    /**
     * Unlike the dotted codes above, these are readable sentences rather than keys.
     */
    public static final String NO_TRACE_FOUND_MSG = "No Trace found";
    public static final String NO_TRACE_REFERENCE_FOUND_MSG = "No Trace Reference found";

}
