/*
 * Error kinds the SDK reports: WeChat login outcomes, Google in-app billing setup, buy and consume
 * failures, and payment-server failures.
 */
package com.obterex.sdk;

/**
 * Errors the SDK reports to the game through its callbacks and delegates.
 */
public enum ObterexError {
    WechatUserCancel,
    WechatNotInWhiteList,
    WechatLoginFailed,
    InitGoogleIabFailed,
    GoogleIabFailedToBuy,
    GoogleIabUserCanceled,
    GoogleIabItemUnavailable,
    GoogleIabAlreadyOwned,
    FailedToConnectPaymentServer,
    UnsuccessfulPaymentResponsedata,
    GoogleIabFailedToConsume
}
