/*
 * Persists the sound on/off flag as one boolean in record 1 of the "hsbxPrefs" record store. Each
 * public call opens the store, which adds a default record of false when the store holds no
 * records, then reads or overwrites the flag and closes the store again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class SoundSettings {

    /**
     * Shared by the static methods; openStore assigns it and closeStore releases it.
     */
    private static RecordStore store;

    private SoundSettings() {
    }

    public static boolean isSoundOn() {
        boolean soundOn = false;

        // If the store cannot be opened, the answer is false, the same as the default.
        if (!openStore()) {
            return soundOn;
        }

        try {
            ByteArrayInputStream buffer;
            DataInputStream in;
            byte[] rawData = null;

            // The default record added by openStore is the first record in a new store, and RMS
            // gives that record ID 1; any read error also leaves the result false.
            rawData = store.getRecord(1);

            buffer = new ByteArrayInputStream(rawData);
            in = new DataInputStream(buffer);
            soundOn = in.readBoolean();
            in.close();
            buffer.close();
            buffer = null;
            rawData = null;
        } catch (Exception error) {
            System.out.println("isSound Exception");
            error.printStackTrace();
        }

        closeStore();

        return soundOn;
    }

    public static void setSoundOn(boolean soundOn) {
        if (!openStore()) {
            return;
        }

        try {
            ByteArrayOutputStream buffer;
            DataOutputStream out;

            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            out.writeBoolean(soundOn);
            out.flush();

            // overwrite the stored setting
            store.setRecord(1, buffer.toByteArray(), 0, buffer.toByteArray().length);

            out.close();
            buffer.close();
            buffer = null;
            out = null;

        } catch (Exception error) {
            System.out.println("setSound Exception");
            error.printStackTrace();
        }

        closeStore();
    }

    private static boolean openStore() {
        boolean result = false;

        try {
            // Opening with the create flag set makes the store on first use; only a failure here
            // makes openStore return false.
            store = RecordStore.openRecordStore("hsbxPrefs", true);
            result = true;
        } catch (RecordStoreException error) {
            return result;
        }

        try {
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream buffer;
                DataOutputStream out;

                buffer = new ByteArrayOutputStream();
                out = new DataOutputStream(buffer);

                // default setting: sound off
                out.writeBoolean(false);
                out.flush();
                store.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
                out.close();
                buffer.close();
                out = null;
                buffer = null;
            }
        } catch (Exception error) {
            // A failure while writing the default still reports the store as open, so callers go
            // on to use it and then close it.
            result = true;
            System.out.println("setSound Exception");
            error.printStackTrace();
        }
        return result;
    }

    private static void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception error) {
            // The reference is dropped only when closing fails; the next openStore assigns a new
            // one.
            store = null;
        }

    }
}
