package app.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the text of the listed tags from an XML reply. A tag that does not appear, or a reply
 * that is not XML, gives null from getValue.
 */
public final class TagValueParser {
    public final ArrayList<String> tags = new ArrayList<>();
    public final HashMap<String, String> values = new HashMap<>();

    public void addTag(String tag) {
        tags.add(tag);
    }

    public void parse(String xml) {
        values.clear();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String current = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    current = tags.contains(parser.getName()) ? parser.getName() : null;
                } else if (event == XmlPullParser.TEXT && current != null) {
                    values.put(current, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    current = null;
                }
            }
        } catch (XmlPullParserException | IOException ignored) {
        }
    }

    public String getValue(String tag) {
        return values.get(tag);
    }
}
