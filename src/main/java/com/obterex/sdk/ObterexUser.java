/*
 * Immutable holder of a user id; the id is fixed at construction and there is no setter.
 */
package com.obterex.sdk;

/**
 * The signed-in player, handed to the SDK by the game's sign-in through ContextUtils.
 */
public class ObterexUser {
    private final String uid;

    public ObterexUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
