/*
 * Holds the fields of an update's metainfo.xml, each pulled out of the raw text by tag name with
 * XmlMatch.getTag at construction and then read through getters. UpdateManager uses the version to
 * decide whether to install and the signature to check the APK.
 */
package com.zaldedor.cas.utils.update;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.XmlMatch;
import com.zaldedor.cas.utils.date.SmopaDateFormat;

public class UpdateMetaInfo {
	private final String customerID;
	private final String titile;
	private final String version;
	private final String type;
	private final String buildTime;
	private final String signature;
	
	public UpdateMetaInfo(String xml){
		SLog.i("Update xml: " + xml);
		this.customerID = XmlMatch.getTag("CUSTOMERID",xml);
		this.titile =XmlMatch.getTag("TITLE",xml);
		this.version =XmlMatch.getTag("VERSION",xml);
		this.type =XmlMatch.getTag("TYPE",xml);
		this.buildTime =XmlMatch.getTag("BUILDTIME",xml);
		this.signature =XmlMatch.getTag("SIGNATURE",xml);
	}
	
	public String getType(){
		return type;
	}

	public String getCustomerID() {
		return customerID;
	}

	public String getTitile() {
		return titile;
	}

	public String getVersion() {
		return version;
	}
	
	public String getBuildTime() {
		return buildTime;
	}
	/**
	 * Parses BUILDTIME with the pattern yyyy-MM-dd and returns the parsed value's getTime(), a
	 * count of milliseconds; a new formatter is created on every call.
	 */
	public long getBuildTimeStamp(){
		SmopaDateFormat format = new SmopaDateFormat("yyyy-MM-dd");
		try{
		return format.parse(getBuildTime()).getTime();
			}catch(Throwable e){ // missing or unparseable build time yields 0
				SLog.e(e);
				return 0;
			}
	}
	public String getSignature() {
		return signature;
	}


}
