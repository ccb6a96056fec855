package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers: message dialogs, numbers, dates, GUIDs, XML fragments and text.
 * Everything but the Show* dialogs may run on a background thread.
 */
public final class GM
{
	private GM() {}

	/** Epoch 0 is the app's "no date". */
	public static final long MIN_DATE = 0L;
	/** 2900-12-31 UTC, the upper bound DBase.ensureDbTime accepts. */
	public static final long MAX_DATE = 29379456000000L;

	/** One-shot completion callback; result is the success. */
	public interface FinishListener {
		void onFinished(boolean result);
	}

	private static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";
	private static final Pattern GUID = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
	private static final String KEY_3DES = "hhc-sync-3des-key-000024";

	// GUIDs

	/** Valid: one or more well-formed GUIDs joined by '|', none of them the all-zero GUID. */
	public static boolean isGuidValid(String s) {
		if (s == null || s.length() == 0) return false;
		for (String part : s.split("\\|", -1))
			if (!GUID.matcher(part).matches() || part.equals(ZERO_GUID)) return false;
		return true;
	}

	public static String newGuid() {
		return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
	}

	// Dialogs

	public static void ShowError(Context c, int resId) { ShowError(c, c.getString(resId), null); }
	public static void ShowError(Context c, String msg) { ShowError(c, msg, null); }
	public static void ShowError(Context c, Exception e, int resId) { ShowError(c, withExc(c.getString(resId), e), null); }
	public static void ShowError(Context c, Exception e, String msg) { ShowError(c, withExc(msg, e), null); }
	public static void ShowError(Context c, int resId, DialogInterface.OnDismissListener l) { ShowError(c, c.getString(resId), l); }
	public static void ShowError(Context c, Exception e, int resId, DialogInterface.OnDismissListener l) { ShowError(c, withExc(c.getString(resId), e), l); }
	public static void ShowError(Context c, String msg, DialogInterface.OnDismissListener l) {
		show(c, R.drawable.ic_dialog_alert, msg, false, null, null, l);
	}

	/** The error dialog; closing it finishes the activity behind c. */
	public static void ShowErrorAndFinish(Context c, int resId) { ShowErrorAndFinish(c, c.getString(resId)); }
	public static void ShowErrorAndFinish(Context c, Exception e, int resId) { ShowErrorAndFinish(c, withExc(c.getString(resId), e)); }
	public static void ShowErrorAndFinish(Context c, String msg) {
		show(c, R.drawable.ic_dialog_alert, msg, true, null, null, null);
	}

	public static void ShowInfo(Context c, int resId) { ShowInfo(c, c.getString(resId), null); }
	public static void ShowInfo(Context c, String msg) { ShowInfo(c, msg, null); }
	public static void ShowInfo(Context c, int resId, DialogInterface.OnDismissListener l) { ShowInfo(c, c.getString(resId), l); }
	public static void ShowInfo(Context c, String msg, DialogInterface.OnDismissListener l) {
		show(c, R.drawable.ic_dialog_info, msg, false, null, null, l);
	}

	/** Yes and No both close the question; a null listener only closes it. */
	public static void ShowQuestion(Context c, int resId, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		ShowQuestion(c, c.getString(resId), yes, no);
	}
	public static void ShowQuestion(Context c, int resId, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, DialogInterface.OnDismissListener l) {
		show(c, R.drawable.ic_dialog_question, c.getString(resId), false, yes, no, l);
	}
	public static void ShowQuestion(Context c, String msg, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		show(c, R.drawable.ic_dialog_question, msg, false, yes, no, null);
	}

	private static String withExc(String msg, Exception e) {
		if (e == null) return msg;
		return msg + "\n\n" + (e.getMessage() != null ? e.getMessage() : e.toString());
	}

	private static void show(Context c, int icon, String msg, final boolean finish,
			final DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, final DialogInterface.OnDismissListener l) {
		Context ctx = c;
		while (ctx instanceof ContextWrapper && !(ctx instanceof Activity))
			ctx = ((ContextWrapper) ctx).getBaseContext();
		final Activity act = ctx instanceof Activity ? (Activity) ctx : null;
		if (act == null || act.isFinishing()) {
			// No window to show a dialog in (e.g. the Application): log and toast, then go on.
			Log.e("GM", msg);
			Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			if (l != null) l.onDismiss(null);
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(c).setTitle(R.string.app_name).setIcon(icon).setMessage(msg);
		// A Yes that goes on with the chain keeps the screen as it is; any other close hands a
		// HeaderActivity its editing and scanner back, unless the caller passed its own listener.
		final boolean[] goesOn = { false };
		if (icon == R.drawable.ic_dialog_question)
			b.setCancelable(false).setPositiveButton(R.string.labelYes, yes == null ? null : new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					goesOn[0] = true;
					yes.onClick(d, which);
				}
			}).setNegativeButton(R.string.labelNo, no);
		else
			b.setPositiveButton(R.string.labelOk, null);
		AlertDialog dlg = b.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (l != null) l.onDismiss(d);
				else if (!goesOn[0] && act instanceof HeaderActivity) ((HeaderActivity) act).enableEDITSCANOnDismiss.onDismiss(d);
				if (finish) act.finish();
			}
		});
		dlg.show();
	}

	// Numbers

	private static volatile char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

	public static char getDecimalSeparator() { return decimalSeparator; }
	public static void setDecimalSeparator(char c) { decimalSeparator = c; }

	/** 0 to CoApp.qtyDecPlaces decimals. */
	public static String formatQty(double v) { return formatQty(v, 0, CoApp.qtyDecPlaces); }
	/** Exactly n decimals. */
	public static String formatQty(double v, int n) { return formatQty(v, n, n); }

	/** minDec to maxDec decimals, half up, current decimal separator, no grouping. */
	public static String formatQty(double v, int minDec, int maxDec) {
		if (Double.isNaN(v) || Double.isInfinite(v)) return String.valueOf(v);
		BigDecimal b = BigDecimal.valueOf(v).setScale(Math.max(maxDec, 0), RoundingMode.HALF_UP);
		if (b.signum() == 0) b = BigDecimal.ZERO;
		b = b.stripTrailingZeros();
		if (b.scale() < Math.max(minDec, 0)) b = b.setScale(Math.max(minDec, 0));
		return b.toPlainString().replace('.', decimalSeparator);
	}

	/** Strict: blank gives 0, otherwise NumberFormatException for anything but a number. */
	public static double parseDouble(String s) {
		if (s == null || s.trim().length() == 0) return 0;
		return Double.parseDouble(s.replace(decimalSeparator, '.').replace(',', '.').trim());
	}

	private static final Pattern NUMBER = Pattern.compile("^[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

	/** Lenient: '.' or ',' as the decimal mark, spaces ignored, trailing text (units) ignored. Blank gives 0. */
	public static double parseQty(String s) throws ParseException {
		if (s == null) return 0;
		String t = s.replace(decimalSeparator, '.').replace(',', '.').replaceAll("[\\s\u00a0]", "");
		if (t.length() == 0) return 0;
		Matcher m = NUMBER.matcher(t);
		if (!m.find()) throw new ParseException(s, 0);
		return Double.parseDouble(m.group());
	}

	/** Half away from zero. The decimal form of v is rounded, so 2.675 gives 2.68. */
	public static double round(double v, int n) {
		return round(v, n, RoundingMode.HALF_UP);
	}

	/** mode is a BigDecimal.ROUND_* constant: 2 (ROUND_CEILING) rounds up, as ensureMinPrice needs. */
	public static double round(double v, int n, int mode) {
		return round(v, n, RoundingMode.valueOf(mode));
	}

	private static double round(double v, int n, RoundingMode mode) {
		if (Double.isNaN(v) || Double.isInfinite(v)) return v;
		return BigDecimal.valueOf(v).setScale(n, mode).doubleValue();
	}

	/**
	 * Rounds v by a TypZaokrouhleni/ZpusobZaokrouhleni rule to order rad (-2 = hundredths). With a
	 * valid rounding ID the interval row of IntervalZaokrouhleni whose Zacatek is the largest one
	 * not above |v| gives the rule instead. The rule works on |v|, the sign is kept.
	 */
	public static double roundS5(double v, int typ, int zpusob, int rad, String zaokrouhleniID) throws Exception {
		OIntervalZaokrouhleni r = new OIntervalZaokrouhleni();
		r.typ = typ;
		r.zpusob = zpusob;
		r.rad = rad;
		if (isGuidValid(zaokrouhleniID)) {
			Cursor c = DBase.db.rawQuery("SELECT * FROM IntervalZaokrouhleni WHERE Zaokrouhleni_ID = ? AND Zacatek <= ? ORDER BY Zacatek DESC LIMIT 1",
					new String[] { zaokrouhleniID, String.valueOf(Math.abs(v)) });
			try {
				if (c.moveToFirst()) r.load(c);
			} finally {
				c.close();
			}
		}
		if (r.zpusob < 0 || Double.isNaN(v) || Double.isInfinite(v)) return v;
		RoundingMode m = r.zpusob == ZpusobZaokrouhleni.Nahoru ? RoundingMode.UP
				: r.zpusob == ZpusobZaokrouhleni.Dolu ? RoundingMode.DOWN : RoundingMode.HALF_UP;
		BigDecimal a = BigDecimal.valueOf(Math.abs(v));
		BigDecimal res;
		if (r.typ == TypZaokrouhleni.Nasobky && r.nasobek > 0) {
			BigDecimal step = BigDecimal.valueOf(r.nasobek);
			res = a.divide(step, 0, m).multiply(step);
		} else if ((r.typ == TypZaokrouhleni.SeznamCislic || r.typ == TypZaokrouhleni.Koncovka) && r.vycetCifer > 0) {
			// Koncovka: the last digits from order rad up equal vycetCifer (e.g. 9 gives 129, 139).
			// SeznamCislic: the digit at order rad is one of the digits of vycetCifer (e.g. 59 gives 125, 129, 135).
			String digits = String.valueOf(r.vycetCifer);
			boolean list = r.typ == TypZaokrouhleni.SeznamCislic;
			BigDecimal unit = BigDecimal.ONE.scaleByPowerOfTen(r.rad);
			BigDecimal q = a.divide(unit);
			BigDecimal mod = BigDecimal.TEN.pow(list ? 1 : digits.length());
			BigDecimal base = q.divide(mod, 0, RoundingMode.FLOOR).multiply(mod);
			BigDecimal best = null;
			for (int k = -1; k <= 1; k++)
				for (int i = 0; i < (list ? digits.length() : 1); i++) {
					BigDecimal cand = base.add(mod.multiply(BigDecimal.valueOf(k)))
							.add(new BigDecimal(list ? digits.substring(i, i + 1) : digits));
					int cmp = cand.compareTo(q);
					if (cand.signum() < 0 || (m == RoundingMode.UP && cmp < 0) || (m == RoundingMode.DOWN && cmp > 0)) continue;
					// the nearest allowed value; of two equally near ones the higher
					int d = best == null ? -1 : cand.subtract(q).abs().compareTo(best.subtract(q).abs());
					if (d < 0 || (d == 0 && cand.compareTo(best) > 0)) best = cand;
				}
			res = best == null ? a : best.multiply(unit);
		} else {
			res = a.setScale(-r.rad, m);
		}
		return v < 0 ? -res.doubleValue() : res.doubleValue();
	}

	/** VAT share of a price including VAT, by the coefficient rate/(100+rate) rounded to 4 places. */
	public static double getVatPrice(double priceInclVat, double rate) {
		return round(priceInclVat * round(rate / (100 + rate), 4), 2);
	}

	/** The price including VAT less getVatPrice. */
	public static double getNetPrice(double priceInclVat, double rate) {
		return round(priceInclVat - getVatPrice(priceInclVat, rate), 4);
	}

	// Dates (local time)

	private static String format(String pattern, Calendar c) {
		return new SimpleDateFormat(pattern, Locale.ROOT).format(c.getTime());
	}

	public static String formatDate(Calendar c) { return format("dd.MM.yyyy", c); }
	public static String formatTime(Calendar c) { return format("HH:mm", c); }
	public static String formatDateTime(Calendar c) { return format("dd.MM.yyyy HH:mm", c); }

	/** Midnight of the day as yyyy-MM-ddT00:00:00; "" for no date (epoch 0 or before). */
	public static String formatDateForXML(Calendar c) {
		return c.getTimeInMillis() <= 0 ? "" : format("yyyy-MM-dd'T'00:00:00", c);
	}

	/** yyyy-MM-ddTHH:mm:ss, as DBase.ensureDbTime reads it; "" for no date (epoch 0 or before). */
	public static String formatDateTimeForXML(Calendar c) {
		return c.getTimeInMillis() <= 0 ? "" : format("yyyy-MM-dd'T'HH:mm:ss", c);
	}

	/** startOfDay: 00:00:00.000, otherwise 23:59:59.999 of the same day. */
	public static void setTimePart(Calendar c, boolean startOfDay) {
		c.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
		c.set(Calendar.MINUTE, startOfDay ? 0 : 59);
		c.set(Calendar.SECOND, startOfDay ? 0 : 59);
		c.set(Calendar.MILLISECOND, startOfDay ? 0 : 999);
	}

	/** Copies the time of day of src into c, keeping c's date. */
	public static void setTimePart(Calendar c, Calendar src) {
		c.set(Calendar.HOUR_OF_DAY, src.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, src.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, src.get(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, src.get(Calendar.MILLISECOND));
	}

	/** from to the start of its day, to to the end of its day; an unset to (no date) becomes MAX_DATE. No swapping. */
	public static void ensureDtFromTo(Calendar from, Calendar to) {
		setTimePart(from, true);
		if (to.getTimeInMillis() <= MIN_DATE) to.setTimeInMillis(MAX_DATE);
		setTimePart(to, false);
	}

	/** Calendar days from from to to; the same day gives 0, an earlier to a negative number. */
	public static int getSpanDays(Calendar from, Calendar to) {
		return (int) (dayNo(to) - dayNo(from));
	}

	private static long dayNo(Calendar c) {
		GregorianCalendar u = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		u.clear();
		u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return Math.floorDiv(u.getTimeInMillis(), 86400000L);
	}

	// Text

	/** At most maxLen leading characters; null gives "". */
	public static String substring(int maxLen, String s) {
		if (s == null || maxLen <= 0) return "";
		return s.length() <= maxLen ? s : s.substring(0, maxLen);
	}

	/** Appends the parts of text split at the literal separator, empty parts kept; null or "" adds nothing. */
	public static void splitToList(String separator, String text, List<String> out) {
		if (text == null || text.length() == 0) return;
		int from = 0, i;
		while ((i = text.indexOf(separator, from)) >= 0) {
			out.add(text.substring(from, i));
			from = i + separator.length();
		}
		out.add(text.substring(from));
	}

	/** s right-aligned in len characters, padded on the left with fill; never truncated. */
	public static String RStr(int len, String s, char fill) {
		if (s == null) s = "";
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < len; i++) sb.append(fill);
		return sb.append(s).toString();
	}

	public static String removeDiacritics(String s) {
		if (s == null) return "";
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}", "")
				.replace('\u0142', 'l').replace('\u0141', 'L').replace('\u0111', 'd').replace('\u0110', 'D');
	}

	/** Escapes text for hand-built XML, attribute values included. */
	public static String XmlStr(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9A-Fa-f]+|#[0-9]+|lt|gt|quot|apos|amp);");

	private static String unXmlStr(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : e.equals("amp") ? "&"
					: new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		return m.appendTail(sb).toString();
	}

	/** Base64 of DESede/ECB/PKCS5Padding ciphertext under KEY_3DES, plaintext UTF-8. "" or null gives "". */
	public static String decrypt3DES(String s) throws Exception {
		if (s == null || s.length() == 0) return "";
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY_3DES.getBytes(StandardCharsets.US_ASCII), "DESede"));
		return new String(cipher.doFinal(Base64.decode(s, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}

	// XML

	/** Writes one complete element &lt;name&gt;value&lt;/name&gt;; null is written as empty. */
	public static void addXmlElement(XmlSerializer xs, String name, String value) throws IOException {
		addXmlElement(xs, name, value, false);
	}

	/** cdata: the value goes into a CDATA section (an XML fragment such as xmlInfo stays as it is). */
	public static void addXmlElement(XmlSerializer xs, String name, String value, boolean cdata) throws IOException {
		if (value == null) value = "";
		xs.startTag("", name);
		if (cdata) xs.cdsect(value);
		else xs.text(value);
		xs.endTag("", name);
	}

	/** Raw content of the first &lt;name&gt;...&lt;/name&gt; anywhere in the fragment; "" if missing. */
	public static String getXmlValue(String xml, String name) {
		if (xml == null) return "";
		int i = xml.indexOf("<" + name + ">");
		if (i < 0) return "";
		i += name.length() + 2;
		int j = xml.indexOf("</" + name + ">", i);
		return j < 0 ? "" : xml.substring(i, j);
	}

	public static String getXmlValue(StringBuilder xml, String name) {
		return getXmlValue(xml == null ? null : xml.toString(), name);
	}

	/** decode: entity references in the value are resolved (e.g. &amp;lt; gives &lt;). */
	public static String getXmlValue(StringBuilder xml, String name, boolean decode) {
		String s = getXmlValue(xml, name);
		return decode ? unXmlStr(s) : s;
	}

	/** Replaces the content of the first &lt;name&gt; element, or appends the element. The value is escaped. */
	public static void setXmlValue(StringBuilder xml, String name, String value) {
		setXmlValue(xml, 0, xml.length(), name, value);
	}

	/** As setXmlValue(xml, name, value) inside &lt;group&gt;; a missing group is appended. */
	public static void setXmlValue(StringBuilder xml, String group, String name, String value) {
		int i = xml.indexOf("<" + group + ">");
		int j = i < 0 ? -1 : xml.indexOf("</" + group + ">", i);
		if (j < 0)
			xml.append('<').append(group).append('>').append('<').append(name).append('>').append(XmlStr(value))
				.append("</").append(name).append("></").append(group).append('>');
		else
			setXmlValue(xml, i + group.length() + 2, j, name, value);
	}

	private static void setXmlValue(StringBuilder xml, int from, int to, String name, String value) {
		String v = XmlStr(value);
		int i = xml.indexOf("<" + name + ">", from);
		int j = i < 0 || i >= to ? -1 : xml.indexOf("</" + name + ">", i);
		if (j >= 0 && j < to)
			xml.replace(i + name.length() + 2, j, v);
		else
			xml.insert(to, "<" + name + ">" + v + "</" + name + ">");
	}

	/** First child element called name, or null. */
	public static Element getXmlElement(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getNodeName())) return (Element) n;
		return null;
	}

	public static String getXmlValue(Element parent, String name) {
		return getXmlValue(getXmlElement(parent, name));
	}

	public static String getXmlValue(Node node) {
		String s = node == null ? null : node.getTextContent();
		return s == null ? "" : s;
	}

	/** data[0..length) is a ZIP archive; returns its first entry as UTF-8 text without a BOM. */
	public static String getXmlFromZip(byte[] data, int length) throws IOException {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data, 0, length));
		try {
			if (zis.getNextEntry() == null) throw new IOException("No entry in the ZIP data");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = zis.read(buf)) > 0; ) out.write(buf, 0, n);
			String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
			return s.startsWith("\ufeff") ? s.substring(1) : s;
		} finally {
			zis.close();
		}
	}

	/** Cuts what lies before the first '&lt;' and after the last '&gt;' (BOM, zero fill) and drops characters XML 1.0 forbids. */
	public static String ensureXML(String s) {
		if (s == null) return "";
		int i = s.indexOf('<'), j = s.lastIndexOf('>');
		if (i < 0 || j < i) return "";
		return s.substring(i, j + 1).replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "");
	}

	// Display units; values <= 0 (MATCH_PARENT, WRAP_CONTENT) pass unchanged.

	public static int spToPx(int sp, DisplayMetrics dm) {
		return sp <= 0 ? sp : Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm));
	}

	public static int pxToSp(int px, DisplayMetrics dm) {
		return px <= 0 ? px : Math.round(px / dm.scaledDensity);
	}
}
