import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * The DES key that ExportInfo encrypts the support bundle with.
 */
public class KeyUtil {

	private static final byte[] KEY_BYTES = { 0x41, 0x67, 0x65, 0x6E, 0x74, 0x53, 0x75, 0x70 };

	public static Key getKey() {
		return new SecretKeySpec(KEY_BYTES, "DES");
	}
}
