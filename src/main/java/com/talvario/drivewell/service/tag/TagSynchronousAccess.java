/*
 * Turns the asynchronous BluetoothGatt read, write and notification callbacks into blocking calls.
 * Each synchronized operation records what it waits for in pendingOp/pendingChar or
 * pendingNotifyOp/pendingNotifyChar, drains the opComplete semaphore, starts the GATT call, and
 * waits on the semaphore with a timeout. The callbacks readNotify, writeNotify and notifyNotify
 * are called from outside this class; each matches the event against the pending state, stores a
 * status and releases a permit. Outgoing data may be signed and encrypted through TagCrypto,
 * depending on the flags set by setChallenge. abort sets a flag that makes blocked waits end and
 * later operations return failure.
 */
package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.LogChunk;
import com.talvario.drivewell.service.types.TagSessionKey;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Performs synchronous GATT read/write calls to a BLE device.
 */
public class TagSynchronousAccess {

	private static final String TAG = "TagSynchronousAccess";

	private static final byte TAG_AUTH_COMMAND_AUTH = 0x01;

	/**
	 * Starts with no permits, so a wait blocks until a callback or abort releases one.
	 */
	private final Semaphore opComplete = new Semaphore(0);
	private BluetoothGattCharacteristic pendingChar;
	private BluetoothGattCharacteristic pendingNotifyChar;
	private int pendingNotifyStatus;
	private int pendingNotifyOp;
	private int pendingStatus;
	private int pendingOp;
	@NonNull
	private final BluetoothGatt mBluetoothGatt;
	private byte mChallenge[];
	private TagLogTransfer mXfer;
	/**
	 * Holds bit flags from the AuthorizationState_ constants, which the isTag... methods test with
	 * masks.
	 */
	private int mAuthorizationState = 0;
	private static final int OPTYPE_READ = 1;
	private static final int OPTYPE_WRITE = 2;
	private static final int OPTYPE_LOGXFER = 3;
	/**
	 * Nothing in this class clears this flag, so the instance stays aborted once abort is called.
	 */
	private boolean aborting;
	private boolean mDebugEncryption = false;

	@NonNull
	private final TagCrypto mCrypto = new TagCrypto();

	public TagSynchronousAccess(@NonNull BluetoothGatt gatt) {
		mBluetoothGatt = gatt;
		mAuthorizationState = AuthorizationState_Unsupported;
		aborting = false;
	}

	/**
	 * Must be set before readLog or a log-transfer notification, because both dereference mXfer.
	 */
	void setTagLogXfer(TagLogTransfer xfer) {
		mXfer = xfer;
	}

	void abort() {
		aborting = true;
		pendingOp = 0;
		pendingNotifyOp = 0;
		pendingStatus = TagSynchronousAccess.AuthorizationState_Unknown;
		// Releasing permits and zeroing the pending ops wakes any thread blocked on opComplete.
		opComplete.release();
		opComplete.release();
		mAuthorizationState = TagSynchronousAccess.AuthorizationState_Unknown;
	}

	/**
	 * The characteristic's value is replaced in place by its decryption only when the connection
	 * is authorized and the value is exactly 20 bytes; otherwise it is left as received.
	 */
	void decryptPacket(BluetoothGattCharacteristic pendingNotifyChar) {
		if (aborting)
			return;
		byte raw[] = pendingNotifyChar.getValue();
		if (isTagAuthorized()) {
			if (raw.length != 20) {
				CLog.e(TAG, "decryptPacket requires 20 bytes, received "
						+ raw.length);
				return;
			}
			final boolean wasQuiet = mDebugEncryption;
			byte dec[] = mCrypto.decryptPacketFromTag(raw);
			pendingNotifyChar.setValue(dec);
		}
	}

	public void readNotify(BluetoothGattCharacteristic c, int status) {
		if (aborting) {
			opComplete.release();
			return;
		}
		// This is an identity comparison, so the callback must pass the same characteristic object
		// that read was given.
		if (pendingOp == OPTYPE_READ && pendingChar == c) {
			pendingStatus = status;
			pendingOp = 0;
			opComplete.release();
		}
	}

	public void writeNotify(BluetoothGattCharacteristic c, int status) {
		if (aborting) {
			opComplete.release();
			return;
		}
		if (pendingOp == OPTYPE_WRITE && pendingChar == c) {
			pendingStatus = status;
			pendingOp = 0;
			opComplete.release();
		}
	}

	void notifyNotify(BluetoothGattCharacteristic c) {
		if (aborting) {
			opComplete.release();
			return;
		}
		if (pendingNotifyChar == c) {
			// For a log transfer, each packet goes to mXfer, and the waiter is woken only when
			// handlePacket returns true, with the status taken from the CRC check; a
			// write-with-notify is completed by the first matching notification.
			if (pendingNotifyOp == OPTYPE_LOGXFER) {
				if (mXfer.handlePacket(c, c.getValue())) {
					if (mXfer.isCrcOk() == true) {
						pendingNotifyStatus = BluetoothGatt.GATT_SUCCESS;
					} else {
						// Any status other than GATT_SUCCESS makes readLog return null.
						pendingNotifyStatus = TagSynchronousAccess.AuthorizationState_Unknown;
					}
					pendingNotifyOp = 0;
					opComplete.release();
				}
			} else if (pendingNotifyOp == OPTYPE_WRITE) {
				pendingNotifyStatus = BluetoothGatt.GATT_SUCCESS;
				pendingNotifyOp = 0;
				opComplete.release();
			}
		}
	}

	/**
	 * Writes the data to the given characteristic synchronously (ie, blocks the
	 * writing thread).
	 * 
	 */
	public synchronized boolean write(BluetoothGattCharacteristic netXferChar,
			byte[] data, WriteMode plaintext) {
		// Draining first keeps a stale permit from completing this write. pendingOp is recorded
		// before the GATT call so that an early callback still matches.
		opComplete.drainPermits();
		pendingOp = OPTYPE_WRITE;
		pendingChar = netXferChar;
		if (mBluetoothGatt.getDevice() == null || aborting) {
			return false;
		}
		boolean authorized = isTagAuthorized();
		// Signing happens only in Authenticated mode on an authorized connection, and it comes
		// before encryption.
		if (plaintext == WriteMode.Authenticated && authorized) {
			data = mCrypto.signCommandUsingSessionKey(mBluetoothGatt
					.getDevice().getAddress(), data);
		}
		// Encryption applies to the Encrypted and Authenticated modes, and only when the tag
		// requires authorization.
		if (plaintext != WriteMode.Unencrypted && isTagAuthorizationRequired()) {
			byte encryptedData[] = mCrypto
					.encryptPacketToTag(netXferChar, data);
			if (encryptedData == null) {
				CLog.w(TAG, "Failed to encrypt packet");
				return false;
			}
			data = encryptedData;
		}
		if (netXferChar == null) {
			CLog.w(TAG, "Characteristic is null");
		} else if (!netXferChar.setValue(data)) {
			CLog.w(TAG, "Unable to write characteristic locally");
		} else if (mBluetoothGatt.writeCharacteristic(netXferChar)) {
			// An interrupt loops back to wait again; a 10-second timeout or abort ends the wait.
			while (!aborting) {
				try {
					if (opComplete.tryAcquire(10, TimeUnit.SECONDS)) {
						return pendingStatus == BluetoothGatt.GATT_SUCCESS;
					}
					CLog.w(TAG, "Timed out in synchronous write");
					break;
				} catch (InterruptedException ex) {
					CLog.w(TAG,
							"Interrupted exception in synchronous write");
				}
			}
		} else {
			CLog.w(TAG, "Unable to initiate write");
		}
		// Clearing pendingOp makes a late writeNotify ignore this write.
		pendingOp = 0;
		return false;
	}

	/**
	 * Writes the data to the given characteristic synchronously (ie, blocks the
	 * writing thread), using write-then-read paradigm.
	 * 
	 */
	public synchronized byte[] writeAndWaitForNotification(
			BluetoothGattCharacteristic netXferChar, byte[] data,
			WriteMode plaintext) {
		opComplete.drainPermits();
		// Both a write callback and a notification are awaited, so both pending slots point at the
		// same characteristic.
		pendingNotifyOp = OPTYPE_WRITE;
		pendingNotifyChar = netXferChar;
		pendingOp = OPTYPE_WRITE;
		pendingChar = netXferChar;
		if (mBluetoothGatt.getDevice() == null || aborting) {
			return null;
		}
		boolean authorized = isTagAuthorized();
		if (plaintext == WriteMode.Authenticated && authorized) {
			data = mCrypto.signCommandUsingSessionKey(mBluetoothGatt
					.getDevice().getAddress(), data);
		}
		if (plaintext != WriteMode.Unencrypted && isTagAuthorizationRequired()) {
			byte encryptedData[] = mCrypto
					.encryptPacketToTag(netXferChar, data);
			if (encryptedData == null) {
				CLog.w(TAG, "Failed to encrypt packet");
				return null;
			}
			data = encryptedData;
		}
		if (netXferChar == null) {
			CLog.w(TAG, "Characteristic is null");
		} else if (!netXferChar.setValue(data)) {
			CLog.w(TAG, "Unable to write characteristic locally");
		} else if (!mBluetoothGatt.setCharacteristicNotification(netXferChar,
				true)) {
			CLog.w(TAG, "Unable to subscribe to notifications");
		} else if (mBluetoothGatt.writeCharacteristic(netXferChar)) {
			while (!aborting) {
				try {
					// Each permit is one event. The loop keeps taking permits until writeNotify
					// and notifyNotify have both zeroed their ops, so the two can arrive in either
					// order; each acquire has its own 10-second limit.
					while (opComplete.tryAcquire(10, TimeUnit.SECONDS)) {
						if (pendingOp != 0 || pendingNotifyOp != 0) {
							continue;
						}
						// Only the notification status is checked here; the write status in
						// pendingStatus is not consulted.
						if (pendingNotifyStatus == BluetoothGatt.GATT_SUCCESS) {
							final boolean wasQuiet = mDebugEncryption;
							return pendingNotifyChar.getValue();
						}
						return null;
					}
					CLog.w(TAG, "Timed out in synchronous write notify");
					break;
				} catch (InterruptedException ex) {
					CLog.w(TAG,
							"Interrupted exception in synchronous write notify");
				}
			}
		} else {
			CLog.w(TAG, "Unable to initiate write notify");
		}
		pendingOp = 0;
		pendingNotifyOp = 0;
		return null;
	}

	/**
	 * Reads the data from the given characteristic synchronously.
	 * 
	 * @return byte array of the read data, or null if a timeout or error
	 *         occurred
	 */
	public synchronized byte[] read(BluetoothGattCharacteristic c) {
		// A failed status or a 10-second timeout gives null, and an interrupt retries the wait.
		opComplete.drainPermits();
		pendingOp = OPTYPE_READ;
		pendingChar = c;
		if (c == null) {
			CLog.w(TAG, "Characteristic is null");
		} else if (mBluetoothGatt.readCharacteristic(c)) {
			while (!aborting) {
				try {
					if (opComplete.tryAcquire(10, TimeUnit.SECONDS)) {

						if (pendingStatus == BluetoothGatt.GATT_SUCCESS) {
							return c.getValue();
						}
						break;
					} else {
						CLog.w(TAG, "Timed out in synchronous read");
						break;
					}
				} catch (InterruptedException ex) {
					CLog.w(TAG, "Interrupted exception in synchronous read");
				}
			}
		} else {
			CLog.w(TAG, "Unable to initiate read");
		}
		pendingOp = 0;
		return null;
	}

	synchronized LogChunk readLog(byte file, long start, int len,
			boolean deflate) {
		opComplete.drainPermits();
		if (aborting)
			return null;
		pendingOp = 0;
		// pendingNotifyOp is set before startTransfer so that notifyNotify does not drop the first
		// packets of the transfer.
		pendingNotifyOp = OPTYPE_LOGXFER;
		pendingNotifyChar = mXfer.getStreamCharacteristic();
		if (!mXfer.startTransfer(file, start, len, deflate)) {
			CLog.w(TAG, "Failed to start log xfer");
			pendingNotifyOp = 0;
			return null;
		}
		short lastSizeSeenCancel = 0;
		try {
			while (true) {
				// Waits in 20-second slices and keeps going while mXfer's expected sequence
				// changes between slices. For example, if the first timeout sees seq 5 (the last
				// seen value starts at 0), it continues; if the next timeout still sees 5, the
				// transfer is given up. If seq is still 0 at the first timeout, it gives up after
				// 20 seconds.
				if (opComplete.tryAcquire(20, TimeUnit.SECONDS)) {
					if (!aborting && pendingNotifyStatus == BluetoothGatt.GATT_SUCCESS) {
						return mXfer.getChunk();
					}
					break;
				} else {
					short seq = mXfer.getExpectedSeq();
					if (seq == lastSizeSeenCancel) {
						CLog.w(TAG,
								"Aborting transfer with no progress in 20 seconds");
						CLog.i(TAG, "Challenge: "
								+ TagCrypto.bytesToHex(mChallenge));
						break;
					}
					lastSizeSeenCancel = seq;
				}
			}
		} catch (InterruptedException ex) {
			// Unlike the other waits, an interrupt here ends the transfer instead of retrying.
			CLog.w(TAG, "Interrupted exception in synchronous read");
		}
		pendingNotifyOp = 0;
		return null;
	}

	/**
	 * The flags combine bitwise. Unknown (0x101) has bit 0 set, so it reads as authorization
	 * required, not authorized, and activated.
	 */
	public static final int AuthorizationState_Unsupported = 0;
	public static final int AuthorizationState_Required = 1;
	public static final int AuthorizationState_NotActivated = 2;
	public static final int AuthorizationState_Authorized = 4;
	public static final int AuthorizationState_Unknown = 0x101;

	public boolean isTagActivated() {
		// A state counts as activated when the NotActivated bit is clear; for example, state 3 is
		// not activated.
		return (mAuthorizationState & AuthorizationState_NotActivated) != AuthorizationState_NotActivated;
	}

	public boolean isTagAuthorizationRequired() {
		return (mAuthorizationState & AuthorizationState_Required) == AuthorizationState_Required;
	}

	public boolean isTagAuthorized() {
		return (mAuthorizationState & AuthorizationState_Authorized) == AuthorizationState_Authorized;
	}

	/**
	 * A null challenge overrides status with Unknown. In both cases the challenge is passed on to
	 * mCrypto, and authKey later computes its CMAC over it.
	 */
	public void setChallenge(byte[] challenge, int status) {
		mChallenge = challenge;
		if (mChallenge == null) {
			mAuthorizationState = AuthorizationState_Unknown;
		} else {
			mAuthorizationState = status;
		}
		CLog.i(TAG, "Encryption flags " + status + " "
				+ (isTagAuthorizationRequired() ? "required" : "not required")
				+ " connection "
				+ (isTagAuthorized() ? "authorized." : "not authorized."));
		mCrypto.setChallenge(mChallenge);
	}

	public void setSessionKeys(List<TagSessionKey> keys) {
		// An empty list leaves mCrypto with no session keys.
		mCrypto.clearSessionKeys();
		for (int ii = keys.size() - 1; ii >= 0; ii--) {
			// insert the keys in reverse list order
			mCrypto.addSessionKey(keys.get(ii));
		}

	}

	public void addSessionKey(TagSessionKey key) {
		mCrypto.addSessionKey(key);
	}

	/**
	 * Index 0 is logged as primary and any other index as secondary. Success only means the write
	 * finished with GATT_SUCCESS; mAuthorizationState is not changed here, and a failed write
	 * clears the active key.
	 */
	boolean authKey(final int index,
			BluetoothGattCharacteristic netXferCharacteristic) {
		CLog.i(TAG,
				"Attempting auth with " + (index == 0 ? "primary"
						: "secondary") + " session key");
		if (!mCrypto.setActiveSessionKey(index)) {
			CLog.i(TAG, "Null key");
			return false;
		}
		byte cmd[];
		// Uses the challenge stored by setChallenge, so setChallenge must be called first.
		byte[] cmac128 = mCrypto.computeAesCmac(mChallenge);
		cmd = new byte[20];
		// prime the write with the auth command
		cmd[0] = TAG_AUTH_COMMAND_AUTH;
		// pack with the first 128 bits of the CMAC
		TagCrypto.copyBytes(128 / 8, cmd, 1, cmac128, 0);
		// remaining bytes stay zero up to 20 bytes

		if (!write(netXferCharacteristic, cmd, WriteMode.Unencrypted)) {
			CLog.w(TAG, "Failed to write authorization command or failed to authorize");
			mCrypto.clearActiveSessionKey();
			return false;
		}
		final boolean wasQuiet = mDebugEncryption;
		return true;
	}

	/**
	 * Unencrypted skips both signing and encryption, Encrypted only encrypts, and Authenticated
	 * signs then encrypts; each step still depends on the authorization flags.
	 */
	public enum WriteMode {
		Unencrypted, Encrypted, Authenticated
	}

	void deauth() {
		// Clears only the active key; mAuthorizationState is left unchanged.
		mCrypto.clearActiveSessionKey();
	}

}
