/*
 * Runs a challenge exchange with the door device over the link opened by BLERemoteCommand, then
 * sends one encrypted command. The phone writes a random RNDA and receives the serial SN. It
 * derives DK1 and DK2 from SN and the master keys, then checks that the next reply decrypts under
 * DK1 to RNDA. It answers the device's RNDB with 16 bytes: RNDB under DK2, then the command under
 * a session key. mCommStatus orders the steps, because onDataReceived dispatches each packet by
 * it; any failure sets COMM_ENDED, closes the link and reports an error.
 */
package belnelix.com.segurphone.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

public class BLEOpenDoorCommand extends BLERemoteCommand {


    /**
     * Each master key is three 8-byte blocks, and the constructor derives a reordered 24-byte
     * prima key from it.
     */
    public static final byte [] MK1 = { // Master key
            0x00, 0x00,  0x00,  0x00,  0x00,  0x00,  0x00,  0x00,
            0x00, 0x00,  0x00,  0x00,  0x00,  0x00,  0x00,  0x00,
            0x00, 0x00,  0x00,  0x00,  0x00,  0x00,  0x00,  0x00  };
    public static final byte [] MK2 = { // Master Serial Number key
            0x00, 0x00,  0x00,  0x00,  0x00,  0x00,  0x00,  0x00,
            0x00, 0x00,  0x00,  0x00,  0x00,  0x00,  0x00,  0x00,
            0x00, 0x00,  0x00,  0x00,  0x00,  0x00,  0x00,  0x00  };

    /**
     * These are delays in milliseconds. The COMM_* states continue those of BLERemoteCommand
     * (COMM_START 1, COMM_SUCCESS 999, COMM_ENDED 1000).
     */
    public static final int COMM_START_WAITTIME = 300;
    public static final int COMM_WRITE_WAITTIME = 100;
    public static final int COMM_WAITING_SN = 3;
    public static final int COMM_CONFIRM_RNDA_WRITE = 2;
    public static final int COMM_WAITING_ENCA = 4;
    public static final int COMM_WAITING_RNDB = 5;
    public static final int COMM_CONFIRM_RNDB_WRITE = 6;
    private byte [] RNDA;
    private byte [] SN;
    private byte [] DK1;
    private byte [] DK2;
    private byte [] MK1Prima;
    private byte [] MK2Prima;
    private byte [] FINAL;
    private String [] mIds;
    /**
     * The counter is loaded from SharedPreferences and embedded in each open command; a missing
     * entry starts it at 0.
     */
    private int mCounter;

    public static final int COMM_TIMEOUT = 3000;
    public static final boolean COMM_TIMEOUT_ENABLED = false;
    private long mCommTimeoutStart;
    private Activity mAppActivity;
    private String mDoorId;


    public BLEOpenDoorCommand(Activity appActivity, RemoteControllerCommandListener listener, String id, String [] ids) {
        super(appActivity, listener, "SegurPhone" + id);
        mAppActivity = appActivity;
        mDoorId = id;
        mCommStatus = COMM_START;
        mIds = ids;

        // Generate MK1', MK2'
        MK1Prima = new byte[24];
        // With MK1 split into 8-byte blocks A, B and C, MK1Prima becomes B, A, B, and block C is
        // not used.
        System.arraycopy(MK1, 8, MK1Prima, 0, 8);
        System.arraycopy(MK1, 0, MK1Prima, 8, 8);
        System.arraycopy(MK1, 8, MK1Prima, 16, 8);

        MK2Prima = new byte[24];
        System.arraycopy(MK2, 8, MK2Prima, 0, 8);
        System.arraycopy(MK2, 0, MK2Prima, 8, 8);
        System.arraycopy(MK2, 8, MK2Prima, 16, 8);

        // Read counter from shared preferences
        SharedPreferences preferences = mAppActivity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        mCounter = preferences.getInt("counter", 0);
    }

    @Override
    public void startCommand(Object params[]) {
        super.startCommand(params);

        // Wait for COMM_START_WAITTIME before start sendind commands
        Handler h = new Handler(Looper.getMainLooper());
        // The handshake is deferred so that the descriptor write started by initGattServices can
        // finish first, since the GATT client runs one operation at a time.
        h.postDelayed(new Runnable() {
            @Override public void run() {
                startHandShake();
            }},
        COMM_START_WAITTIME);

    }

    public void disconnectAndClose() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    public void onDataReceived(byte [] data) {
        // Packets that arrive in any other state, including COMM_ENDED and COMM_SUCCESS, are
        // ignored.
        switch(mCommStatus) {
            case COMM_WAITING_SN:
                onSNReceived(data);
                break;
            case COMM_WAITING_ENCA:
                onENCAReceived(data);
                break;
            case COMM_WAITING_RNDB:
                onRNDBReceived(data);
                break;
        }
    }

    public void onWriteDataResult(boolean success) {

    }

    @Override
    protected void onTimeoutTicked() {
    }

    private void startHandShake() {
        // Step 1
        byte [] random = new byte[8];
        new SecureRandom().nextBytes(random);
        RNDA = new byte[8];
        System.arraycopy(random, 0, RNDA, 0, 8);

        // Send RNDA
        mCommStatus = COMM_WAITING_SN;
        // The status is set before the delayed write so that a reply arriving right after the
        // write is routed to onSNReceived.
        mCommTimeoutStart = System.currentTimeMillis();
        // Wait for COMM_WRITE_WAITTIME before send.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override public void run() {
                // A false result means the write could not be started, for example with no
                // connection or no RX characteristic, so the exchange is abandoned.
                if (!writeData(RNDA)) {
                    mCommStatus = COMM_ENDED;
                    disconnectAndClose();
                    reportError(ERROR_LOST_CONNECTION, "Error writing RNDA");
                }
            }},
        COMM_WRITE_WAITTIME);
    }

    private void onSNReceived(byte [] data) {
        SN = new byte[8];
        // The packet must hold at least 8 bytes; only the first 8 are kept as SN.
        System.arraycopy(data, 0, SN, 0, 8);

        // Generate DK1, DK2
        try {
            DK1 = new byte[24];
            DK2 = new byte[24];

            // Each derived key follows the prima pattern. DK1 is the first 8 bytes of
            // Crypt.encrypt(SN, MK1), then of (SN, MK1Prima), then again of (SN, MK1), and DK2 is
            // built the same way from MK2. Any exception from Crypt ends the exchange as invalid
            // data.
            System.arraycopy(Crypt.encrypt(SN, MK1), 0, DK1, 0, 8);
            System.arraycopy(Crypt.encrypt(SN, MK1Prima), 0, DK1, 8, 8);
            System.arraycopy(Crypt.encrypt(SN, MK1), 0, DK1, 16, 8);
            System.arraycopy(Crypt.encrypt(SN, MK2), 0, DK2, 0, 8);
            System.arraycopy(Crypt.encrypt(SN, MK2Prima), 0, DK2, 8, 8);
            System.arraycopy(Crypt.encrypt(SN, MK2), 0, DK2, 16, 8);
        } catch (Exception e) {
            mCommStatus = COMM_ENDED;
            disconnectAndClose();
            reportError(ERROR_INVALID_DATA, "Error invalid SN Data");
            return;
        }

        mCommStatus = COMM_WAITING_ENCA;
    }

    private void onENCAReceived(byte [] data) {
        // Arrays.equals also compares lengths, so the decrypted reply must be exactly the 8 bytes
        // of RNDA.
        if (!Arrays.equals(Crypt.decrypt(data, DK1), RNDA)) {
            mCommStatus = COMM_ENDED;
            disconnectAndClose();
            reportError(ERROR_INVALID_DATA, "Error invalid ENCA data");
        } else {
            // Change comm status
            mCommStatus = COMM_WAITING_RNDB;
        }
    }

    private void onRNDBReceived(byte [] data) {
        // Generate SK<24>
        byte [] ENCB = Crypt.encrypt(data, DK2);
        byte [] SK = new byte[24];
        // The session key SK is three 8-byte blocks, RNDB under DK1, RNDA under DK2 and RNDB under
        // DK1 again, so both challenges feed it.
        System.arraycopy(Crypt.encrypt(data, DK1), 0, SK, 0, 8);
        System.arraycopy(Crypt.encrypt(RNDA, DK2), 0, SK, 8, 8);
        System.arraycopy(Crypt.encrypt(data, DK1), 0, SK, 16, 8);

        // mIds must hold at least four numeric strings, because parseInt throws on anything else.
        // The byte casts keep only the low 8 bits, so "300" becomes 44.
        int identificador1 = Integer.parseInt(mIds[0]);
        int identificador2 = Integer.parseInt(mIds[1]);
        int identificador3 = Integer.parseInt(mIds[2]);
        int identificador4 = Integer.parseInt(mIds[3]);

        byte [] codi = new byte[4];
        codi[0] = (byte) identificador1;
        codi[1] = (byte) identificador2;
        codi[2] = (byte) identificador3;
        codi[3] = (byte) identificador4;

        byte [] bytes = new byte[2];
        // The counter is split little-endian here but written high byte first into DATA. For
        // mCounter 300 (0x012C), bytes[0] is 0x2C and bytes[1] is 0x01, and only the low 16 bits
        // are sent.
        bytes[0] = (byte) (mCounter & 0xFF);
        bytes[1] = (byte) (mCounter >> 8 & 0xFF);

        // The checksum is the negated byte sum of the other seven DATA bytes, so all eight add up
        // to 0 mod 256. With ids 1, 2, 3 and 4 and counter 300, the sum is 44+2+1+1+2+3+4 = 57,
        // which gives a crc of 199 (0xC7).
        byte crc = (byte) (bytes[0]+2+bytes[1]+codi[0]+codi[1]+codi[2]+codi[3]);
        crc = (byte) (0-crc);

        // The counter is advanced and committed before the write is attempted, so a failed write
        // still uses up that value.
        mCounter++;

        // Store counter in shared preferences
        SharedPreferences preferences = mAppActivity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("counter", mCounter);
        editor.commit();

        byte [] DATA = new byte[8];
        DATA [0] = 0x02;
        DATA [1] = codi[0];
        DATA [2] = codi[1];
        DATA [3] = codi[2];
        DATA [4] = codi[3];
        DATA [5] = bytes[1];
        DATA [6] = bytes[0];
        DATA [7] = crc;

        byte [] dataEncrypted = Crypt.encrypt(DATA, SK);

        // FINAL holds the first 8 bytes of ENCB followed by the first 8 bytes of the encrypted
        // command.
        FINAL = new byte[16];
        System.arraycopy(ENCB, 0, FINAL, 0, 8);
        System.arraycopy(dataEncrypted, 0, FINAL, 8, 8);
        Log.d("BTLib", "ENVIO FINAL: " + FINAL);


        // Send response's one.
        mCommStatus = COMM_CONFIRM_RNDB_WRITE;

        // Wait for COMM_WRITE_WAITTIME before send.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!writeData(FINAL)) {
                    mCommStatus = COMM_ENDED;
                    disconnectAndClose();
                    reportError(ERROR_LOST_CONNECTION, "Error writing RNDB data");
                } else {
                    // COMM_SUCCESS only records that the write was started; success is reported
                    // later by BLERemoteCommand.onDisconnected when the link drops.
                    mCommStatus = COMM_SUCCESS;
                }
            }},
        COMM_WRITE_WAITTIME);

    }
}
