/*
 * Queue of raw byte payloads offering poll, peek, offer, take and remove.
 */
package com.cysavel.river.cluster.v1.impl;

public interface JobQueue {

    byte[] poll() throws Exception;

    byte[] peek() throws Exception;

    boolean offer(byte[] data) throws Exception;

    byte[] take() throws Exception;

    byte[] remove() throws Exception;

}
