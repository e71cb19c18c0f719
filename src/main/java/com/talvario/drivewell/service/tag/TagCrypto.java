package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.TagSessionKey;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TagCrypto
{
	private static final String TAG = "TagCrypto";
    private TagSessionKey mPrimarySessionKey, mSecondarySessionKey;
	private Cipher mCipher;
	private final IvParameterSpec mIvParameterSpec = new IvParameterSpec(new byte[16]);
	private byte[] mChallenge;

	private Key mActiveSessionKey;
    private byte[] mSessionKeyBytes;

	private static final boolean mDebugEncryption = false;

	private UUID mTagAuthUuid=UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");
	private UUID mTagCtrlUuid=UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");
	
	private BluetoothGattCharacteristic mTagAuthCharacteristic;

	private final byte[] mTagAuthUuidBytes = getUUIDBytes(mTagAuthUuid);
	private final byte[] mTagCtrlUuidBytes = getUUIDBytes(mTagCtrlUuid);
	
	// packet counters, index 0 = tag ctrl, index 1 = other characteristics
	private int[] mPacketCount = new int[2];
	
	TagCrypto()
	{
		try {
        	// Initialize cipher
        	mCipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			CLog.e(TAG, "Cipher.getInstance error " + e.toString());
		} catch (NoSuchPaddingException e) {
			CLog.e(TAG, "Cipher.getInstance error " + e.toString());
		}
	}

	static int unsigned_byte(byte[] data, int index)
	{
		return (data[index] & 0xFF);
	}
	
	// multiply a byte array by x
	static void gf_mulx(byte[] b) {
		boolean carry = (b[0] & 0x80) != 0; // high bit set
		for (int i=0; i<b.length - 1; i++) {
			b[i] = (byte) ((unsigned_byte(b,i) << 1) | (unsigned_byte(b,i+1) >> 7));
		}
		b[b.length-1] <<= 1;
		if (carry) {
			b[b.length-1] = (byte) (unsigned_byte(b,b.length-1) ^ 0x87);
		}
	}

	void setChallenge(byte[] challenge)
	{
		if(mChallenge == null || !(Arrays.equals(mChallenge, challenge)))
		{
			mChallenge = challenge;
			mPacketCount = new int[2];
		}
	}
	
	void clearSessionKeys()
	{
		mPrimarySessionKey = null;
		mSecondarySessionKey = null;
	}
	
	boolean addSessionKey(TagSessionKey sessionKey)
	{
		CLog.i(TAG, "addSessionKey " + sessionKey);
		if(mPrimarySessionKey==null || !(Arrays.equals(mPrimarySessionKey.key, sessionKey.key)))
		{
			// if the session key is different, move the primary to secondary and set 
			// new session key to primary
			mSecondarySessionKey = mPrimarySessionKey;
			mPrimarySessionKey = sessionKey;
			CLog.i(TAG, "  primary " + mPrimarySessionKey + " secondary " + mSecondarySessionKey);
			return true;
		}
		
		return false;
	}
	
	void clearActiveSessionKey()
    {
        CLog.i(TAG, "Clear session key ");
        mSessionKeyBytes=null;
		mActiveSessionKey = null;
	}

    boolean setActiveSessionKey(int index) {
        TagSessionKey k=getTagSessionKey(index);
        if (k==null || k.key==null) {
            clearActiveSessionKey();
            return false;
        } else {
            if (!Arrays.equals(mSessionKeyBytes,k.key)) {
                CLog.i(TAG, "Selected session key " + index + ", hash=" + k.hash_b64);
                mSessionKeyBytes = k.key;
                mActiveSessionKey = new SecretKeySpec(k.key, "AES");
            }
            return true;
        }
    }
    
    TagSessionKey getTagSessionKey(int index)
    {
    	// index 0 = primary key, any other index = secondary key
    	TagSessionKey key = mPrimarySessionKey;

    	if(index != 0)
    	{
    		key = mSecondarySessionKey;
    	}
    	
    	return key;
    }
    
	// returns the number of enabled session keys
	int getSessionKeyCount()
	{
		int count = 0;
		
		if(mSecondarySessionKey != null)
		{
			count = 2;
		}
		else if(mPrimarySessionKey != null)
		{
			count = 1;
		}

		return count;
	}

	// Encrypt the supplied cleartext using AES-CBC with a zero IV
	// The cleartext length must be a multiple of 16 bytes
	synchronized byte[] aesEncrypt(byte[] cleartext)
	{
		byte[] encryptedBytes = null;
		
		try
		{
			mCipher.init(Cipher.ENCRYPT_MODE, mActiveSessionKey, mIvParameterSpec);
		    encryptedBytes = mCipher.doFinal(cleartext);   	
		} catch (BadPaddingException e) {
			CLog.e(TAG, "aesEncrypt error " + e.toString());
		} catch (InvalidKeyException e) {
			CLog.e(TAG, "aseEncrypt error " + e.toString());
		} catch (IllegalBlockSizeException e) {
			CLog.e(TAG, "aesEncrypt error " + e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			CLog.e(TAG, "aesEncrypt error " + e.toString());
		}			
		
		return encryptedBytes;
	}

	// Decrypt the supplied ciphertext using AES-CBC with a zero IV
	// The ciphertext length must be a multiple of 16 bytes
	synchronized byte[] aesDecrypt(byte[] ciphertext)
	{
		byte[] decryptedBytes = null;
		
		try
		{
			mCipher.init(Cipher.DECRYPT_MODE, mActiveSessionKey, mIvParameterSpec);
			decryptedBytes = mCipher.doFinal(ciphertext);
		} catch (BadPaddingException e) {
			CLog.e(TAG, "aesDecrypt error " + e.toString());
		} catch (InvalidKeyException e) {
			CLog.e(TAG, "aesDecrypt error " + e.toString());
		} catch (IllegalBlockSizeException e) {
			CLog.e(TAG, "aesDecrypt error " + e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			CLog.e(TAG, "aesDecrypt error " + e.toString());
		}
		
		return decryptedBytes;
	}	
	
	// Compute the AES-CMAC (RFC 4493) of the supplied message
	// The CMAC will be based on the current session key
	byte[] computeAesCmac(byte[] message)
	{
		if(mActiveSessionKey == null)
		{
			CLog.e(TAG, "computeAesCmac null session key");
			return null;
		}
		
		byte[] x_i = new byte[16]; // current value of X_i
		byte[] priorBlock; // temp storage of X_{i-1}

		int remainder = message.length % 16;
		int end_i = message.length - remainder; // last full block

		for (int i = 0; i < end_i; i += 16) {
			if (i != 0) {
				// x_i= encrypt(x_{i-1} xor (i^th block of m))
				x_i = aesEncrypt(x_i);

			}
			xor(16, x_i, 0, x_i, 0, message, i);
		}

		byte[] k1 = aesEncrypt(new byte[16]);
		gf_mulx(k1);
		if (message.length>0 && remainder==0)
		{
			// last block is a full block
			priorBlock = x_i;
		} else {
			// no longer care about preserving x_i for CBC uniqueness
			priorBlock = x_i; 
			if (end_i > 0 && message.length>=16) {
				// apply cbc again
				priorBlock = aesEncrypt(priorBlock);
			}
			xor(remainder, priorBlock, 0, priorBlock, 0, message, end_i);
			/* pad with 1000...000 */
			priorBlock[remainder] ^= 0x80;
			gf_mulx(k1);
		}
		xor(k1, k1, priorBlock);
		byte[] result = aesEncrypt(k1);
		return result;
	}
	
	byte[] decryptPacketFromTag(byte[] packet_array)
	{
		byte[] decryptedPacket = new byte[20];
		
		byte[] packet = Arrays.copyOfRange(packet_array, 4, 20);
		byte[] vectorA = aesDecrypt(packet);
		xor(16,vectorA,0,vectorA,0,mChallenge,0);

		copyBytes(16, decryptedPacket, 4, vectorA, 0);

		// second block: first 4 packet bytes followed by 12 bytes recovered from the first block
		copyBytes(4, packet, 0, packet_array, 0);
		copyBytes(12, packet, 4, decryptedPacket, 4);
		byte[] vectorB = aesDecrypt(packet);

		xor(vectorB,vectorB,mChallenge);
		copyBytes(16, decryptedPacket,0,vectorB,0);

		return decryptedPacket;
	}
	
	byte[] encryptPacketToTag(BluetoothGattCharacteristic characteristic, byte[] rawPacket)
	{	
		if(mActiveSessionKey == null || mChallenge == null)
		{
			return null;
		}

		// Don't further encrypt authentication packets
		byte[] uuidBytes = getUUIDBytes(characteristic.getUuid());
		if (Arrays.equals(uuidBytes, mTagAuthUuidBytes)) {
			return rawPacket;
		}

		// Packets to the tag are 20 bytes
		byte[] encryptedPacket = new byte[20];
		byte[] countA = new byte[16];
		byte[] countB = new byte[16];
	
		// Pad out to 20 bytes if the packet is shorter
    	if(rawPacket.length < 20)
    	{
    		rawPacket = Arrays.copyOf(rawPacket, 20);
    	}

    	// Get the packet count for this uuid: tag ctrl uses index 0, all others index 1
    	boolean isMotionUuid=!Arrays.equals(uuidBytes,mTagCtrlUuidBytes);
		int uuidIndex=isMotionUuid? 1:0;
		byte[] v1 = Arrays.copyOf(mChallenge, 16);
		int counter = mPacketCount[uuidIndex];
		int counter2 = mPacketCount[uuidIndex] + 1;
		
		for(int i=0;i<4;i++)
		{
			int shift = 8*i;
			countA[i] = (byte) ((counter>>shift)&0xFF);
			countB[i] = (byte) ((counter2>>shift)&0xFF);
		}
		xor(v1, v1, uuidBytes);
		xor(countA, v1, countA);
		xor(countB, v1, countB);
		countA = aesEncrypt(countA);
		countB = aesEncrypt(countB);
	
		// Encrypt vector a
		// E_a = C_a xor (S)
		xor(16, encryptedPacket, 0, countA, 0, rawPacket, 0);
		
		// Encrypt vector b
		// E_b = C_b xor (S+16)
		xor(4, encryptedPacket, 16, countB, 0, rawPacket, 16);

		mPacketCount[uuidIndex] += 2;

		return encryptedPacket;
	}
	byte [] signCommandUsingSessionKey(String macAddress, byte[] command)
	{
		if (mChallenge == null || mActiveSessionKey == null) {
			CLog.w(TAG, "challenge or session key is null");
			return command;
		}
		byte[] temp = new byte[16+4+6];
		byte[] buffer = new byte[16+4];

		// the signature is placed after the first 16 bytes of the command
		int toSig=Math.min(16, command.length);

		copyBytes(toSig, temp, command);
		copyBytes(4, temp, 16, mChallenge, 0);
		copyBytes(6, temp, 20,deviceAddressStringToBytes(macAddress),0);

		byte[] cmac=computeAesCmac(temp);

		copyBytes(toSig,buffer,command);
		copyBytes(4,buffer,16,cmac,0);
		
		return buffer;
	}

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		if (bytes != null) {
			return bytesToHex(bytes, 0, bytes.length);
		}
		return "<nullbytes>";
	}

	public static String bytesToHex(byte[] bytes, int start, int length) {

		if (start > bytes.length) {
			return "";
		}
		int tempLength = Math.min(bytes.length - start, length);
		char[] hexChars = new char[tempLength * 2];
		for (int j = 0; j < tempLength; j++) {
			int v = bytes[j + start] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int j = 0; j < hex.length(); j += 2) {
			bytes[j / 2] = (byte) Short.parseShort(hex.substring(j, j + 2), 16);
		}
		return bytes;
	}

    static void copyBytes(int len, byte[] out, byte[]in) {
        copyBytes(len, out, 0,in,0);
    }
	static void copyBytes(int len, byte[] out, int outOffset,byte[]in, int inOffset) {
		for (int i=0; i<len; i++) {
			out[i+outOffset]=in[i+inOffset];
		}
	}

    static void xor(byte[] out, byte[] a, byte[] b) {
        xor(out.length,out,0,a,0,b,0);
    }

    static void xor(int len, byte[] out, int outOffset,
                    byte[] a, int aOffset,
                    byte[] b, int bOffset) {
		for (int i=0; i<len; i++) {
			out[i+outOffset]=(byte) (a[i+aOffset]^b[i+bOffset]);
		}
	}
	
	static byte[] getUUIDBytes(UUID uuid)
	{
		byte[] data = new byte[16];
		ByteBuffer bb=ByteBuffer.wrap(data); // big endian by default
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		byteSwap(data);
		return data;
	}

	public static void byteSwap(byte[] data) {
		for (int j=0; j<data.length/2; j++) {
			byte tmp = data[j];
			data[j] = data[data.length - j - 1];
			data[data.length - j - 1] = tmp;
		}
	}

	public static byte[] deviceAddressStringToBytes(String deviceAddressString)
	{
		// address is formatted as XX:XX:XX:XX:XX:XX
		String[] add = deviceAddressString.split(":");
		byte[] addressBytes = new byte[6];
		for(int i=0;i<6;i++){
			addressBytes[i] = (byte)Integer.parseInt(add[i], 16);
		}
	    return addressBytes;
    }

	public static boolean compare(int length, byte [] a, byte [] b) {
		for(int i=0;i<length;i++)
		{
			if(a[i]!=b[i]) return false;
		}
		return true;
	}
	
}
