package com.lordalio.djgoyang2jariremixoffline;

/**
 * The status of the most recent operation of a {@code PlaylistManager}.
 */
enum LoadStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
