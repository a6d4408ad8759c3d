/*
 * Holds bytes read from a channel; string() decodes them with the platform default charset.
 */
package com.velnetro.bluetooth;

public class ReadPacket {
    byte[] bytes;

    public ReadPacket(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] bytes(){
        return bytes;
    }

    public String string(){
        return new String(bytes);
    }
}
