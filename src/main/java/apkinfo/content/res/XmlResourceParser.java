/*
 * Parser for XML resources that also exposes attributes and can be closed.
 */
package apkinfo.content.res;

import apkinfo.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public interface XmlResourceParser extends XmlPullParser, AttributeSet {
	
	void close();
}
