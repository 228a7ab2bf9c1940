/*
 * Serves card commands and card-file calls for Robolectric tests. TFDevOpenEx picks or makes the
 * card for an absolute folder path in a static map, and later calls need that card. TFDevApdu maps
 * the header's cmd to an APDU_CMD_CODE and passes it to answer. Any exception there becomes a 0xff
 * feedback; a cipher command with at least 160 data bytes then also gets its CipherHeader back
 * with empty data. Multi-segment inputs are gathered per command under flags 0, 1 and 2, and the
 * AES and ECDH keys are derived with SHA-256. fopen closes any earlier file, and entryLists pages
 * through sorted names from a static offset.
 */
package com.vallebex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN, not the real thing: a Robolectric shadow of {@link SecTF} that plays the card maker's
 * native libraries (SdCryptoStor, SecTF) and the secure TF card itself, which can't be had here.
 * The open card is static, shared by every SecTF instance as the native library's is. A card is
 * its folder: its files are plain files there, and its ID, user, key file and ECC key pair live in
 * memory for as long as the JVM runs. The crypto goes through the JDK's java.security and
 * javax.crypto, with the providers that the host installs.
 */
@Implements(value = SecTF.class, isInAndroidSdk = false)
public class ShadowSecTF {

	/** USER_STATUS feedback: no user, user logged out, user logged in. */
	public static final byte STATUS_NO_USER = 0x01;
	public static final byte STATUS_LOGGED_OUT = 0x02;
	public static final byte STATUS_LOGGED_IN = 0x03;

	private static final byte FAILED = (byte) 0xff;
	private static final byte[] VERSION = { 0x01, 0x00, 0x00, 0x00 };
	private static final String[] ALG_MODES = { "ECB", "CBC", "OFB" };
	private static final String CURVE = "secp256r1";
	private static final EnumSet<APDU_CMD_CODE> NEEDS_LOGIN = EnumSet.of(APDU_CMD_CODE.KEY_UPDATEKEY,
			APDU_CMD_CODE.KEY_DELKEY, APDU_CMD_CODE.ALG_ALGENC, APDU_CMD_CODE.ALG_ALGDEC,
			APDU_CMD_CODE.PALG_ENC, APDU_CMD_CODE.PALG_DEC, APDU_CMD_CODE.PKALG_SIGN,
			APDU_CMD_CODE.PKALG_VERIFY, APDU_CMD_CODE.PKALG_ENC, APDU_CMD_CODE.PKALG_DEC);
	private static final EnumSet<APDU_CMD_CODE> CIPHER_REPLY = EnumSet.of(APDU_CMD_CODE.ALG_ALGENC,
			APDU_CMD_CODE.ALG_ALGDEC, APDU_CMD_CODE.PALG_ENC, APDU_CMD_CODE.PALG_DEC,
			APDU_CMD_CODE.PKALG_ENC, APDU_CMD_CODE.PKALG_DEC);

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Card> CARDS = new HashMap<>();
	private static Card card;
	private static RandomAccessFile openFile;
	private static String openName;
	private static boolean openForWrite;
	private static int listOffset;

	/** One card: its folder and what it keeps. */
	private static class Card {
		final File dir;
		byte[] id;
		byte[] pin;
		boolean loggedIn;
		byte[] keyFile;
		KeyPair ecc;
		byte[] signedMessage;
		final Map<APDU_CMD_CODE, ByteArrayOutputStream> inputs = new EnumMap<>(APDU_CMD_CODE.class);

		Card(File dir) throws GeneralSecurityException {
			this.dir = dir;
			wipe();
		}

		void wipe() throws GeneralSecurityException {
			id = random(16);
			pin = null;
			loggedIn = false;
			keyFile = null;
			signedMessage = null;
			inputs.clear();
			ecc = ecKeyPair();
		}

		void deleteFiles() {
			closeFile();
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isFile()) {
					files[i].delete();
				}
			}
		}
	}

	/** The native libraries are played by this class, so nothing is loaded. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int TFDevOpen() {
		return TFDevOpenEx(new File(System.getProperty("java.io.tmpdir"), "sectf").getPath());
	}

	@Implementation
	protected int TFDevOpenEx(String path) {
		File dir = new File(path).getAbsoluteFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return -1;
		}
		try {
			synchronized (CARDS) {
				if (!CARDS.containsKey(dir.getPath())) {
					CARDS.put(dir.getPath(), new Card(dir));
				}
				card = CARDS.get(dir.getPath());
			}
		} catch (GeneralSecurityException e) {
			return -1;
		}
		return 0;
	}

	@Implementation
	protected void TFDevClose() {
		closeFile();
		card = null;
	}

	@Implementation
	protected int TFDevApdu(byte[] apdu, int dlen, byte[] response, int[] rlen, int ttype) {
		rlen[0] = 0;
		if (card == null || dlen < 8) {
			return -1;
		}
		ApduHeader in = new ApduHeader(Arrays.copyOf(apdu, dlen));
		ApduHeader out = new ApduHeader();
		out.cmd = in.cmd;
		out.appid = in.appid;
		out.token = in.token;
		out.flag = in.flag;
		APDU_CMD_CODE command = null;
		for (APDU_CMD_CODE c : APDU_CMD_CODE.values()) {
			if (c.getValue() == in.cmd) {
				command = c;
			}
		}
		try {
			answer(command, in, out);
		} catch (Exception e) {
			out.feedback = FAILED;
			if (CIPHER_REPLY.contains(command) && in.data.length >= 160) {
				CipherHeader ch = new CipherHeader(in.data);
				ch.setData(new byte[0]);
				out.setData(ch.toByte());
			}
		}
		byte[] reply = out.toByte();
		System.arraycopy(reply, 0, response, 0, reply.length);
		rlen[0] = reply.length;
		return 0;
	}

	private static void answer(APDU_CMD_CODE command, ApduHeader in, ApduHeader out) throws Exception {
		if (command == null) {
			throw new GeneralSecurityException("unknown command");
		}
		if (NEEDS_LOGIN.contains(command) && !card.loggedIn) {
			throw new GeneralSecurityException("no user logged in");
		}
		byte[] whole;
		switch (command) {
		case CARD_VERSION:
			out.setData(VERSION.clone());
			break;
		case CARD_TFID:
			out.setData(card.id.clone());
			break;
		case CARD_TRNG:
			out.setData(random(4));
			break;
		case CARD_DESTROY:
			card.wipe();
			card.deleteFiles();
			break;
		case USER_CREATEUSER:
			refuseIf(card.pin != null);
			card.pin = in.data;
			break;
		case USER_USERLOGIN:
			refuseIf(card.pin == null || !Arrays.equals(card.pin, in.data));
			card.loggedIn = true;
			break;
		case USER_LOGOUT:
			refuseIf(!card.loggedIn);
			card.loggedIn = false;
			break;
		case USER_DELETE:
			refuseIf(card.pin == null);
			card.pin = null;
			card.loggedIn = false;
			break;
		case USER_STATUS:
			out.feedback = card.pin == null ? STATUS_NO_USER : card.loggedIn ? STATUS_LOGGED_IN : STATUS_LOGGED_OUT;
			break;
		case KEY_UPDATEKEY:
			whole = gather(command, in);
			if (whole != null) {
				card.keyFile = whole;
			}
			break;
		case KEY_VERSION:
			refuseIf(card.keyFile == null);
			out.setData(Arrays.copyOf(sha256(card.keyFile), 4));
			break;
		case KEY_DELKEY:
			refuseIf(card.keyFile == null);
			card.keyFile = null;
			break;
		case ALG_ALGENC:
		case PALG_ENC:
			out.setData(symmetric(in.data, Cipher.ENCRYPT_MODE));
			break;
		case ALG_ALGDEC:
		case PALG_DEC:
			out.setData(symmetric(in.data, Cipher.DECRYPT_MODE));
			break;
		case HASH_HASHCODE:
			whole = gather(command, in);
			if (whole != null) {
				out.setData(sha256(whole));
			}
			break;
		case PKALG_SIGN:
			whole = gather(command, in);
			if (whole != null) {
				Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
				signer.initSign(card.ecc.getPrivate());
				signer.update(whole);
				out.setData(signer.sign());
			}
			break;
		case PKALG_VERIFY:
			if (in.flag != 3) {
				card.signedMessage = gather(command, in);
				break;
			}
			refuseIf(card.signedMessage == null);
			Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
			verifier.initVerify(card.ecc.getPublic());
			verifier.update(card.signedMessage);
			refuseIf(!verifier.verify(new CipherHeader(in.data).data));
			break;
		case PKALG_ENC:
			out.setData(eccEncrypt(in.data));
			break;
		case PKALG_DEC:
			out.setData(eccDecrypt(in.data));
			break;
		default:
			throw new GeneralSecurityException("unknown command");
		}
	}

	private static void refuseIf(boolean refused) throws GeneralSecurityException {
		if (refused) {
			throw new GeneralSecurityException("refused");
		}
	}

	/**
	 * Adds a segment to the command's input: flag 0 starts a new input, 1 and 2 add to it, and 2
	 * ends it, giving the whole input; null until then.
	 */
	private static byte[] gather(APDU_CMD_CODE command, ApduHeader in) {
		ByteArrayOutputStream input = in.flag == 0 ? null : card.inputs.remove(command);
		if (input == null) {
			input = new ByteArrayOutputStream();
		}
		input.write(in.data, 0, in.data.length);
		if (in.flag == 2) {
			return input.toByteArray();
		}
		card.inputs.put(command, input);
		return null;
	}

	/** AES in the header's mode, under a key derived from the key file and the header's key fields. */
	private static byte[] symmetric(byte[] request, int opmode) throws GeneralSecurityException {
		refuseIf(card.keyFile == null);
		CipherHeader ch = new CipherHeader(request);
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(card.keyFile);
		md.update(new byte[] { ch.alg_type, ch.key_type });
		md.update(ch.local_id);
		md.update(ch.remote_id);
		md.update(ch.key_randoffset);
		SecretKeySpec key = new SecretKeySpec(md.digest(), "AES");
		Cipher cipher = Cipher.getInstance("AES/" + ALG_MODES[ch.alg_mode] + "/NoPadding");
		if (ch.alg_mode == AlgModeCode.ALG_MODE_ECB.getValue()) {
			cipher.init(opmode, key);
		} else {
			cipher.init(opmode, key, new IvParameterSpec(ch.key_iv));
		}
		ch.setData(cipher.doFinal(ch.data));
		return ch.toByte();
	}

	/** A one-time public point X||Y, then the plaintext XOR'd with a key stream from the ECDH secret. */
	private static byte[] eccEncrypt(byte[] request) throws GeneralSecurityException {
		CipherHeader ch = new CipherHeader(request);
		KeyPair once = ecKeyPair();
		ECPoint w = ((ECPublicKey) once.getPublic()).getW();
		byte[] body = keyStream(once.getPrivate(), card.ecc.getPublic(), ch.data);
		byte[] ciphertext = new byte[64 + body.length];
		System.arraycopy(coordinate(w.getAffineX()), 0, ciphertext, 0, 32);
		System.arraycopy(coordinate(w.getAffineY()), 0, ciphertext, 32, 32);
		System.arraycopy(body, 0, ciphertext, 64, body.length);
		ch.setData(ciphertext);
		ch.setDataLength(ch.getLength());
		return ch.toByte();
	}

	private static byte[] eccDecrypt(byte[] request) throws GeneralSecurityException {
		CipherHeader ch = new CipherHeader(request);
		refuseIf(ch.data.length < 64);
		ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(ch.data, 0, 32)),
				new BigInteger(1, Arrays.copyOfRange(ch.data, 32, 64)));
		PublicKey once = KeyFactory.getInstance("EC")
				.generatePublic(new ECPublicKeySpec(w, ((ECPublicKey) card.ecc.getPublic()).getParams()));
		ch.setData(keyStream(card.ecc.getPrivate(), once, Arrays.copyOfRange(ch.data, 64, ch.data.length)));
		return ch.toByte();
	}

	private static byte[] keyStream(PrivateKey own, PublicKey other, byte[] data) throws GeneralSecurityException {
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(own);
		agreement.doPhase(other, true);
		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(agreement.generateSecret()), "AES"),
				new IvParameterSpec(new byte[16]));
		return ctr.doFinal(data);
	}

	private static KeyPair ecKeyPair() throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec(CURVE));
		return kpg.generateKeyPair();
	}

	private static byte[] coordinate(BigInteger value) {
		byte[] bytes = value.toByteArray();
		int n = Math.min(bytes.length, 32);
		byte[] res = new byte[32];
		System.arraycopy(bytes, bytes.length - n, res, 32 - n, n);
		return res;
	}

	private static byte[] sha256(byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static byte[] random(int length) {
		byte[] res = new byte[length];
		RANDOM.nextBytes(res);
		return res;
	}

	// The card's files.

	private static File file(String name) {
		if (card == null) {
			throw new IllegalStateException("no card open");
		}
		return new File(card.dir, name);
	}

	private static void closeFile() {
		try {
			if (openFile != null) {
				openFile.close();
			}
		} catch (IOException e) {
		}
		openFile = null;
		openName = null;
	}

	@Implementation
	protected int initFS() {
		return card == null ? SecFile.FR_NOT_READY : SecFile.FR_OK;
	}

	@Implementation
	protected int finiFS() {
		return SecFile.FR_OK;
	}

	@Implementation
	protected int formatFS() {
		if (card == null) {
			return SecFile.FR_NOT_READY;
		}
		card.deleteFiles();
		return SecFile.FR_OK;
	}

	@Implementation
	protected int fopen(String filename, byte mode) {
		closeFile();
		try {
			File f = file(filename);
			openForWrite = (mode & SecFile.FA_WRITE) != 0;
			if (openForWrite) {
				openFile = new RandomAccessFile(f, "rw");
				openFile.setLength(0);
			} else if (f.isFile()) {
				openFile = new RandomAccessFile(f, "r");
			} else {
				return -SecFile.FR_NO_FILE;
			}
			openName = filename;
			return openForWrite ? SecFile.FR_OK : (int) f.length();
		} catch (IOException | IllegalStateException e) {
			closeFile();
			return -SecFile.FR_DENIED;
		}
	}

	@Implementation
	protected int fclose(String filename) {
		if (openFile == null || !openName.equals(filename)) {
			return SecFile.FR_INVALID_OBJECT;
		}
		closeFile();
		return SecFile.FR_OK;
	}

	@Implementation
	protected int fread(byte[] buffer, int length) {
		if (openFile == null) {
			return -SecFile.FR_INVALID_OBJECT;
		}
		try {
			return Math.max(openFile.read(buffer, 0, length), 0);
		} catch (IOException e) {
			return -SecFile.FR_DISK_ERR;
		}
	}

	@Implementation
	protected int fwrite(byte[] buffer, int length) {
		if (openFile == null || !openForWrite) {
			return -SecFile.FR_DENIED;
		}
		try {
			openFile.write(buffer, 0, length);
			return length;
		} catch (IOException e) {
			return -SecFile.FR_DISK_ERR;
		}
	}

	@Implementation
	protected int Unlink(String filename) {
		return file(filename).delete() ? SecFile.FR_OK : SecFile.FR_NO_FILE;
	}

	@Implementation
	protected String entryList(String dir, int mode) {
		return String.join("\n", names(dir));
	}

	@Implementation
	protected String entryLists(String dir, int mode, int isMore, int count) {
		List<String> names = names(dir);
		int from = isMore == 0 ? 0 : Math.min(listOffset, names.size());
		listOffset = Math.min(from + count, names.size());
		return String.join("\n", names.subList(from, listOffset));
	}

	private static List<String> names(String dir) {
		String[] names = file(dir).list();
		List<String> res = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
		Collections.sort(res);
		return res;
	}
}
