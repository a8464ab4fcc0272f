/*
 * Parses the xml metadata once with a pull parser into a map of Parameter by key that keeps
 * insertion order; getParameter and getParameters then serve from it. Only start tags named
 * parameter are read, wherever they sit, and every other tag and all text are skipped.
 */
package com.zaldedor.configlib.metadata;

import android.util.Xml;

import com.zaldedor.configlib.access.AccessLevel;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters read from the xml metadata:
 * <pre>
 * &lt;configuration&gt;
 *     &lt;parameter key="SYNC_CONNECTION_RETRIES" value="3" read="Admin" write="Admin"/&gt;
 * &lt;/configuration&gt;
 * </pre>
 * value is the default (none gives null), read and write name an {@link AccessLevel}.
 * Without read the parameter is seen by every level, without write only
 * {@link AccessLevel#Server} may change it.
 */
public class Configuration {

	private final Map<String, Parameter> mParameters = new LinkedHashMap<String, Parameter>();

	public Configuration(InputStream xml) throws ParameterException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser work out the encoding by itself.
			parser.setInput(xml, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG || !"parameter".equals(parser.getName())) {
					continue;
				}
				String key = parser.getAttributeValue(null, "key");
				if (key == null) {
					throw new ParameterException("Parameter without key in xml metadata, line " + parser.getLineNumber());
				}
				// A repeated key replaces the earlier Parameter but keeps the first key's place in
				// the map order.
				mParameters.put(key, new Parameter(key, parser.getAttributeValue(null, "value"),
						getLevel(parser, "read", AccessLevel.User), getLevel(parser, "write", AccessLevel.Server)));
			}
		} catch (ParameterException e) {
			// Rethrown unchanged so that the message with the line number survives the catch-all
			// below.
			throw e;
		} catch (Exception e) {
			// Also catches the IllegalArgumentException that AccessLevel.valueOf throws for a
			// level name that does not exist.
			throw new ParameterException("Cannot read xml metadata", e);
		}
	}

	private static AccessLevel getLevel(XmlPullParser parser, String name, AccessLevel defaultLevel) {
		String level = parser.getAttributeValue(null, name);
		return level == null ? defaultLevel : AccessLevel.valueOf(level);
	}

	public Parameter getParameter(String key) throws ParameterException {
		Parameter parameter = mParameters.get(key);
		if (parameter == null) {
			throw new ParameterException("Parameter " + key + " is not defined in xml metadata");
		}
		return parameter;
	}

	public Collection<Parameter> getParameters() {
		// A live view of the map, in the order the parameters appear in the file.
		return mParameters.values();
	}
}
