/*
 * Singleton whose traceSDKLogEvent writes the level and message under the [sdk-bi] tag, for
 * example "[error] text"; error is the only level defined.
 */
package com.obterex.sdk.bi;

import com.lorlabex.tools.KGLog;

/**
 * SDK event tracing. The tracking server is not part of this app, so events go to the log.
 */
public class ObterexBi {
    private static final ObterexBi instance = new ObterexBi();

    public enum SDKLogLevel {
        error
    }

    public static ObterexBi getInstance() {
        return instance;
    }

    public void traceSDKLogEvent(SDKLogLevel level, String message) {
        KGLog.i("[sdk-bi]", "[", level, "] ", message);
    }
}
