/*
 * Contract to arm or cancel the delayed app lock.
 */
package com.rallerex.cyphr.manager;

public interface LockScreenMgMtComm {

    void sheduleLock();

    void removeLock();
}
