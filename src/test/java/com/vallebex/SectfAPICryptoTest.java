/*
 * Tests SectfAPI's key file and crypto calls, with a user logged in and a 5000-byte key file
 * loaded before each test. It covers key file versions, and symmetric round trips with one or two
 * keys in ECB and CBC. It also covers SHA-256 hashes, ECC signatures and ECC encryption, plus the
 * null or false results once the card is closed or the user has logged out. Several inputs are
 * large enough that they go to the card in more than one segment, so both the single-segment and
 * the multi-segment paths are exercised.
 */
package com.vallebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key file, symmetric encryption, hash and ECC jobs of SectfAPI, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class SectfAPICryptoTest {
	private static final byte[] PIN = "123456".getBytes();
	private static final byte[] TEXT = "The quick brown fox".getBytes();
	private static final byte INF = AlgTypeCode.ALG_TYPE_INF.getValue();
	private final SectfAPI api = new SectfAPI();

	private static byte[] randomBytes(int length) {
		byte[] res = new byte[length];
		// Seeded with the length, so randomBytes(5000) gives the same key file every time;
		// twoKeyFilesGiveTwoVersions relies on this to get the first version back.
		new Random(length).nextBytes(res);
		return res;
	}

	@Before
	public void logInWithAKeyFile() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(api.SFOpenDev(context, context.getPackageName()));
		api.AdminCreateUsr(PIN);
		assertTrue(api.UsrLogin(PIN));
		assertTrue(api.KeyUpdate(randomBytes(5000)));
	}

	@Test
	public void twoKeyFilesGiveTwoVersions() {
		String version = api.KeyFileVersion();
		assertTrue(version.matches("[0-9a-f]{8}"));
		assertTrue(api.KeyUpdate("another key file".getBytes()));
		assertNotEquals(version, api.KeyFileVersion());
		assertTrue(api.KeyUpdate(randomBytes(5000)));
		// Loading the same 5000 bytes as in setup restores the first version, so the version
		// depends only on the key file's content.
		assertEquals(version, api.KeyFileVersion());
	}

	@Test
	public void deletedKeyFileNoLongerDecrypts() {
		byte[] ciphertext = api.SFCyptoEncData_single(1, 2, INF, TEXT);
		assertTrue(api.KeyDel());
		assertEquals("", api.KeyFileVersion());
		assertFalse(api.KeyDel());
		// With the key file deleted, the old ciphertext must no longer decrypt to the text; the
		// result is only checked not to match.
		assertFalse(Arrays.equals(TEXT, api.SFCyptoDecData(ciphertext)));
	}

	@Test
	public void singleKeyRoundTrip() {
		byte[] ciphertext = api.SFCyptoEncData_single(1, 2, INF, TEXT);
		// The ciphertext starts with a 160-byte header, and the bytes after it must not be the
		// plain text.
		assertFalse(Arrays.equals(TEXT, Arrays.copyOfRange(ciphertext, 160, 160 + TEXT.length)));
		assertArrayEquals(TEXT, api.SFCyptoDecData(ciphertext));
	}

	@Test
	public void doubleKeyRoundTripDependsOnTheRandomOffset() {
		byte[] iv = randomBytes(16);
		// The two calls differ only in their 4-byte offset, 7 against 8, so with the same text and
		// IV the ciphertexts must still differ.
		byte[] ciphertext = api.SFCyptoEncData_double(1, 2, INF, new byte[] { 0, 0, 0, 7 }, iv, TEXT);
		assertArrayEquals(TEXT, api.SFCyptoDecData(ciphertext));
		byte[] other = api.SFCyptoEncData_double(1, 2, INF, new byte[] { 0, 0, 0, 8 }, iv, TEXT);
		assertFalse(Arrays.equals(ciphertext, other));
	}

	@Test
	public void severalSegmentsRoundTripInCbc() {
		byte[] plaintext = randomBytes(10001);
		byte pro = AlgTypeCode.ALG_TYPE_PRO.getValue();
		byte single = KeyTypeCode.KEY_TYPE_SINGLEKEY.getValue();
		byte enc = KeyFlagCode.KEY_FLAG_ENC.getValue();
		byte[] offset = new byte[4];
		byte[] iv = randomBytes(16);
		byte[] cbc = api.SFCyptoEncData(1, 2, pro, AlgModeCode.ALG_MODE_CBC.getValue(), single, enc, offset, iv, plaintext);
		byte[] ecb = api.SFCyptoEncData(1, 2, pro, AlgModeCode.ALG_MODE_ECB.getValue(), single, enc, offset, iv, plaintext);
		// The 10001 plaintext bytes pad to 10016, the next multiple of 16, after the 160-byte
		// header.
		assertEquals(160 + 10016, cbc.length);
		// With the same key, IV and text, the CBC and ECB bodies must differ, yet each must still
		// decrypt back to the plaintext.
		assertFalse(Arrays.equals(Arrays.copyOfRange(cbc, 160, cbc.length), Arrays.copyOfRange(ecb, 160, ecb.length)));
		assertArrayEquals(plaintext, api.SFCyptoDecData(cbc));
		assertArrayEquals(plaintext, api.SFCyptoDecData(ecb));
	}

	@Test
	public void hashIsSha256OfOneOrSeveralSegments() throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// The card's hash must match the JDK's SHA-256 of the same bytes, both for a short text
		// and for 5000 bytes sent in several segments.
		assertArrayEquals(sha256.digest(TEXT), api.SFCyptoHash(TEXT));
		byte[] large = randomBytes(5000);
		assertArrayEquals(sha256.digest(large), api.SFCyptoHash(large));
	}

	@Test
	public void signatureVerifiesOnlyItsMessage() {
		byte[] message = randomBytes(7000);
		byte[] signature = api.SFCyptoECCSignData(message);
		assertEquals(64, signature.length);
		assertTrue(api.SFCyptoECCVerifyData(1, 2, message, signature));
		// The 7000-byte message goes in several segments. Flipping one bit near its end must make
		// verification fail, so the last segment is covered by the signature.
		message[6500] ^= 1;
		assertFalse(api.SFCyptoECCVerifyData(1, 2, message, signature));
	}

	@Test
	public void eccRoundTrip() {
		byte[] ciphertext = api.SFCyptoECCEncData(1, 2, TEXT);
		// The result is the 160-byte header, then 64 bytes, then a body as long as the text.
		assertEquals(160 + 64 + TEXT.length, ciphertext.length);
		assertArrayEquals(TEXT, api.SFCyptoECCDecData(ciphertext));
	}

	@Test
	public void eccRefusesDataOverItsLimits() {
		// A 1025-byte plaintext and a 1089-byte body after the header are both over the limits,
		// and each gives null rather than a partial result.
		assertNull(api.SFCyptoECCEncData(1, 2, randomBytes(1025)));
		assertNull(api.SFCyptoECCDecData(new byte[160 + 1089]));
	}

	@Test
	public void cryptoOnAClosedCardGivesNull() {
		byte[] ciphertext = api.SFCyptoEncData_single(1, 2, INF, TEXT);
		// Both ciphertexts are made before closing: one short and one that spans several segments,
		// so each path is checked on a closed card.
		byte[] large = api.SFCyptoEncData_single(1, 2, INF, randomBytes(10001));
		assertTrue(api.SFCloseDev());
		assertNull(api.SFCyptoEncData_single(1, 2, INF, TEXT));
		assertNull(api.SFCyptoEncData_single(1, 2, INF, randomBytes(10001)));
		assertNull(api.SFCyptoDecData(ciphertext));
		assertNull(api.SFCyptoDecData(large));
	}

	@Test
	public void cardRefusesKeysAndCryptoAfterLogout() {
		byte[] ciphertext = api.SFCyptoEncData_single(1, 2, INF, TEXT);
		byte[] eccCiphertext = api.SFCyptoECCEncData(1, 2, TEXT);
		// After logout the card refuses key and crypto jobs, and SectfAPI turns each refusal into
		// null or false.
		assertTrue(api.UsrLogout());
		assertNull(api.SFCyptoEncData_single(1, 2, INF, TEXT));
		assertNull(api.SFCyptoDecData(ciphertext));
		assertNull(api.SFCyptoECCEncData(1, 2, TEXT));
		assertNull(api.SFCyptoECCDecData(eccCiphertext));
		assertNull(api.SFCyptoECCSignData(TEXT));
		assertFalse(api.KeyUpdate(TEXT));
		assertFalse(api.KeyDel());
	}
}
