/*
 * Contract to store and read the network-info key string.
 */
package com.rallerex.cyphr.manager;

public interface NetworkMgMtComm {
    void setNetworkInfoKey(String networkInfoKey);
    String getNetworkInfoKey();
}
