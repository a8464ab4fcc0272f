/*
 * Writes a zip archive as an OutputStream, one named entry at a time, deflating each entry and
 * using standard zip encryption when a password is given. Callers name an entry with
 * nextFileNameInZip() and then write its bytes through the write methods, which pass straight to
 * the current entry. Naming the next entry closes the previous one. close() ends the last entry,
 * finishes the archive and closes the file.
 */
package com.zaldedor.cas.utils.zip;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Writes entries into a Zip file. Not thread safe.
 */
public class ZipOutput extends OutputStream {
	
	private ZipOutputStream mZipOS;
	private ZipParameters mParameters;

	private File mZipFile;

	public ZipOutput(File zip, String password) throws TechnicalException {
		if (zip == null) {
			throw new IllegalArgumentException("Zip file cannot be null");
		}
		try {
			mZipFile = zip;
			// Opening the FileOutputStream creates or truncates the file while the object is being
			// constructed.
			mZipOS = new ZipOutputStream(new FileOutputStream(mZipFile));

			mParameters = new ZipParameters();
			// deflate compression, level 5
			mParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			mParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		    // Marks entry data as coming from written bytes rather than a source file, which lets
		    // putNextEntry take null as its file.
		    mParameters.setSourceExternalStream(true);
		    
			if (password != null && password.length() > 0) { 
			    mParameters.setEncryptFiles(true);
			    // standard zip encryption
			    mParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				mParameters.setPassword(password);
			}

		} catch (FileNotFoundException e) {
			throw new TechnicalException("Cannot create zip file, File: " + zip.getAbsolutePath(),
					e);
		}
	}

	public void nextFileNameInZip(String name) throws TechnicalException {
	    if (name == null) {
	        throw new IllegalArgumentException("File Name in zip cannot be null");
	    }
	    try {
	        // A non-null name in the parameters marks an open entry, which must be closed before
	        // the next one starts.
	        if (mParameters.getFileNameInZip() != null) {
	            mZipOS.closeEntry();
	        }
            mParameters.setFileNameInZip(name);
            mZipOS.putNextEntry(null, mParameters);
        } catch (Exception e) {
            throw new TechnicalException("Cannot write to zip file, File: "
                    + mZipFile.getAbsolutePath() + " Header: " + mParameters.getFileNameInZip() , e);
        }
	}

	@Override
	public void close() throws IOException {
	    try {
    	    if (mParameters.getFileNameInZip() != null) {
	            mZipOS.closeEntry();
	            // Clearing the name stops a second close() from closing the entry again.
	            mParameters.setFileNameInZip(null);
	        }
    		mZipOS.finish();
	    } catch (Exception e) {
            IOException e2 = new IOException("Cannot write to zip file, File: "
                    + mZipFile.getAbsolutePath() + " Header: " + mParameters.getFileNameInZip());
            e2.initCause(e);
    		throw e2;
	    } finally {
            // Runs even when finishing fails, so the underlying file stream is still closed.
            mZipOS.close();
	    }
	}

	@Override
	public void write(int oneByte) throws IOException {
        mZipOS.write(oneByte);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
        mZipOS.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
        mZipOS.write(buffer, offset, count);
	}

	@Override
	public void flush() throws IOException {
		mZipOS.flush();
	}
}
