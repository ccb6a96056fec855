package cz.zenrario.mobiles5;

import android.database.Cursor;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Definice uzivatele systemu. Pouze pro potreby nastaveni parametru uzivatele pro mobilni aplikace.
 */
public class OUzivatel {
	// Public
	public String id;
	public String jmeno;
	public String prijmeni;
	public String nazev;
	public String heslo;
	public boolean povolitProdejPodMinCenu;

	public boolean isValid() {
		return GM.isGuidValid(this.id);
	}

	/**
	 * Constructor
	 */
	public OUzivatel() {
		reset();
	}

	/**
	 * Constructor
	 */
	public OUzivatel(String uzivatelId) {
		load(uzivatelId);
	}

	/**
	 * Constructor
	 */
	public OUzivatel(Cursor cursor) {
		load(cursor);
	}

	/**
	 * Vynuluje strukturu
	 */
	public void reset() {
		id = "";
		jmeno = "";
		prijmeni = "";
		nazev = "";
		heslo = "";
		povolitProdejPodMinCenu = false;
	}

	/**
	 * Vrati nazev uzivatele.
	 */
	@Override
	public String toString() {
		return nazev;
	}

	/**
	 * Kopiruje data z jine tridy
	 */
	public void copyFrom(OUzivatel uzivatel) {
		if (uzivatel == null) {
			reset();
		} else {
			id = uzivatel.id;
			jmeno = uzivatel.jmeno;
			prijmeni = uzivatel.prijmeni;
			nazev = uzivatel.nazev;
			heslo = uzivatel.heslo;
			povolitProdejPodMinCenu = uzivatel.povolitProdejPodMinCenu;
		}
	}

	/**
	 * Nacte data ze zaznamu databaze
	 */
	public void load(String uzivatelId) {
		reset();
		if (!GM.isGuidValid(uzivatelId))
			return;

		Cursor cursor = null;
		try {
			String sql = String.format("SELECT * FROM Uzivatel WHERE ID = '%s'", uzivatelId);
			cursor = DBase.db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				load(cursor);
			}
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) cursor.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Nacte data ze zaznamu databaze
	 */
	public void load(Cursor cursor) {
		reset();

		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast())
			return;

		id = DBase.getString(cursor, "ID");
		jmeno = DBase.getString(cursor, "Jmeno");
		prijmeni = DBase.getString(cursor, "Prijmeni");
		nazev = DBase.getString(cursor, "Nazev");
		heslo = DBase.getString(cursor, "Heslo");
		povolitProdejPodMinCenu = DBase.getBool(cursor, "PovolitProdejPodMinCenu");
	}

	/**
	 * Vraci true, pokud se poskytnuty heslo rovna heslu uzivatele.
	 *
	 * @param pwd - heslo urcene pro porovnani
	 */
	public boolean pwdEquals(String pwd) throws Exception {
		try {
			// Ulozene heslo ve tvaru "iterace#base64" se kontroluje pres PBKDF2
			String[] words = heslo.split("#", 2);
			if (words != null && words.length > 1) {
				if (checkPwd_From194(pwd, heslo))
					return true;
			}
		} catch (Exception e) {
            // skip me
		}

		// Kontrola hesla sifrovaneho pres DESede
		return this.heslo.equals(getPwdHash_to194(pwd));
	}

    /// <summary>
    /// Vraci heslo zasifrovane pres DESede v kodovani Base64.
    /// </summary>
    /// <param name="password">heslo urcene k zasifrovani</param>
    private String getPwdHash_to194(String password) throws Exception {
        try {
            // Klic odvozeny z MD5 pevne fraze
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update("PLACEHOLDER_PASSWORD_KEY".getBytes("UTF8"));
            byte[] digestOfPassword = messageDigest.digest();
            byte[] keyBytes = new byte[24];
            for (int i = 0; i < 24; i++) {
                keyBytes[i] = digestOfPassword[i % digestOfPassword.length];
            }
            // Zasifrovani hesla pres DESede
            DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
            SecretKey key = skf.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plainTextBytes = password.getBytes("UTF8");
            byte[] buf = cipher.doFinal(plainTextBytes);
            String base64Bytes = Base64.encodeToString(buf, Base64.NO_WRAP);
            return base64Bytes;
        }
        catch (Exception ex) {
            throw new Exception(String.format("Internal ERROR: get password hash failed, %s!", ex.getMessage()));
        }
    }

    /// <summary>
    /// Provedení kontroly hesla proti ulozenemu PBKDF2 hashi
    /// </summary>
    /// <param name="password">Heslo, které je zadáváno pro kontrolu</param>
    /// <param name="hashedPassword">Uložené heslo která se kontroluje</param>
    /// <returns>True pokud hesla sedí</returns>
    private boolean checkPwd_From194(String password, String hashedPassword) throws Exception {
        try {
            String[] bytes = hashedPassword.split("#", 2);
            int iterationCount = Integer.parseInt(bytes[0]);
            byte[] base64bytes = Base64.decode(bytes[1], Base64.DEFAULT);

            byte[] salt = new byte[16];
            byte[] stored_hash = new byte[20];
            System.arraycopy(base64bytes, 0, salt, 0, 16);
            System.arraycopy(base64bytes, 16, stored_hash, 0, 20);

            Rfc2898DeriveBytes pbkdf2 = new Rfc2898DeriveBytes(password, salt, iterationCount);
            byte[] hash = pbkdf2.getBytes(20);

            return slowEquals(stored_hash, hash);
        } catch (Exception e) {
            throw new Exception( String.format("Internal ERROR: checking password hash failed, %s!", e.getMessage()) );
        }
    }

    private boolean slowEquals(byte[] a, byte[] b) {
        int diff = a.length ^ b.length;
        int n = a.length <= b.length ? a.length : b.length;
        for (int i=0; i < n; i++)
            diff |= a[i] ^ b[i];

        return diff == 0;
    }
}
