/*
 * Generates identifiers: a 32-character numeric PTN from device id, server time and a secure
 * random number; random UUIDs checked against every UUID already returned in this process; and
 * file identifiers built mostly from caller-supplied numbers. getUUID falls back to getOwnUUID
 * when a generated value repeats, and getOwnUUID and getFileUuidId both seed a Random from clock,
 * memory and the shared counter mIterator, which each call advances.
 */
package com.zaldedor.cas.utils;

import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;

public class TransactionUtils {
	private TransactionUtils() {
	}
			
	
	/**
	 * Counter mixed into every seed and incremented per call, so seeds differ even when clock and
	 * memory readings repeat.
	 */
	private static long mIterator = System.currentTimeMillis() + new Object().hashCode() * Thread.currentThread().hashCode();
	
	private static String lastUUID = "";
	/**
	 * Holds every UUID returned by getUUID for the life of the process; it only grows.
	 */
	private static HashSet<String> set = new HashSet<>();
	private static SecureRandom sRand = null;
	/**
	 * Left-pads with zeros or keeps the rightmost len characters: "123" with 5 gives "00123",
	 * "1234567" with 5 gives "34567".
	 */
	private static String cutNum(String txt, int len){
		if(txt.length() < len){
			int diff = (len - txt.length());
			for(int i = 0; i < diff; i++) txt = "0" + txt;
		}
		else if (txt.length() > len){
			txt = txt.substring(txt.length() - len);
		}
		return txt;
	}
	/**
	 * Generate a unique PtnID that is:
	 * 5 char: device id 
	 * +
	 * 13 char: server current time 
	 * + 
	 * 14 char: random positive pseudo signed long int 
	 * 
	 * @return String
	 * */
	public static String getPTN() {
		String deviceID = SConf.getString("DEVICE_SMOPA_ID");
		String timestamp =Long.toString( SmopaDate.serverCurrentTimeMillis() );
		if( sRand == null)
			sRand = new SecureRandom();
		// A positive long has up to 19 digits; cutNum keeps only the last 14.
		String random = Long.toString(Math.abs(sRand.nextLong()));
		
		SLog.i("UUID generator, deviceID: " + deviceID + " timestamp: " + timestamp + " random: " + random);
		deviceID = cutNum(deviceID, 5);
		timestamp = cutNum(timestamp, 13);
		random = cutNum(random, 14);

		StringBuilder builder = new StringBuilder(36);
		builder.append(deviceID);
		// The two appends together copy all 13 timestamp characters, giving 5 + 13 + 14 = 32
		// characters.
		builder.append(timestamp,0,11);	//index: 5
		builder.append(timestamp,11,13);	//index: 16
		builder.append(random);	//index: 18
		String uuid = builder.toString();
		
		SLog.i("UUID generator, uuid: " + uuid);
		
		return uuid;
	}
	public static String getUUID() {

				String uuid = UUID.randomUUID().toString();
				SLog.i("Generated UUID: " + uuid);

				// Repeats until the value differs from the last one and from every earlier one.
				while (lastUUID.equals(uuid)||set.contains(uuid)){
					SLog.e("Last generated UUID is execly the same like current!!!!! This should never never happen: "+lastUUID+". Generating UUID one more time");
					uuid = TransactionUtils.getOwnUUID();
				}

				lastUUID = uuid; 
				set.add(lastUUID);

				return uuid;
	}

	private static String getOwnUUID(){
		NumberFormat num12Format = new DecimalFormat("000000000000");
		NumberFormat num4Format = new DecimalFormat("0000");
		
		long seed = System.currentTimeMillis();
		seed ^= System.nanoTime();
		seed += new Object().hashCode() * Runtime.getRuntime().hashCode();
		seed ^= Runtime.getRuntime().freeMemory();
		seed += mIterator++;
		
		Random rand = new Random(seed);
		
		// The first group comes from the Random object's hashCode, not its output, right-padded
		// with zeros to 8 characters.
		String num8Str = Integer.toString(rand.hashCode());
		while(num8Str.length() < 8) num8Str = num8Str + "0";
		
		String uuid = num8Str 
				+ 	"-" 
				+	num4Format.format(Math.abs(rand.nextInt())%10000) 
				+	"-" 
				+ 	num4Format.format(Math.abs(rand.nextInt())%10000) 
				+ 	"-"
				+ num4Format.format(Math.abs(rand.nextInt())%10000)  
				+ 	"-" 
				+ num12Format.format(Math.abs(rand.nextLong()));
		
		SLog.i("Generated UUID: " + uuid + " with seed:" + seed);
		return uuid;
	}
	
	/**
	 * Layout is deviceId right-padded with zeros to 8 characters (12 gives "12000000"), then 4
	 * random digits, sentNo and syncTableId as 4 digits each, and entityId as 12 digits. Only the
	 * second group is random.
	 */
	public static String getFileUuidId(Integer deviceId, Integer syncTableId, Integer entityId,  Integer sentNo){
		NumberFormat num12Format = new DecimalFormat("000000000000");
		NumberFormat num4Format = new DecimalFormat("0000");
		
		long seed = System.currentTimeMillis();
		seed ^= System.nanoTime();
		seed += new Object().hashCode() * Runtime.getRuntime().hashCode();
		seed ^= Runtime.getRuntime().freeMemory();
		seed += mIterator++;
		
		Random rand = new Random(seed);
		
		// A null deviceId gives "00000000"; an id longer than 8 characters is kept whole.
		String num8Str = deviceId != null ? String.valueOf( deviceId ) : "";
		while(num8Str.length() < 8) num8Str = num8Str + "0";
		
		String uuid = num8Str 
				+ 	"-" 
				+	num4Format.format(Math.abs(rand.nextInt())%10000) 
				+	"-"
				+ num4Format.format( sentNo )
				+ 	"-" 
				+	num4Format.format( syncTableId )
				+ 	"-"
				+ num12Format.format( entityId );
		
		SLog.i("Generated UUID: " + uuid + " with seed:" + seed);
		return uuid;
	}

}
