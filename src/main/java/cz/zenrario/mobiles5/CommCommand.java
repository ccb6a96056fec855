/*
 * Holds one command as a numeric code plus a byte payload whose valid length is dataLen, which may
 * be shorter than the buffer. set stores outgoing text as UTF-16LE. Code 11 carries a UTF-16LE
 * error text. Code 10 carries XML rows, read as one row into a name map or as many rows into
 * arrays indexed by a column map.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class CommCommand {
	int cmd;
	byte[] data;
	int dataLen;

	public CommCommand() {
		dataLen = 0;
		data = null;
		reset();
	}

	public CommCommand(int cmd2, String sData) throws UnsupportedEncodingException {
		set(cmd2, sData);
	}

	public void reset() {
		cmd = 0;
		dataLen = 0;
	}

	public void set(int cmd2, String sData) throws UnsupportedEncodingException {
		cmd = cmd2;
		data = sData.getBytes("UTF-16LE");
		dataLen = data.length;
	}

	/**
	 * Reuses a buffer that is large enough and zeroes all of it, so data.length can exceed
	 * dataLen.
	 */
	public void ensureDataLen(int desired) {
		dataLen = desired;
		if (data == null || data.length < desired)
			data = new byte[desired];
		else
			Arrays.fill(data, (byte) 0);
	}

	/**
	 * Returns an empty string for any other code or for an invalid length.
	 */
	public String getErrorMessage() throws UnsupportedEncodingException {
		if (cmd == 11 && data != null && dataLen > 0 && dataLen <= data.length)
			return "\n\n" + new String(data, 0, dataLen, "UTF-16LE");
		else
			return "";
	}

	/**
	 * Clears values, then copies each child of the first Table element, keyed by lower-cased node
	 * name. values stays empty for a wrong code or a reply without Table.
	 */
	public void getTableRow(HashMap<String, String> values) throws ParserConfigurationException,
			SAXException, IOException {
		values.clear();

		if (cmd != 10 || data == null || dataLen <= 0 || dataLen > data.length)
			return;

		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(data, 0, dataLen)).getDocumentElement()
				.getElementsByTagName("Table");
		if (nodes == null || nodes.getLength() == 0)
			return;

		nodes = nodes.item(0).getChildNodes();
		for (int a = 0; a < nodes.getLength(); a++) {
			Node n = nodes.item(a);
			String name = n.getNodeName();
			if (!TextUtils.isEmpty(name))
				values.put(name.toLowerCase(), GM.getXmlValue(n));
		}
	}

	public void getTable(ArrayList<String[]> values, HashMap<String, Integer> columns)
			throws XmlPullParserException, IOException {
		if (values != null)
			values.clear();

		// Unlike set, this path decodes the payload as UTF-8 and passes it through GM.ensureXML
		// before parsing.
		if (columns != null && columns.size() != 0 && cmd == 10 && data != null && dataLen > 0
				&& dataLen <= data.length) {
			String s3 = new String(data, 0, dataLen, "UTF-8");
			String s4 = GM.ensureXML(s3);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser ppsr = factory.newPullParser();
			ppsr.setInput(new StringReader(s4));

			// Each Table start tag appends a new array sized to columns. A child tag's name,
			// matched case-sensitively, picks the slot its text fills, so
			// <Table><Name>A</Name></Table> with {Name=0} gives [A]. Every end tag clears
			// curColName, which keeps text between tags out of the slots; unknown names are
			// ignored and absent ones stay null.
			String[] curRow = null;
			String curColName = "";
			int event = ppsr.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.TEXT: {
					if (curRow != null && !TextUtils.isEmpty(curColName)
							&& columns.containsKey(curColName)) {
						curRow[columns.get(curColName)] = ppsr.getText();
					}
				}
					break;
				case XmlPullParser.END_TAG: {
					if (curRow != null && ppsr.getName().equalsIgnoreCase("Table"))
						curRow = null;
					curColName = "";
				}
					break;
				case XmlPullParser.START_TAG: {
					curColName = ppsr.getName();
					// <Table> indikuje pocatek radku
					if (curColName.equalsIgnoreCase("Table")) {
						curRow = new String[columns.size()];
						values.add(curRow);
					}
				}
					break;
				}
				event = ppsr.next();
			}
		}
	}
}
