/*
 * Keeps a map of objects, serialized as one HashMap in a private app file, which is read and
 * rewritten whole on every load or save. Callers store values with saveData and register one
 * InternalDataAction per key. loadDataAndRunActions later hands each stored value to the action
 * for its key and drops every key from the file. The file and the callback map are touched only
 * under the static lock mLock, and isLocked marks that a holder is inside. The guarded methods
 * therefore throw IllegalStateException when an action run by loadDataAndRunActions calls back
 * into this class on the same thread.
 */
package com.zaldedor.cas.utils.sdcard;

import android.content.Context;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Internal app data storage, kept in the app's private files instead of on the SD Card
 */
public class InternalDataManager {

	private static String FILENAME = "internal.dat";
	
	private static Object mLock = new Object();
	private static boolean isLocked = false;
	
	private InternalDataManager(){
		// no instances
	}	
	
	/**
	 * Returns null both when the key is absent and when the file cannot be read or deserialized.
	 */
	public static Object loadData(Context c,String key){
		// synchronized is reentrant, so without this check a call made from inside an action would
		// enter the lock, and its finally block would clear isLocked while loadDataAndRunActions
		// is still running.
		if (isLocked && Thread.holdsLock(mLock)){
			throw new IllegalStateException("saveData cannot be called from callback");
		} else {
			synchronized (mLock){
				isLocked = true;
				try {
					HashMap<String, Object> map = loadDataInternal(c);
					return map.get(key);
				} catch (TechnicalException e) {
					SLog.e(e);
					return null;
				} finally {
					isLocked = false;
				}
			}
		}
	}
	
	
	/**
	 * Reads, changes and writes back the whole map: with {"a"=1} stored, saveData(c,"b",2) writes
	 * {"a"=1,"b"=2}. If the stored file cannot be read, a fresh map is used, so the file is
	 * rewritten holding only this key.
	 */
	public static void saveData(Context c,String key,Object data){
		
		if (isLocked && Thread.holdsLock(mLock)){
			throw new IllegalStateException("saveData cannot be called from callback");
		} else {
			synchronized (mLock){
				isLocked = true;
				try {
					HashMap<String, Object> map;
					try {
						map = loadDataInternal(c);
					} catch (TechnicalException e1) {
						SLog.e(e1);
						map = new HashMap<String, Object>();
					}
					try {
						map.put(key,data);
						saveDataInternal(c,map);
					} catch (Throwable t) {
						SLog.e(t);
					}

				} finally {
					isLocked = false;
				}
			}
		}
		
	}
	
	
	
	/**
	 * One action per key, kept in memory only; registering the same key again replaces the earlier
	 * action.
	 */
	private static HashMap<String, InternalDataAction> callbacks = new HashMap<String, InternalDataAction>();
	
	public static void registerInternalDataAction(String key,InternalDataAction callback){
		if (isLocked && Thread.holdsLock(mLock)){
			throw new IllegalStateException("registerInternalDataAction cannot be called from callback");
		} else {
			synchronized (mLock){
				isLocked = true;
				try {
					SLog.i("Registered callback: "+callback);
					callbacks.put(key, callback);
				} finally {
					isLocked = false;
				}
			}
		}
		
	}
	
	
	public static void unregisterAll(){
		if (isLocked && Thread.holdsLock(mLock)){
			throw new IllegalStateException("unregisterAll cannot be called from callback");
		} else {
			synchronized (mLock){
				isLocked = true;
				try {
					callbacks.clear();
					SLog.i("InternalMemData.unregiserAll()");					
				} finally {
					isLocked = false;
				}
			}
		}
	}
	
	
	/**
	 * Holds mLock while it runs, so each action executes inside the lock and the guarded methods
	 * throw if an action calls them. A key with no registered action is still removed, and so is
	 * one whose action throws.
	 */
	public static void loadDataAndRunActions(Context c){
		
		synchronized (mLock){
			isLocked = true;
			try {
				SLog.i("Starting Internal Data Actions");
				
				HashMap<String, Object> map;
				try {
					map = loadDataInternal(c);
				} catch (TechnicalException e1) {
					SLog.e(e1);
					return;
				}
				
				// Iterates over a copy of the keys because the loop removes entries from map,
				// which would otherwise break the key-set iterator.
				for (String key : new ArrayList<String>(map.keySet())){
					try {
						InternalDataAction cb = callbacks.get(key);
						if (cb != null){
							SLog.i("Calling action for: "+key+" callback:"+cb);
							cb.onInternalDataFound(c, key, map.get(key));
						} else {
							SLog.w("Cannot find action for key: '"+key+"'. Removing data from file.");
						}
					} catch (Throwable t){
						SLog.e(t);
					}
					// Every key read from the file is removed here, so the save after the loop
					// writes an empty map.
					map.remove(key); // remove and continue with others if t occurred
							
				}
				
				// save what's left
				saveDataInternal(c,map);
			} catch (TechnicalException e) {
				SLog.e(e);	
			} finally {
				isLocked = false;
			}
		}
	}
	
	
	
	
	
	/**
	 * A missing file yields an empty map, and any failure, including content that is not a
	 * HashMap, is wrapped in TechnicalException. The cast is unchecked, so the key and value types
	 * are not verified.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> loadDataInternal(Context c) throws TechnicalException{
		try {
			File f = c.getFileStreamPath(FILENAME);
			if (!f.exists()){
				return new HashMap<String, Object>();
			} else {
				SLog.i("Loading data from "+f.getAbsolutePath());
				FileInputStream fin = new FileInputStream(f);
				try {
					ObjectInputStream ois = new ObjectInputStream(fin);
				    HashMap<String, Object> map = (HashMap<String, Object>)ois.readObject();
				    ois.close();
				    return map;
				} finally {
				    fin.close();
				}
			}
		
		} catch (Throwable t){
			throw new TechnicalException(t);
		}
	}
	
	/**
	 * Truncates the file and writes the full map each time; nothing is appended.
	 */
	private static void saveDataInternal(Context c,HashMap<String, Object> map)throws TechnicalException{
		
		try {
			File f = c.getFileStreamPath(FILENAME);
			SLog.i("Saving data to "+f.getAbsolutePath());
			FileOutputStream fout = new FileOutputStream(f);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(map);
			oos.close();
			fout.close();
		} catch (Throwable t) {
			throw new TechnicalException(t);
		}
	}



	/**
	 * Deletes the file without setting isLocked, and registered actions stay in place.
	 */
	public static void removeInternalData(Context context) {
		
		if (isLocked && Thread.holdsLock(mLock)){
			throw new IllegalStateException("registerInternalDataAction cannot be called from callback");
		} else {
			synchronized (mLock){
				// remove internal file
				File f = context.getFileStreamPath(FILENAME);
				f.delete();
			}
		}
		
	}
	

}
