/*
 * Singleton that writes a monitoring record as one log line under [sdk-rum]. The two timestamps
 * are made strings first, because MessageFormat prints numbers with grouping separators: 1234567
 * would come out as 1,234,567. The int arguments, such as latency, are still grouped that way.
 */
package com.obterex.sdk.rum;

import com.lorlabex.tools.KGLog;

/**
 * Service monitoring. The monitoring server is not part of this app, so each call goes to the
 * log.
 */
public class ObterexRum {
    private static final ObterexRum instance = new ObterexRum();

    public static ObterexRum getInstance() {
        return instance;
    }

    public void traceServiceMonitoring(String service, String url, String status, int latency, int errorCode, int size,
                                       String errorMessage, String requestId, String source, long startTs, long endTs) {
        KGLog.i_F("[sdk-rum]", "{0} {1} {2} latency:{3}ms code:{4} size:{5} error:{6} request:{7} source:{8} start:{9} end:{10}",
                service, url, status, latency, errorCode, size, errorMessage, requestId, source, String.valueOf(startTs), String.valueOf(endTs));
    }
}
