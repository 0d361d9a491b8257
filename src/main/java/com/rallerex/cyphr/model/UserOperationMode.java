package com.rallerex.cyphr.model;

/**
 * How many devices allowed to use the logged in account
 */
public enum UserOperationMode
{
    /**
     * Stored by ordinal, so keep this constant order.
     */
    SINGLE_DEVICE,
    MULTI_DEVICE
}
