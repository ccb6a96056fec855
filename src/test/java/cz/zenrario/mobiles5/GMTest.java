/*
 * Unit tests of GM helpers: quantities formatted and parsed with a switchable decimal separator,
 * rounding and VAT, XML dates read back through DBase, GUID checks, and 3DES decryption of text
 * encrypted by the JCE.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class GMTest {

	@Test
	public void quantitiesUseTheCurrentDecimalSeparator() throws Exception {
		// The separator is global state, so it is saved here and restored in finally even when an
		// assertion fails.
		final char decSep = GM.getDecimalSeparator();
		try {
			GM.setDecimalSeparator(',');
			assertEquals("1234,50", GM.formatQty(1234.5, 2));
			assertEquals("2,68", GM.formatQty(2.675, 0, 2));
			// A value that rounds to zero prints as "0", not "-0".
			assertEquals("0", GM.formatQty(-0.001, 0, 2));
			assertEquals(12.5, GM.parseQty("12,5 kg"), 0);
			assertEquals(1234.5, GM.parseDouble(GM.formatQty(1234.5, 2)), 0);
			GM.setDecimalSeparator('.');
			assertEquals("12.5", GM.formatQty(12.5, 0, 4));
			// A comma is still read as the decimal point while the separator is '.'.
			assertEquals(12.5, GM.parseQty("12,5"), 0);
		} finally {
			GM.setDecimalSeparator(decSep);
		}
	}

	@Test
	public void roundingAndVat() throws Exception {
		// 0.1 + 0.2 is 0.30000000000000004 in double; rounding to 4 places gives exactly 0.3,
		// hence a delta of 0.
		assertEquals(0.3, GM.round(0.1 + 0.2, 4), 0);
		// Halves round away from zero: −2.5 gives −3.
		assertEquals(-3.0, GM.round(-2.5, 0), 0);
		// ensureMinPrice rounds the grossed-up minimum up
		assertEquals(90.01, GM.round(90.001, 2, 2), 0);
		assertEquals(123.0, GM.roundS5(123.46, TypZaokrouhleni.Normalni, ZpusobZaokrouhleni.Dolu, 0, ""), 0);
		assertEquals(124.0, GM.roundS5(123.46, TypZaokrouhleni.Normalni, ZpusobZaokrouhleni.Nahoru, 0, ""), 0);
		assertEquals(-123.5, GM.roundS5(-123.46, TypZaokrouhleni.Normalni, ZpusobZaokrouhleni.Matematicky, -1, ""), 0);
		// 121 at 21 %: coefficient 0.1736 gives VAT 21.01, net 99.99
		assertEquals(21.01, GM.getVatPrice(121, 21), 0);
		// The net price is what remains after the VAT: 121 − 21.01 = 99.99.
		assertEquals(99.99, GM.getNetPrice(121, 21), 0);
	}

	@Test
	public void xmlDatesReadBackAsTheAppReadsServerDates() {
		// Calendar months are zero-based, so month 2 reads back as 03.
		GregorianCalendar c = new GregorianCalendar(2024, 2, 5, 14, 7, 9);
		assertEquals("2024-03-05 14:07:09", DBase.ensureDbTime(GM.formatDateTimeForXML(c)));
		assertEquals(c.getTimeInMillis(), DBase.ensureDbTimeInMillis(GM.formatDateTimeForXML(c)));
		assertEquals("2024-03-05 00:00:00", DBase.ensureDbTime(GM.formatDateForXML(c)));
		c.setTimeInMillis(0);
		// A calendar at epoch zero reads back as null.
		assertNull(DBase.ensureDbTime(GM.formatDateTimeForXML(c)));
	}

	@Test
	public void guidCheck() {
		String g = GM.newGuid();
		assertTrue(GM.isGuidValid(g));
		// A "|"-joined list of GUIDs is accepted, in either letter case, but a trailing "|" or any
		// text after a GUID is refused.
		assertTrue(GM.isGuidValid(g + "|" + g.toLowerCase()));
		assertFalse(GM.isGuidValid("00000000-0000-0000-0000-000000000000"));
		assertFalse(GM.isGuidValid(g + "|"));
		assertFalse(GM.isGuidValid(g + "' OR '1'='1"));
		assertFalse(GM.isGuidValid(""));
	}

	@Test
	public void decrypt3DESReadsWhatTheServerEncrypts() throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("hhc-sync-3des-key-000024".getBytes(StandardCharsets.US_ASCII), "DESede"));
		// The plain text carries a non-ASCII character, so decryption must decode the bytes as
		// UTF-8.
		String enc = Base64.getEncoder().encodeToString(cipher.doFinal("heslo-\u010d".getBytes(StandardCharsets.UTF_8)));
		assertEquals("heslo-\u010d", GM.decrypt3DES(enc));
		// Empty input gives empty output.
		assertEquals("", GM.decrypt3DES(""));
	}
}
