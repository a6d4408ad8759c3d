/*
 * Holds one block of bytes for a channel write; the array is stored without copying.
 */
package com.velnetro.bluetooth;

public class Packet {
    byte[] bytes;

    public Packet() {
    }

    public Packet(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] toByte() {
        return bytes;
    }




}
