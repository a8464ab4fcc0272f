package com.zaldedor.cas.utils;

/**
 * Util class for running a PERL compatible regular expression
 * using the native pcre regex library.
 */
public class PerlRegex {
    static {
        // This loads the shared libraries libpcre and libperl_regex
        System.loadLibrary("pcre");
        // pcre is loaded first so it is present when perl_regex loads.
        System.loadLibrary("perl_regex");
    }

    public static boolean matches(String regexPattern, String text) {
        boolean ret = nativematches(regexPattern, text);
        // The error is read after every call; a result is returned only when no error message is
        // set.
        String msg = PerlRegex.getLastError();
        if (msg != null) {// a non-null message means the native call failed
            throw new PerlRegexException("Error in regex msg: " + msg + " regexPattern: " + regexPattern + " text: " + text, null);
        }
        return ret;
    }

    /** Native method that is implemented using the perl_regex C library **/
    private native static boolean nativematches(String regexPattern, String text);

    private native static String getLastError();

    public static class PerlRegexException extends RuntimeException {
        private static final long serialVersionUID = -3205601828925704791L;

        public PerlRegexException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

}
