package com.zaldedor.cas.log.app;

/**
 * Logger for the com.zaldedor.cas package; every entry gets the same log
 * message.
 */
class CASLogger extends ALogger {
    /**
     * Built once and shared; getLogMsg ignores its arguments and always returns this instance with
     * code 20201001.
     */
    private static final LogMsg logMsg = new LogMsg(composeLogCode(2, 1, 1),
            null);

    @Override
    public String getPackage() {
        return "com.zaldedor.cas";
    }

    @Override
    public LogMsg getLogMsg(StackTraceElement[] sender, char serenity,
            String devMsg, Throwable t) {
        return logMsg;
    }
}
