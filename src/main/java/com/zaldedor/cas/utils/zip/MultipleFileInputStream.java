/*
 * Reads a list of files one after another as a single byte stream, opening each file only when the
 * previous one is exhausted. A ProgressListener, if given, is told the index of the file being
 * opened and the list size: (0, 3) at construction for three files, then (1, 3) and (2, 3) as
 * reading advances. Only the single-byte read is overridden, so the bulk reads inherited from
 * InputStream also go through it one byte at a time.
 */
package com.zaldedor.cas.utils.zip;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.interfaces.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class MultipleFileInputStream extends InputStream {
	private List<File> mFiles;
	private Iterator<File> mIter;
	private File mCurrent = null;
	private FileInputStream mIS = null;
	
	private ProgressListener mListener = null;
	private long mNum;
	
	/**
	 * Opens the first file at once, so a missing first file throws here. An empty list leaves mIS
	 * null, and read then returns -1 immediately.
	 */
	public MultipleFileInputStream(List<File> files, ProgressListener listener) throws FileNotFoundException {
		mFiles = files;
		mIter = mFiles.iterator();
		
		mListener = listener;
		
		if(mIter.hasNext()){
			mCurrent = mIter.next();
			SLog.i("Opening "+mCurrent.getAbsolutePath());
			mIS = new FileInputStream(mCurrent);
		}
		mNum = 0;
		
		if(mListener != null){
			mListener.onProgressChanged(mNum, mFiles.size());
		}
	}
	
	/**
	 * Sums the lengths of every file in the list, including ones already read, and narrows the
	 * total to int.
	 */
	@Override
	public int available() throws IOException {
		int size = 0;
		for(File f:mFiles){
			size += f.length();
		}
		return size;
	}

	@Override
	public int read() throws IOException {
		if(mIS == null)
			return -1;
		
		int ret = mIS.read();
		// Loops rather than switching once, so empty files are skipped until a byte or the end of
		// the last file is found.
		while(ret == -1 && mIter.hasNext()){
			mCurrent = mIter.next();
			SLog.i("Opening "+mCurrent.getAbsolutePath());
			mIS.close();
			mNum++;
			if(mListener != null){
				mListener.onProgressChanged(mNum, mFiles.size());
			}
			mIS = new FileInputStream(mCurrent);
			ret = mIS.read();
		}
		return ret;
	}

	@Override
	public void close() throws IOException {
		// Only the file currently open needs closing; earlier ones were closed as read advanced.
		if(mIS != null){
			mIS.close();
		}
		super.close();
	}

	
}
