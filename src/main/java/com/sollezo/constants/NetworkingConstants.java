package com.sollezo.constants;

/**
 * Constants shared by the networking screens and requests.
 */
public class NetworkingConstants {

    /**
     * Outcome of a networking request, carried in broadcasts as BROADCAST_PARAM.
     */
    public enum NetworkResult {
        Succeeded,
        Failed,
        RequestFailed,
        Invalid,
        EmailNotFound,
        EmailTaken,
        AlreadyActivated,
        Unchanged
    }
}
