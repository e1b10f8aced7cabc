/*
 * A class with a private constructor whose only check returns true on every call.
 */
package com.brarimex.metallica;

/**
 * The gate that downloads and deletions of cached files pass. Nothing sets a policy, so each is
 * allowed.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }
}
