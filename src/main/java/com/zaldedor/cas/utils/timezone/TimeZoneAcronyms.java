/*
 * Holds a fixed, in-memory table of time zone abbreviations, each paired with a readable name and
 * a fixed offset written as "UTC", "UTC±hh" or "UTC±hh:mm", and resolves an abbreviation to a
 * java.util.TimeZone. The static initializer fills the shared list once when the class loads, and
 * the private constructor means no other rows can be created. find scans that list in insertion
 * order, and getTimeZone builds on it by rewriting the offset into the "GMT" custom ID form that
 * TimeZone.getTimeZone parses. When an abbreviation is not in the table, getTimeZone hands the raw
 * text to TimeZone.getTimeZone instead, so full zone IDs still resolve. Nothing changes the list
 * after loading, and callers get only a copy of it.
 */
package com.zaldedor.cas.utils.timezone;

import com.zaldedor.cas.log.app.SLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Each instance is one row of the table, holding an abbreviation, its description and its offset
 * text; find compares rows only by abbreviation, ignoring case.
 */
public class TimeZoneAcronyms {

	/**
	 * Shared by every static method and filled only by the static block below. Its 194 rows fit
	 * within the initial capacity of 200, so loading never grows the backing array. Order matters,
	 * because find returns the first matching row.
	 */
	private static ArrayList<TimeZoneAcronyms> list=new ArrayList<TimeZoneAcronyms>(200);
	
	static{
		// Arguments are abbreviation, description and offset. The offset must be plain "UTC" or
		// "UTC" followed by a sign and hh or hh:mm, because getTimeZone turns it into a custom ID
		// such as "GMT+10:30", which TimeZone parses as 37,800,000 ms.
		list.add(new TimeZoneAcronyms( "ACDT",		"Australian Central Daylight Time",					"UTC+10:30"));
		list.add(new TimeZoneAcronyms( "ACST",		"Australian Central Standard Time",					"UTC+09:30"));
		list.add(new TimeZoneAcronyms( "ACT",		"ASEAN Common Time",								"UTC+08"));
		list.add(new TimeZoneAcronyms( "ADT",		"Atlantic Daylight Time",							"UTC-03"));
		list.add(new TimeZoneAcronyms( "AEDT",		"Australian Eastern Daylight Time",					"UTC+11"));
		list.add(new TimeZoneAcronyms( "AEST",		"Australian Eastern Standard Time",					"UTC+10"));
		list.add(new TimeZoneAcronyms( "AFT",		"Afghanistan Time",									"UTC+04:30"));
		list.add(new TimeZoneAcronyms( "AKDT",		"Alaska Daylight Time",								"UTC-08"));
		list.add(new TimeZoneAcronyms( "AKST",		"Alaska Standard Time",								"UTC-09"));
		list.add(new TimeZoneAcronyms( "AMST",		"Armenia Summer Time",								"UTC+05"));
		list.add(new TimeZoneAcronyms( "AMT",		"Armenia Time",										"UTC+04"));
		list.add(new TimeZoneAcronyms( "ART",		"Argentina Time",									"UTC-03"));
		// Four rows share "AST". find stops at this first one, so "ast" or "AST" resolves to
		// UTC+03, and the UTC-04 row further down is reachable only through getTimezonesAcronyms.
		list.add(new TimeZoneAcronyms( "AST",		"Arab Standard Time (Kuwait, Riyadh)",				"UTC+03"));
		list.add(new TimeZoneAcronyms( "AST",		"Arabian Standard Time (Abu Dhabi, Muscat)",		"UTC+04"));
		list.add(new TimeZoneAcronyms( "AST",		"Arabic Standard Time (Baghdad)",					"UTC+03"));
		list.add(new TimeZoneAcronyms( "AST",		"Atlantic Standard Time",							"UTC-04"));
		list.add(new TimeZoneAcronyms( "AWDT",		"Australian Western Daylight Time",					"UTC+09"));
		list.add(new TimeZoneAcronyms( "AWST",		"Australian Western Standard Time",					"UTC+08"));
		list.add(new TimeZoneAcronyms( "AZOST",		"Azores Standard Time",								"UTC-01"));
		list.add(new TimeZoneAcronyms( "AZT",		"Azerbaijan Time",									"UTC+04"));
		list.add(new TimeZoneAcronyms( "BDT",		"Brunei Time",										"UTC+08"));
		list.add(new TimeZoneAcronyms( "BIOT",		"British Indian Ocean Time",						"UTC+06"));
		list.add(new TimeZoneAcronyms( "BIT",		"Baker Island Time",								"UTC-12"));
		list.add(new TimeZoneAcronyms( "BOT",		"Bolivia Time",										"UTC-04"));
		list.add(new TimeZoneAcronyms( "BRT",		"Brasilia Time",									"UTC-03"));
		// Of the two "BST" rows this one comes first, so find returns UTC+06 rather than the
		// UTC+01 row after it.
		list.add(new TimeZoneAcronyms( "BST",		"Bangladesh Standard Time",							"UTC+06"));
		list.add(new TimeZoneAcronyms( "BST",		"British Summer Time (British Standard Time from Feb 1968 to Oct 1971)", "UTC+01"));
		list.add(new TimeZoneAcronyms( "BTT",		"Bhutan Time",										"UTC+06"));
		list.add(new TimeZoneAcronyms( "CAT",		"Central Africa Time",								"UTC+02"));
		list.add(new TimeZoneAcronyms( "CCT",		"Cocos Islands Time",								"UTC+06:30"));
		list.add(new TimeZoneAcronyms( "CDT",		"Central Daylight Time (North America)",			"UTC-05"));
		list.add(new TimeZoneAcronyms( "CEDT",		"Central European Daylight Time",					"UTC+02"));
		list.add(new TimeZoneAcronyms( "CEST",		"Central European Summer Time (Cf. HAEC)",			"UTC+02"));
		list.add(new TimeZoneAcronyms( "CET",		"Central European Time",							"UTC+01"));
		list.add(new TimeZoneAcronyms( "CHADT",		"Chatham Daylight Time",							"UTC+13:45"));
		list.add(new TimeZoneAcronyms( "CHAST",		"Chatham Standard Time", 							"UTC+12:45"));
		list.add(new TimeZoneAcronyms( "CHOT",		"Choibalsan",										"UTC+08"));
		// The two "ChST" rows are identical, so whichever one find reaches gives the same offset;
		// getTimezonesAcronyms still lists both.
		list.add(new TimeZoneAcronyms( "ChST",		"Chamorro Standard Time",							"UTC+10"));
		list.add(new TimeZoneAcronyms( "ChST",		"Chamorro Standard Time",							"UTC+10"));
		list.add(new TimeZoneAcronyms( "CHUT",		"Chuuk Time",										"UTC+10"));
		list.add(new TimeZoneAcronyms( "CIST",		"Clipperton Island Standard Time",					"UTC-08"));
		list.add(new TimeZoneAcronyms( "CIT",		"Central Indonesia Time",							"UTC+08"));
		list.add(new TimeZoneAcronyms( "CKT",		"Cook Island Time",									"UTC-10"));
		list.add(new TimeZoneAcronyms( "CLST",		"Chile Summer Time",								"UTC-03"));
		list.add(new TimeZoneAcronyms( "CLT",		"Chile Standard Time",								"UTC-04"));
		list.add(new TimeZoneAcronyms( "COST",		"Colombia Summer Time",								"UTC-04"));
		list.add(new TimeZoneAcronyms( "COT",		"Colombia Time",									"UTC-05"));
		// Five "CST" rows follow. find returns this North American one, UTC-06, which becomes
		// GMT-06 with a raw offset of -21,600,000 ms.
		list.add(new TimeZoneAcronyms( "CST",		"Central Standard Time (North America)",			"UTC-06"));
		list.add(new TimeZoneAcronyms( "CST",		"China Standard Time",								"UTC+08"));
		list.add(new TimeZoneAcronyms( "CST",		"Central Standard Time (Australia)",				"UTC+09:30"));
		list.add(new TimeZoneAcronyms( "CST",		"Central Summer Time (Australia)",					"UTC+10:30"));
		list.add(new TimeZoneAcronyms( "CST",		"Cuba Standard Time",								"UTC-05"));
		list.add(new TimeZoneAcronyms( "CT",		"China time",										"UTC+08"));
		list.add(new TimeZoneAcronyms( "CVT",		"Cape Verde Time",									"UTC-01"));
		list.add(new TimeZoneAcronyms( "CWST",		"Central Western Standard Time (Australia)",		"UTC+08:45"));
		list.add(new TimeZoneAcronyms( "CXT",		"Christmas Island Time",							"UTC+07"));
		list.add(new TimeZoneAcronyms( "DAVT",		"Davis Time",										"UTC+07"));
		list.add(new TimeZoneAcronyms( "DDUT",		"Dumont d'Urville Time",							"UTC+10"));
		list.add(new TimeZoneAcronyms( "DFT",		"AIX specific equivalent of Central European Time", "UTC+01"));
		list.add(new TimeZoneAcronyms( "EASST",		"Easter Island Standard Summer Time",				"UTC-05"));
		list.add(new TimeZoneAcronyms( "EAST",		"Easter Island Standard Time", 						"UTC-06"));
		list.add(new TimeZoneAcronyms( "EAT",		"East Africa Time", 								"UTC+03"));
		list.add(new TimeZoneAcronyms( "ECT",		"Eastern Caribbean Time (does not recognise DST)", "UTC-04"));
		list.add(new TimeZoneAcronyms( "ECT",		"Ecuador Time",										"UTC-05"));
		list.add(new TimeZoneAcronyms( "EDT",		"Eastern Daylight Time (North America)",			"UTC-04"));
		list.add(new TimeZoneAcronyms( "EEDT",		"Eastern European Daylight Time",					"UTC+03"));
		list.add(new TimeZoneAcronyms( "EEST",		"Eastern European Summer Time",						"UTC+03"));
		list.add(new TimeZoneAcronyms( "EET",		"Eastern European Time",								"UTC+02"));
		list.add(new TimeZoneAcronyms( "EGST",		"Eastern Greenland Summer Time",					"UTC+00"));
		list.add(new TimeZoneAcronyms( "EGT",		"Eastern Greenland Time",							"UTC-01"));
		list.add(new TimeZoneAcronyms( "EIT",		"Eastern Indonesian Time",							"UTC+09"));
		// "EST" resolves to this UTC-05 row, not to the Australian UTC+10 row after it.
		list.add(new TimeZoneAcronyms( "EST",		"Eastern Standard Time (North America)",			"UTC-05"));
		list.add(new TimeZoneAcronyms( "EST",		"Eastern Standard Time (Australia)",				"UTC+10"));
		list.add(new TimeZoneAcronyms( "FET",		"Further-eastern_European_Time",					"UTC+03"));
		list.add(new TimeZoneAcronyms( "FJT",		"Fiji Time",										"UTC+12"));
		list.add(new TimeZoneAcronyms( "FKST",		"Falkland Islands Summer Time",						"UTC-03"));
		list.add(new TimeZoneAcronyms( "FKT",		"Falkland Islands Time",							"UTC-04"));
		list.add(new TimeZoneAcronyms( "FNT",		"Fernando de Noronha Time",							"UTC-02"));
		list.add(new TimeZoneAcronyms( "GALT",		"Galapagos Time",									"UTC-06"));
		list.add(new TimeZoneAcronyms( "GAMT",		"Gambier Islands",									"UTC-09"));
		list.add(new TimeZoneAcronyms( "GET",		"Georgia Standard Time",							"UTC+04"));
		list.add(new TimeZoneAcronyms( "GFT",		"French Guiana Time",								"UTC-03"));
		list.add(new TimeZoneAcronyms( "GILT",		"Gilbert Island Time",								"UTC+12"));
		list.add(new TimeZoneAcronyms( "GIT",		"Gambier Island Time",								"UTC-09"));
		// A plain "UTC" offset becomes the ID "GMT", a zone with a zero offset.
		list.add(new TimeZoneAcronyms( "GMT",		"Greenwich Mean Time",								"UTC"));
		list.add(new TimeZoneAcronyms( "GST",		"South Georgia and the South Sandwich Islands",		"UTC-02"));
		list.add(new TimeZoneAcronyms( "GST",		"Gulf Standard Time",								"UTC+04"));
		list.add(new TimeZoneAcronyms( "GYT",		"Guyana Time",										"UTC-04"));
		list.add(new TimeZoneAcronyms( "HADT",		"Hawaii-Aleutian Daylight Time",					"UTC-09"));
		list.add(new TimeZoneAcronyms( "HAEC",		"Heure Avancée d'Europe Centrale francised name for CEST", "UTC+02"));
		list.add(new TimeZoneAcronyms( "HAST",		"Hawaii-Aleutian Standard Time",					"UTC-10"));
		list.add(new TimeZoneAcronyms( "HKT",		"Hong Kong Time",									"UTC+08"));
		list.add(new TimeZoneAcronyms( "HMT",		"Heard and McDonald Islands Time",					"UTC+05"));
		list.add(new TimeZoneAcronyms( "HOVT",		"Khovd Time",										"UTC+07"));
		list.add(new TimeZoneAcronyms( "HST",		"Hawaii Standard Time",								"UTC-10"));
		list.add(new TimeZoneAcronyms( "ICT",		"Indochina Time",									"UTC+07"));
		list.add(new TimeZoneAcronyms( "IDT",		"Israel Daylight Time",								"UTC+03"));
		list.add(new TimeZoneAcronyms( "IOT",		"Indian Ocean Time",								"UTC+06"));
		list.add(new TimeZoneAcronyms( "IRDT",		"Iran Daylight Time",								"UTC+04:30"));
		list.add(new TimeZoneAcronyms( "IRKT",		"Irkutsk Time",										"UTC+08"));
		list.add(new TimeZoneAcronyms( "IRST",		"Iran Standard Time",								"UTC+03:30"));
		// First of three "IST" rows, so find yields UTC+05:30, which is 5.5 hours or 19,800,000
		// ms.
		list.add(new TimeZoneAcronyms( "IST",		"Indian Standard Time",								"UTC+05:30"));
		list.add(new TimeZoneAcronyms( "IST",		"Irish Summer Time",								"UTC+01"));
		list.add(new TimeZoneAcronyms( "IST",		"Israel Standard Time",								"UTC+02"));
		list.add(new TimeZoneAcronyms( "JST",		"Japan Standard Time",								"UTC+09"));
		list.add(new TimeZoneAcronyms( "KGT",		"Kyrgyzstan time",									"UTC+06"));
		list.add(new TimeZoneAcronyms( "KOST",		"Kosrae Time",										"UTC+11"));
		list.add(new TimeZoneAcronyms( "KRAT",		"Krasnoyarsk Time",									"UTC+07"));
		list.add(new TimeZoneAcronyms( "KST",		"Korea Standard Time",								"UTC+09"));
		// Both "LHST" rows share the abbreviation, so find always gives this UTC+10:30 row and
		// never the UTC+11 one.
		list.add(new TimeZoneAcronyms( "LHST",		"Lord Howe Standard Time",							"UTC+10:30"));
		list.add(new TimeZoneAcronyms( "LHST",		"Lord Howe Summer Time",							"UTC+11"));
		list.add(new TimeZoneAcronyms( "LINT",		"Line Islands Time",								"UTC+14"));
		list.add(new TimeZoneAcronyms( "MAGT",		"Magadan Time",										"UTC+12"));
		// Negative offsets with minutes work the same way: "GMT-09:30" gives -34,200,000 ms.
		list.add(new TimeZoneAcronyms( "MART",		"Marquesas Islands Time",							"UTC-09:30"));
		list.add(new TimeZoneAcronyms( "MAWT",		"Mawson Station Time",								"UTC+05"));
		list.add(new TimeZoneAcronyms( "MDT",		"Mountain Daylight Time (North America)",			"UTC-06"));
		list.add(new TimeZoneAcronyms( "MET",		"Middle European Time Same zone as CET",			"UTC+01"));
		list.add(new TimeZoneAcronyms( "MEST",		"Middle European Saving Time Same zone as CEST",	"UTC+02"));
		list.add(new TimeZoneAcronyms( "MHT",		"Marshall_Islands",									"UTC+12"));
		list.add(new TimeZoneAcronyms( "MIST",		"Macquarie Island Station Time",					"UTC+11"));
		list.add(new TimeZoneAcronyms( "MIT",		"Marquesas Islands Time",							"UTC-09:30"));
		list.add(new TimeZoneAcronyms( "MMT",		"Myanmar Time",										"UTC+06:30"));
		list.add(new TimeZoneAcronyms( "MSK",		"Moscow Time",										"UTC+04"));
		// "MST" resolves to UTC+08 from this row, not to the North American UTC-07 row that
		// follows.
		list.add(new TimeZoneAcronyms( "MST",		"Malaysia Standard Time",							"UTC+08"));
		list.add(new TimeZoneAcronyms( "MST",		"Mountain Standard Time (North America)",			"UTC-07"));
		list.add(new TimeZoneAcronyms( "MST",		"Myanmar Standard Time",							"UTC+06:30"));
		list.add(new TimeZoneAcronyms( "MUT",		"Mauritius Time",									"UTC+04"));
		list.add(new TimeZoneAcronyms( "MVT",		"Maldives Time",									"UTC+05"));
		list.add(new TimeZoneAcronyms( "MYT",		"Malaysia Time",									"UTC+08"));
		list.add(new TimeZoneAcronyms( "NCT",		"New Caledonia Time",								"UTC+11"));
		list.add(new TimeZoneAcronyms( "NDT",		"Newfoundland Daylight Time",						"UTC-02:30"));
		list.add(new TimeZoneAcronyms( "NFT",		"Norfolk Time[1]",									"UTC+11:30"));
		list.add(new TimeZoneAcronyms( "NPT",		"Nepal Time",										"UTC+05:45"));
		list.add(new TimeZoneAcronyms( "NST",		"Newfoundland Standard Time",						"UTC-03:30"));
		list.add(new TimeZoneAcronyms( "NT",		"Newfoundland Time",								"UTC-03:30"));
		list.add(new TimeZoneAcronyms( "NUT",		"Niue Time",										"UTC-11:30"));
		list.add(new TimeZoneAcronyms( "NZDT",		"New Zealand Daylight Time",						"UTC+13"));
		list.add(new TimeZoneAcronyms( "NZST",		"New Zealand Standard Time",						"UTC+12"));
		list.add(new TimeZoneAcronyms( "OMST",		"Omsk Time",										"UTC+06"));
		list.add(new TimeZoneAcronyms( "ORAT",		"Oral Time",										"UTC+05"));
		list.add(new TimeZoneAcronyms( "PDT",		"Pacific Daylight Time (North America)",			"UTC-07"));
		list.add(new TimeZoneAcronyms( "PET",		"Peru Time",										"UTC-05"));
		list.add(new TimeZoneAcronyms( "PETT",		"Kamchatka Time",									"UTC+12"));
		list.add(new TimeZoneAcronyms( "PGT",		"Papua New Guinea Time",							"UTC+10"));
		list.add(new TimeZoneAcronyms( "PHOT",		"Phoenix Island Time",								"UTC+13"));
		list.add(new TimeZoneAcronyms( "PHT",		"Philippine Time",									"UTC+08"));
		list.add(new TimeZoneAcronyms( "PKT",		"Pakistan Standard Time",							"UTC+05"));
		list.add(new TimeZoneAcronyms( "PMDT",		"Saint Pierre and Miquelon Daylight time",			"UTC-02"));
		list.add(new TimeZoneAcronyms( "PMST",		"Saint Pierre and Miquelon Standard Time",			"UTC-03"));
		list.add(new TimeZoneAcronyms( "PONT",		"Pohnpei Standard Time",							"UTC+11"));
		// "PST" resolves to UTC-08 from this row; the UTC+08 row after it is never returned by
		// find.
		list.add(new TimeZoneAcronyms( "PST",		"Pacific Standard Time (North America)",			"UTC-08"));
		list.add(new TimeZoneAcronyms( "PST",		"Philippine Standard Time",							"UTC+08"));
		list.add(new TimeZoneAcronyms( "RET",		"Réunion Time",										"UTC+04"));
		list.add(new TimeZoneAcronyms( "ROTT",		"Rothera Research Station Time",					"UTC-03"));
		list.add(new TimeZoneAcronyms( "SAKT",		"Sakhalin Island time",								"UTC+11"));
		list.add(new TimeZoneAcronyms( "SAMT",		"Samara Time",										"UTC+04"));
		list.add(new TimeZoneAcronyms( "SAST",		"South African Standard Time",						"UTC+02"));
		list.add(new TimeZoneAcronyms( "SBT",		"Solomon Islands Time",								"UTC+11"));
		list.add(new TimeZoneAcronyms( "SCT",		"Seychelles Time",									"UTC+04"));
		list.add(new TimeZoneAcronyms( "SGT",		"Singapore Time",									"UTC+08"));
		list.add(new TimeZoneAcronyms( "SLT",		"Sri Lanka Time",									"UTC+05:30"));
		list.add(new TimeZoneAcronyms( "SRT",		"Suriname Time",									"UTC-03"));
		// "SST" resolves to UTC-11 from this row, ahead of the UTC+08 row.
		list.add(new TimeZoneAcronyms( "SST",		"Samoa Standard Time",								"UTC-11"));
		list.add(new TimeZoneAcronyms( "SST",		"Singapore Standard Time",							"UTC+08"));
		list.add(new TimeZoneAcronyms( "SYOT",		"Showa Station Time",								"UTC+03"));
		list.add(new TimeZoneAcronyms( "TAHT",		"Tahiti Time",										"UTC-10"));
		list.add(new TimeZoneAcronyms( "THA",		"Thailand Standard Time",							"UTC+07"));
		list.add(new TimeZoneAcronyms( "TFT",		"Indian/Kerguelen",									"UTC+05"));
		list.add(new TimeZoneAcronyms( "TJT",		"Tajikistan Time",									"UTC+05"));
		list.add(new TimeZoneAcronyms( "TKT",		"Tokelau Time",										"UTC+13"));
		list.add(new TimeZoneAcronyms( "TLT",		"Timor Leste Time",									"UTC+09"));
		list.add(new TimeZoneAcronyms( "TMT",		"Turkmenistan Time",								"UTC+05"));
		list.add(new TimeZoneAcronyms( "TOT",		"Tonga Time",										"UTC+13"));
		list.add(new TimeZoneAcronyms( "TVT",		"Tuvalu Time",										"UTC+12"));
		// Both "UCT" and "UTC" carry the offset "UTC", which getTimeZone rewrites to "GMT".
		list.add(new TimeZoneAcronyms( "UCT",		"Coordinated Universal Time",						"UTC"));
		list.add(new TimeZoneAcronyms( "ULAT",		"Ulaanbaatar Time",									"UTC+08"));
		list.add(new TimeZoneAcronyms( "UTC",		"Coordinated Universal Time",						"UTC"));
		list.add(new TimeZoneAcronyms( "UYST",		"Uruguay Summer Time",								"UTC-02"));
		list.add(new TimeZoneAcronyms( "UYT",		"Uruguay Standard Time",							"UTC-03"));
		list.add(new TimeZoneAcronyms( "UZT",		"Uzbekistan Time",									"UTC+05"));
		list.add(new TimeZoneAcronyms( "VET",		"Venezuelan Standard Time",							"UTC-04:30"));
		list.add(new TimeZoneAcronyms( "VLAT",		"Vladivostok Time",									"UTC+10"));
		list.add(new TimeZoneAcronyms( "VOLT",		"Volgograd Time",									"UTC+04"));
		list.add(new TimeZoneAcronyms( "VOST",		"Vostok Station Time",								"UTC+06"));
		list.add(new TimeZoneAcronyms( "VUT",		"Vanuatu Time",										"UTC+11"));
		list.add(new TimeZoneAcronyms( "WAKT",		"Wake Island Time",									"UTC+12"));
		list.add(new TimeZoneAcronyms( "WAST",		"West Africa Summer Time",							"UTC+02"));
		list.add(new TimeZoneAcronyms( "WAT",		"West Africa Time",									"UTC+01"));
		list.add(new TimeZoneAcronyms( "WEDT",		"Western European Daylight Time",					"UTC+01"));
		list.add(new TimeZoneAcronyms( "WEST",		"Western European Summer Time",						"UTC+01"));
		list.add(new TimeZoneAcronyms( "WET",		"Western European Time",							"UTC"));
		list.add(new TimeZoneAcronyms( "WST",		"Western Standard Time",							"UTC+08"));
		list.add(new TimeZoneAcronyms( "YAKT",		"Yakutsk Time",										"UTC+09"));
		list.add(new TimeZoneAcronyms( "YEKT",		"Yekaterinburg Time",								"UTC+05"));
	}
	/**
	 * Matched by find ignoring case; the same value may appear in several rows.
	 */
	private String acr;
	private String desc;
	/**
	 * Offset text in the stored "UTC" form. getTimeZone relies on it containing "UTC" so that the
	 * replace yields a GMT custom ID.
	 */
	private String utc;
	/**
	 * Private, so the static block is the only place rows are made. Values are stored as given
	 * with no checks, so a malformed offset shows up only later, in getTimeZone.
	 */
	private TimeZoneAcronyms(String acronym, String description, String utc) {
		this.acr = acronym;
		this.desc = description;
		this.utc = utc;
	}
	
	public String getAcronym() {
		return acr;
	}
	
	public String getDescription() {
		return desc;
	}
	
	/**
	 * Returns the offset in its stored text form, not as a TimeZone or a count of milliseconds.
	 */
	public String getUTC() {
		return utc;
	}
	
	/**
	 * Returns a shallow copy, so callers may add, remove or reorder entries without affecting the
	 * shared list. The rows themselves are the same objects, and they expose only getters.
	 */
	public static List<TimeZoneAcronyms> getTimezonesAcronyms() {
		// clone returns Object, hence the cast. The copy keeps the table's order, so duplicate
		// abbreviations appear in the same sequence that find walks.
		return (List<TimeZoneAcronyms>) list.clone();
	}
	
	/**
	 * Scans the table linearly in order and returns the first row whose abbreviation equals the
	 * argument ignoring case, or null when none does. When an abbreviation repeats, later rows are
	 * never returned. A null argument throws NullPointerException, because equalsIgnoreCase is
	 * called on it.
	 */
	public static TimeZoneAcronyms find(String acronym){
		for(TimeZoneAcronyms tz:list){
			// Because equalsIgnoreCase ignores case, "pst", "PST" and "Pst" all match the same
			// row.
			if(acronym.equalsIgnoreCase(tz.getAcronym()))return tz;
		}
		// null signals no match; getTimeZone checks for it before using the row.
		return null;
	}
	
	/**
	 * Turns an abbreviation or a zone ID into a TimeZone. A known abbreviation gives a
	 * fixed-offset zone with no daylight-saving rules, because the custom GMT ID carries only the
	 * offset.
	 */
	public static TimeZone getTimeZone(String tz){
		// A null tz fails here with NullPointerException, before the fallback is reached.
		TimeZoneAcronyms tza =find(tz);
		if(tza!=null){
			// Replacing "UTC" with "GMT" is what lets TimeZone.getTimeZone parse the offset. For
			// example, "UTC-03" becomes "GMT-03", giving a zone with a raw offset of -10,800,000
			// ms and the normalized ID "GMT-03:00".
			TimeZone zone =TimeZone.getTimeZone(tza.getUTC().replace("UTC", "GMT"));
			// Passes the raw offset in milliseconds, the zone ID and the display name to SLog
			// before returning.
			SLog.i("TIMEZONE: raw: "+zone.getRawOffset()+" id: "+zone.getID()+" DisplayName: "+zone.getDisplayName());
			return zone;
		}else{
			// Runs when find returns null. The text is still passed on below, so a full ID such as
			// "Europe/Paris" resolves even though this branch runs.
			SLog.e("TIMEZONE: timzezone not found: "+tz);
		}
		// Reached only when no row matched. TimeZone.getTimeZone returns the GMT zone for an ID it
		// does not recognize rather than null, so this method does not return null for non-null
		// input.
		return TimeZone.getTimeZone(tz);
	}
}
