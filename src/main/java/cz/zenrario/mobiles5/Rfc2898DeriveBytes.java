package cz.zenrario.mobiles5;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 with HMAC-SHA1 and the password as UTF-8, as the server's password hashes are made.
 * getBytes returns the next bytes of the derived stream, so successive calls continue it.
 */
public class Rfc2898DeriveBytes {

	private Mac hmac;
	private byte[] salt;
	private int iterations;
	private int blockNo = 0;
	private byte[] block = new byte[0];
	private int blockPos = 0;

	public Rfc2898DeriveBytes(String password, byte[] salt, int iterations) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
		byte[] key = password.getBytes("UTF-8");
		hmac = Mac.getInstance("HmacSHA1");
		// HMAC pads a short key with zero bytes, so an empty password is the same as one zero byte
		// (SecretKeySpec refuses an empty key).
		hmac.init(new SecretKeySpec(key.length > 0 ? key : new byte[1], "HmacSHA1"));
		this.salt = salt;
		this.iterations = iterations;
	}

	public byte[] getBytes(int count) {
		byte[] result = new byte[count];
		int pos = 0;
		while (pos < count) {
			if (blockPos >= block.length) {
				block = nextBlock();
				blockPos = 0;
			}
			int n = Math.min(count - pos, block.length - blockPos);
			System.arraycopy(block, blockPos, result, pos, n);
			pos += n;
			blockPos += n;
		}
		return result;
	}

	// T(i) = U1 ^ U2 ^ ... ^ Uc, U1 = HMAC(salt || INT(i)), Uj = HMAC(Uj-1)
	private byte[] nextBlock() {
		blockNo++;
		hmac.update(salt);
		hmac.update(new byte[] { (byte)(blockNo >>> 24), (byte)(blockNo >>> 16), (byte)(blockNo >>> 8), (byte)blockNo });
		byte[] u = hmac.doFinal();
		byte[] t = u.clone();
		for (int i = 1; i < iterations; i++) {
			u = hmac.doFinal(u);
			for (int j = 0; j < t.length; j++)
				t[j] ^= u[j];
		}
		return t;
	}
}
