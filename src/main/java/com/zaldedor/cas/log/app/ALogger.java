package com.zaldedor.cas.log.app;

public abstract class ALogger {

    /**
     * Builds a log code of the form 20AASSIII from the application,
     * sub-application and internal codes.
     */
    public static int composeLogCode(int appCode, int subAppCode,
            int internalCode) {
        // Each part is cut to its field width so it cannot spill into the next field;
        // composeLogCode(2, 1, 1) gives 20201001.
        appCode %= 100;
        subAppCode %= 100;
        internalCode %= 1000;

        return 20000000 + appCode * 100000 + subAppCode * 1000 + internalCode;
    }

    public abstract String getPackage();

    public abstract LogMsg getLogMsg(StackTraceElement[] sender, char serenity,
            String devMsg, Throwable t);
}
