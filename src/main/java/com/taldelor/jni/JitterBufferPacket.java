package com.taldelor.jni;

/**
 * One packet going into or coming out of the native jitter buffer.
 */
public class JitterBufferPacket {
    public byte[] data;
    public int len;
    public int timestamp;
    public int span;
    public int sequence;
}
