/*
 * Walks the entries of a zip file on disk through zip4j, returning an input stream for each file
 * entry and skipping directory entries. The constructor opens the archive, applies the password if
 * the archive is encrypted, and reads its header list once. next() then moves a cursor through
 * that list, closing the previous entry's stream first. The name and length getters describe the
 * entry next() last reached, so they need at least one next() call first.
 */
package com.zaldedor.cas.utils.zip;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

/**
 * Iterating through Zip file. Not thread safe.
 */
public class ZipInputIterator {

    private ZipFile mFile;
    private List mHeaders;
    private FileHeader mCurrentHeader;
    private ZipInputStream mCurrentIS;
    /**
     * Position of the last header reached. It starts at -1 so that the first next() lands on index
     * 0.
     */
    private int mHeaderIndex;

    public ZipInputIterator(File zip) throws TechnicalException {
        this(zip, null);
    }

    public ZipInputIterator(File zip, String password) throws TechnicalException {
        if (zip == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        try {
            mFile = new ZipFile(zip);
            if (password != null && password.length() > 0) {
                // A password given for an unencrypted archive only logs a warning, and reading
                // continues without it.
                if (!mFile.isEncrypted()) {
                    SLog.w("Zip file is not encrypted but we expeted it, File: " + zip.getAbsolutePath());
                } else {
                    mFile.setPassword(password);
                }
            } else if (mFile.isEncrypted()) {
                // Without a password, an encrypted archive is rejected up front. This
                // TechnicalException is not a ZipException, so it passes the catch below
                // unchanged.
                throw new TechnicalException("Zip file is encrypted: " + zip.getAbsolutePath());
            }

            mHeaders = mFile.getFileHeaders();

            mHeaderIndex = -1;
            mCurrentIS = null;
        } catch (ZipException e) {
            throw new TechnicalException("Cannot open zip file, File: " + zip.getAbsolutePath(), e);
        }
    }

    public InputStream next() throws TechnicalException {
        try {
            // A stream returned by an earlier call can no longer be used once next() is called
            // again.
            if (mCurrentIS != null) {
                mCurrentIS.close();
                mCurrentIS = null;
            }
        } catch (IOException e) {
            throw new TechnicalException("Cannot close entity from zip file, ZipFile: " + mFile.getFile().getAbsolutePath()
                    + " Header: " + mCurrentHeader.getFileName(), e);
        }

        mHeaderIndex++;

        if (mHeaders.size() <= mHeaderIndex) {
            return null;
        }
        mCurrentHeader = (FileHeader) mHeaders.get(mHeaderIndex);
        // Directories carry no data, so next() recurses to the following header. With headers [d/,
        // d/a.txt], the first call skips index 0 and returns the stream for a.txt. The second call
        // reaches index 2, which is not below size 2, so it returns null.
        if (mCurrentHeader.isDirectory()) {
            return next();
        }

        try {
            mCurrentIS = mFile.getInputStream(mCurrentHeader);
        } catch (ZipException e) {
            throw new TechnicalException("Cannot open entity from zip file, ZipFile: " + mFile.getFile().getAbsolutePath()
                    + " Header: " + mCurrentHeader.getFileName(), e);
        }

        return mCurrentIS;
    }

    public String getCurrentFileName() {
        return mCurrentHeader.getFileName();
    }

    public long getCurrentFileLength() {
        return mCurrentHeader.getUncompressedSize();
    }

    /**
     * Only the open entry stream is released here, and a later next() would still advance.
     */
    public void close() throws TechnicalException {
        try {
            if (mCurrentIS != null) {
                mCurrentIS.close();
                mCurrentIS = null;
            }
        } catch (IOException e) {
            throw new TechnicalException("Cannot close entity from zip file, ZipFile: " + mFile.getFile().getAbsolutePath()
                    + " Header: " + mCurrentHeader.getFileName(), e);
        }
    }

}
