import javax.microedition.rms.RecordStore;

/**
 * Provides access to load and save from/to the record store (storage for the preferences).
 */
public final class SettingsStore {

    /**
     * The game canvas whose settings are stored.
     */
    private BowlingCanvas game;

    /**
     * Constructor for the object, creates default preferences if none are found
     */
    public SettingsStore(BowlingCanvas parent) {
        this.game = parent;
        RecordStore rs = null;
        try {
            // Creates the store if missing. A new store gives its first record id 1, which save
            // and load rely on.
            rs = RecordStore.openRecordStore("PocketBowling", true);
            // Check to see if the settings record exists if not then set the default settings
            // and save them
            if (rs.getNumRecords() < 1) {
                // Layout: bytes 0 and 5 score, 1 paused, 2 resultPending, 3 soundEnabled, with 1
                // meaning true. The fields set below match these defaults.
                byte[] rec = new byte[15];
                rec[0] = 0;
                rec[1] = 1;
                rec[2] = 1;
                rec[3] = 0;
                rec[4] = 1;
                this.game.paused = true;
                this.game.resultPending = true;
                this.game.soundEnabled = false;
                rs.addRecord(rec, 0, rec.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Saves all the current preferences.
     *
     * @return	always false
     */
    public final boolean save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("PocketBowling", true);

            byte[] rec = new byte[15];
            // The score's low byte goes in byte 0 and its high byte in byte 5, so scores up to
            // 65535 are kept.
            rec[0] = ( byte )this.game.score;
            rec[5] = ( byte )(this.game.score >> 8);
            if (this.game.paused) {
                    rec[1] = 1;
            }
            else {
                    rec[1] = 0;
            }
            if (this.game.resultPending) {
                    rec[2] = 1;
            }
            else {
                    rec[2] = 0;
            }
            if (this.game.soundEnabled) {
                    rec[3] = 1;
            }
            else {
                    rec[3] = 0;
            }
            // Overwrites record 1. If the record is missing, the exception is swallowed and
            // nothing is saved.
            rs.setRecord(1, rec, 0, rec.length);
        } catch (Exception e) {
        }
        if (rs != null) {
            try {
                    rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // The result does not show whether the save worked.
        return false;
    }

    /**
     * Load all the saved preferences.
     *
     * @return	always true
     */
    public final boolean load() {
        RecordStore rs = null;
        byte[] rec;
        // load all the settings
        try {
            rs = RecordStore.openRecordStore("PocketBowling", true);
            rec = new byte[15];

            if (rs.getNumRecords() >= 1) {
                // Only bytes 0 to 3 and 5 are read. A value other than 1 in a flag byte reads as
                // false.
                rs.getRecord(1, rec, 0);
                this.game.score = (rec[0] & 0xFF) | (rec[5] & 0xFF) << 8;
                if (rec[1] == 1) {
                    this.game.paused = true;
                }
                else {
                    this.game.paused = false;
                }
                if (rec[2] == 1) {
                    this.game.resultPending = true;
                }
                else {
                    this.game.resultPending = false;
                }
                if (rec[3] == 1) {
                    this.game.soundEnabled = true;
                }
                else {
                    this.game.soundEnabled = false;
                }

            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
            // Returns true even when the store could not be read; the game fields then keep their
            // previous values.
            return true;
    }
}
