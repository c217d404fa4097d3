/*
 * Reads and writes the four SoundSettings fields as one record of the record store SETTINGS, in
 * the same order on both sides: music flag, music volume, effects flag, effects volume. load
 * leaves the fields as they are when the store or record is missing or the data is short, and save
 * creates the store on first use. isSaved only checks whether a record store of that name exists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The sound settings kept in the record store "SETTINGS", and which saved games exist.
 */
final class Progress {

    static void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SETTINGS", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            SoundSettings.musicOn = in.readBoolean();
            SoundSettings.musicVolume = in.readInt();
            SoundSettings.sfxOn = in.readBoolean();
            SoundSettings.sfxVolume = in.readInt();
        } catch (Exception e) {
            // nothing saved yet
        } finally {
            close(rs);
        }
    }

    static void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(SoundSettings.musicOn);
            out.writeInt(SoundSettings.musicVolume);
            out.writeBoolean(SoundSettings.sfxOn);
            out.writeInt(SoundSettings.sfxVolume);
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore("SETTINGS", true);
            // In an empty store the first record added becomes record 1, and later saves overwrite
            // record 1, which is the one load reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            Log.log("settings not saved: " + e.toString());
        } finally {
            close(rs);
        }
    }

    static boolean isSaved(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Errors from closing are swallowed so that the finally blocks cannot throw.
     */
    static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
