/*
 * The base class for rows that stand for a file. The ORMLite columns describe the file, while a
 * transient buffered stream carries its bytes from the code that supplies them to the code that
 * reads them. setContentSourceStream wraps the stream and marks it, and every
 * getContentSourceStream call resets to that mark. Several readers can therefore take the content
 * in turn, provided each one finishes before the next call.
 */
package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.field.DatabaseField;
import com.zaldedor.cas.log.app.SLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of rows that stand for a file: its name, signature, place on the server and size. The
 * content itself is not stored in the row; it is handed over as a stream.
 */
public abstract class BinaryEntity extends CoreEntity {

    @DatabaseField(columnName="name")
    protected String name;

    @DatabaseField(columnName="signature")
    protected String signature;

    @DatabaseField(columnName="server_location")
    protected String serverLocation;

    @DatabaseField(columnName="size")
    protected Long size;

    /**
     * Not stored. Marked at its start, so the content can be read more than once (written to a
     * file, then signed).
     */
    private transient BufferedInputStream contentSourceStream;

    public BinaryEntity() {
    }

    /**
     * Unique file name for this entity on the given device.
     */
    public abstract String getBinaryUuid(Integer deviceId, Integer entityId);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getServerLocation() {
        return serverLocation;
    }

    public void setServerLocation(String serverLocation) {
        this.serverLocation = serverLocation;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Every call returns the stream set back to the start of the content.
     */
    public InputStream getContentSourceStream() {
        // Returns null when no stream was set. A failed reset is only logged, and the stream then
        // comes back at wherever the last reader stopped.
        if (contentSourceStream != null) {
            try {
                contentSourceStream.reset();
            } catch (IOException e) {
                SLog.e(e);
            }
        }
        return contentSourceStream;
    }

    public void setContentSourceStream(InputStream contentSourceStream) {
        // Cleared first, so that passing null drops any earlier stream.
        this.contentSourceStream = null;
        if (contentSourceStream != null) {
            this.contentSourceStream = new BufferedInputStream(contentSourceStream);
            // A mark limit of Integer.MAX_VALUE lets the buffer grow to hold all the content read,
            // so reset works after any amount of reading, at the cost of keeping that content in
            // memory.
            this.contentSourceStream.mark(Integer.MAX_VALUE);
        }
    }
}
