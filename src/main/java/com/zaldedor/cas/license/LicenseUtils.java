/*
 * Reads the license stored in the app database, checks its signature, decrypts it and answers
 * questions about it. decryptLicense is the shared entry point. It loads the encrypted text and
 * returns the cached plain copy when that text is unchanged. Otherwise it verifies the signature,
 * recovers a key by RSA decryption with the device private key, and decrypts the license with RC4.
 * isLicenceValid reads the expiry and the warning offsets from the plain XML, can store the
 * derived dates through SConf, and maps today onto a state code. getValueFromLicense and
 * getPropertyFromLicense look up single tags or PROPERTY entries in the same XML.
 */
package com.zaldedor.cas.license;

import android.content.Context;
import android.database.Cursor;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.XmlMatch;
import com.zaldedor.cas.utils.date.DateFormats;
import com.zaldedor.cas.utils.date.DateUtils;
import com.zaldedor.cas.utils.date.ServerDate;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LicenseUtils {

	private LicenseUtils() {
	}

	/**
	 * Value that getPropertyFromLicense returns for DEVICE_COLLECTION_MODE in test mode, instead
	 * of reading the license. setCollectionMode changes it.
	 */
	private static String DEVICE_COLLECTION_MODE = "OFFLINE";

	/**
	 * Lets isLicenceValid log the license text only on its first call in the process.
	 */
	private static boolean logLicense = true;

	/** cached encrypted license. used to determine if the license in the db has changed */
	private static String mEncryptedLicense = null;
	
	/** cached decrypted license. used to avoid decrypting the mEncryptedLicense on every request */
	private static String mLicense = null;
	
	/**
	 * Get the license from the database and decipher it
	 * 
	 * @param helper
	 * @return String
	 * @throws TechnicalException 
	 */
	public static String decryptLicense(DatabaseHelper helper) throws TechnicalException, BusinessException {
		try {
			String licenseEncrypted = null;
			// The setting row is looked up by id with a bound parameter. If no row comes back,
			// licenseEncrypted stays null.
			Cursor c = helper.getReadableDatabase().rawQuery("SELECT value FROM cas_apisetting WHERE id=?;", 
					new String[] { String.valueOf(16) });
			if (c != null && c.moveToFirst()) {
				licenseEncrypted = c.getString(0);
			}
			// The cursor is closed before the cache check, so it is released on the early return
			// as well.
			if (c != null)
				c.close();
			//== cached response
			if (mEncryptedLicense != null && mEncryptedLicense.equals(licenseEncrypted)) {
				return mLicense;
			}
			//== verify license's signature
			verifyLicense(helper, licenseEncrypted);
			
			// get the E key: RSA encrypted, urlEncoded, b64 encoded
			CasApiSetting currEKeyEncrypted = (CasApiSetting) helper.getSimpleDao(CasApiSetting.class).queryForId(
					26);
			// Per the inline notes, the key is URL-decoded, then Base64-decoded, then
			// RSA-decrypted with the device private key.
			String eKeyEncrypted = currEKeyEncrypted.getValue(); // encypted key
			// decode
			String urlDecodedEKey = EncryptionManager.urlDecode(eKeyEncrypted); // urlDecoded
			byte[] eKey = EncryptionManager.decryptRSADevicePrivate(Base64.decode(urlDecodedEKey)); // RSA decrypted
			// decode with the E key the license
			byte[] licenseBytes = EncryptionManager.decryptRc4(eKey, Base64.decode(licenseEncrypted));
			// The license is Base64-decoded, RC4-decrypted with that key and read as UTF-8. The
			// encrypted text is cached only after this succeeds.
			mLicense = new String(licenseBytes, "UTF-8");

			//== caching encrypted license 
			mEncryptedLicense = licenseEncrypted;
			SLog.i("License: " + mLicense);
			return mLicense;
		} 
		catch (UnsupportedEncodingException e) {
			// Encoding, SQL and StringIndexOutOfBounds failures are wrapped as TechnicalException.
			// Other runtime exceptions pass through unwrapped.
			throw new TechnicalException(e);
		} 
		catch (SQLException e) {
			throw new TechnicalException(e);
		}
		catch (StringIndexOutOfBoundsException e){
			throw new TechnicalException(e);
		}
	}
	
	/**
	 * Verify license's signature
	 * 
	 * @param helper
	 * @param encryptedLicense
	 * @throws TechnicalException 
	 */
	private static void verifyLicense(DatabaseHelper helper, String encryptedLicense) throws TechnicalException, BusinessException {


		// The signature is checked against the platform-default bytes of the stored encrypted
		// text, not the decrypted license. A failed check throws BusinessException with code 31.
		try {
			CasApiSetting currLicenseSignature = (CasApiSetting) helper.getSimpleDao(CasApiSetting.class)
					.queryForId(25); // signed, b64, urlEncoded

			String signature = currLicenseSignature.getValue();
			byte[] signatureDecoded = Base64.decode(EncryptionManager.urlDecode(signature)); // signature
			boolean verified = EncryptionManager.verify(encryptedLicense.getBytes(), signatureDecoded);
			if(!verified) {
				throw new BusinessException(31);
			} 
		} 
		catch (SQLException e) {
			throw new TechnicalException(e);
		} 
	}
	
	
	/**
	 * This method check if the current License is still valid
	 * @param helper
	 * @param updateSettngs
	 * @return
	 * @throws TechnicalException
	 * @throws BusinessException
	 */
	public static LicenseCheckoutReply isLicenceValid(DatabaseHelper helper, boolean updateSettngs) throws TechnicalException, BusinessException {
		long start = System.nanoTime();
		try {
			// Sets up the Bouncy Castle provider before decryptLicense runs any decryption.
			EncryptionManager.initBouncyCastleProvider();
			String license = decryptLicense(helper);
			if (logLicense) {
				SLog.i("license: "+license);
				logLicense= false;
			}
			// VALID-UNTIL is read as seconds. The 1000L factor makes the product a long, so the
			// millisecond value does not overflow int.
			final String validUntil = XmlMatch.getTag("VALID-UNTIL", license);
			
			Date valid= new Date(Integer.valueOf(validUntil) * 1000L);
			
			final Date today = new ServerDate();
			if (SLog.serenityInfoEnabled) {
				SLog.i("license validity: "+valid.toString());
				SLog.i("today: "+today.toString());
			}
			
			//== calculate date when license should be alerted
			final Calendar c = Calendar.getInstance();
			
			final String licenseRedStr = XmlMatch.getTagWithName("PROPERTY", SConf.LICENSE_WARNING_RED, license);
			final Integer licenseRed = Integer.valueOf(licenseRedStr);
			c.setTime(valid);
			c.add(Calendar.DATE, -licenseRed);
			final Date redAlertDate = c.getTime();
			
			final String licenseYellowStr = XmlMatch.getTagWithName("PROPERTY", SConf.LICENSE_WARNING_YELLOW, license);
			final Integer licenseYellow = Integer.valueOf(licenseYellowStr);
			c.setTime(valid);
			c.add(Calendar.DATE, -licenseYellow);
			final Date yellowAlertDate = c.getTime();

			final String licenseGreenStr = XmlMatch.getTagWithName("PROPERTY", SConf.LICENSE_WARNING_GREEN, license);
			final Integer licenseGreen = Integer.valueOf(licenseGreenStr);
			c.setTime(valid);
			c.add(Calendar.DATE, -licenseGreen);
			final Date greenAlertDate = c.getTime();
			
			// Stores the expiry at Server level and the three computed alert dates at License
			// level. The LICENSE_WARNING keys then hold formatted dates, while the license XML
			// properties of the same names hold day counts.
			if (updateSettngs) {
				SConf.set(SConf.EXPIRATION_DATE, DateFormats.formatDate(CASConf.getAppContext(), valid), SConf.ACCESS_SERVER);
				SConf.set(SConf.LICENSE_WARNING_RED, DateFormats.formatDate(CASConf.getAppContext(), redAlertDate), SConf.ACCESS_LICENSE);
				SConf.set(SConf.LICENSE_WARNING_YELLOW, DateFormats.formatDate(CASConf.getAppContext(), yellowAlertDate), SConf.ACCESS_LICENSE);
				SConf.set(SConf.LICENSE_WARNING_GREEN, DateFormats.formatDate(CASConf.getAppContext(), greenAlertDate), SConf.ACCESS_LICENSE);
			}
			
			// Test mode returns OK only after parsing, so a malformed or unverifiable license
			// still fails in test mode.
			if (SmopaVersion.isTestMode()) {
				SLog.i("Skipping license check for test mode");
				return new LicenseCheckoutReply(STATE_LICENSE_OK);
			}
			
			// Checks run from the most to the least severe and the first hit wins. With offsets
			// red 5, yellow 15 and green 30, a day 10 days before expiry is past the yellow date
			// but not the red one, so it gives YELLOW with the day count from DateUtils. After
			// expiry, BusinessException 32 is thrown instead of a state being returned.
			if (today.after(valid)) {
				throw new BusinessException(32);
			}
			else if (today.after(redAlertDate)) {
				return new LicenseCheckoutReply(STATE_LICENSE_ALERT_RED, DateUtils.getDaysBetweenDates(today, valid));
			}
			else if (today.after(yellowAlertDate)) {
				return new LicenseCheckoutReply(STATE_LICENSE_ALERT_YELLOW, DateUtils.getDaysBetweenDates(today, valid));
			}
			else if (today.after(greenAlertDate)) {
				return new LicenseCheckoutReply(STATE_LICENSE_ALERT_GREEN, DateUtils.getDaysBetweenDates(today, valid));
			}
			else {
				return new LicenseCheckoutReply(STATE_LICENSE_OK);
			}
		}
		catch (BusinessException e) {
			// BusinessException passes through unchanged. Every other failure, including a number
			// that won't parse or a missing tag, becomes TechnicalException.
			throw e;
		}
		catch (Exception e) {
			throw new TechnicalException(e);
		}
		finally {
			// Runs on every exit, exceptions included, and logs the elapsed nanoseconds converted
			// to milliseconds.
			long stop = System.nanoTime();
			SLog.i("Checking license took: " + ((stop - start)/1000000.0) + " ms");
		}
	}
	
	/**
	 * State codes returned in LicenseCheckoutReply. Higher values mean the expiry is nearer.
	 */
	public static final int STATE_LICENSE_OK = 0;
	public static final int STATE_LICENSE_ALERT_GREEN = 1;
	public static final int STATE_LICENSE_ALERT_YELLOW = 2;
	public static final int STATE_LICENSE_ALERT_RED = 3;
	
	/**
	 * This method get the value from license given the name of the field
	 * 
	 * @param appContext
	 * @param key
	 * @return
	 * @throws TechnicalException
	 */
	public static String getValueFromLicense(Context appContext, String key) throws TechnicalException {
		String licenceXML;
		// Null arguments are rejected before any database access. appContext is only checked, not
		// used; the helper comes from CASConf.
		if (key == null || appContext == null) {
			throw new IllegalArgumentException("Property name or application context cannot be null");
		}

		try {
			licenceXML = decryptLicense(CASConf.getDbHelper());
		} catch (BusinessException e) {
			throw new TechnicalException(e);
		}

		// The key is upper-cased before lookup, so "valid-until" finds VALID-UNTIL.
		return XmlMatch.getTag(key.toUpperCase(), licenceXML);
	}

	/**
	 * This method get the property description from license. This method first decrypt the license and verify the signature. Then, parse the XML
	 * and look up the PROPERTY with the given name.
	 * 
	 * @param appContext
	 *            - android application context.
	 * @param property
	 *            - value of the name attribute in XML file
	 * @return
	 * @throws TechnicalException
	 */
	public static String getPropertyFromLicense(Context appContext, String property) throws TechnicalException {
		String licenceXML;
		if (property == null || appContext == null) {
			throw new IllegalArgumentException("Property name or application context cannot be null");
		}
		
		// In test mode only this one property bypasses the license.
		if (SmopaVersion.isTestMode() && property.equals("DEVICE_COLLECTION_MODE")) {
			return DEVICE_COLLECTION_MODE;
		}
		
		try {
			licenceXML = decryptLicense(CASConf.getDbHelper());
		} catch (BusinessException e) {
			throw new TechnicalException(e);
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		try {
			// Turns off external entity resolution. If the parser rejects a feature, the error is
			// ignored and parsing goes ahead with its defaults.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}

		DocumentBuilder dBuilder;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			SLog.e("ERROR during create instance of XML Document Builder", e);
			// A builder or parse failure returns the same empty string as a property that isn't
			// found, so callers can't tell the two apart.
			return "";
		}
		Document doc;
		try {
			doc = dBuilder.parse(new InputSource(new StringReader(licenceXML)));
		} catch (SAXException e) {
			SLog.e("ERROR during XML parse. XML=\n" + licenceXML + "\n", e);
			return "";
		} catch (IOException e) {
			SLog.e("ERROR during XML parse. XML=\n" + licenceXML + "\n", e);
			return "";
		}
		doc.getDocumentElement().normalize();

		NodeList fieldList = doc.getElementsByTagName("PROPERTIES");
		// Exactly one PROPERTIES element must exist, otherwise TechnicalException is thrown.
		if (fieldList.getLength() == 0) {
			throw new TechnicalException(
					"Error during parse XML File. 'PROPERTIES' node does not consist of children.");
		}
		if (fieldList.getLength() > 1) {
			throw new TechnicalException(
					"Error during parse XML File. There is more then 1 occurences of 'PROPERTIES' tag node.");
		}
		fieldList = fieldList.item(0).getChildNodes();
		String fieldValue;
		Node fieldNode;
		// Walks the direct children of PROPERTIES and skips text nodes such as whitespace. Every
		// other child must carry a name attribute. The first match that has content returns its
		// first child's value; a matching empty element is skipped, so a later entry with the same
		// name can still match.
		for (int fieldCounter = 0; fieldCounter < fieldList.getLength(); fieldCounter++) {
			fieldNode = fieldList.item(fieldCounter);
			if (fieldNode.getNodeType() != Node.TEXT_NODE) {
				fieldValue = fieldNode.getAttributes().getNamedItem("name").getNodeValue();
				if (property.equals(fieldValue) && fieldNode.getFirstChild() != null) {
					return fieldNode.getFirstChild().getNodeValue();
				}
			}
		}
		// No child matched, so the empty string is returned.
		return "";
	}

	/**
	 * Affects only the test-mode answer for DEVICE_COLLECTION_MODE in getPropertyFromLicense.
	 */
	public static void setCollectionMode(String mode) {
		DEVICE_COLLECTION_MODE = mode;
	}
}
