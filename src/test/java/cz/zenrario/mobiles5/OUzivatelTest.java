/*
 * Builds a stored password in the server's format, then checks that pwdEquals accepts the exact
 * UTF-8 password and refuses it written without diacritics.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OUzivatelTest {

	/** The server stores "<iterations>#base64(salt16 + PBKDF2-HMAC-SHA1 hash20)" of the UTF-8 password. */
	@Test
	public void pwdEqualsChecksServerPasswordHash() throws Exception {
		byte[] salt = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec("Heslo-žluťoučké".toCharArray(), salt, 1000, 160)).getEncoded();
		// 16 salt bytes + 20 hash bytes = 36.
		byte[] stored = new byte[36];
		System.arraycopy(salt, 0, stored, 0, 16);
		System.arraycopy(hash, 0, stored, 16, 20);
		OUzivatel user = new OUzivatel();
		user.heslo = "1000#" + Base64.encodeToString(stored, Base64.NO_WRAP);

		assertTrue(user.pwdEquals("Heslo-žluťoučké"));
		assertFalse(user.pwdEquals("Heslo-zlutoucke"));
	}
}
