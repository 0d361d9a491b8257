package com.rallerex.cyphr.model;

public enum SyncState {
    /**
     * Entity hasn't been synced (edits exist after most recent sync)
     */
    UNSYNCED,

    /**
     * Entity has been synced -- Server and client are now consistent
     */
    SYNCHED,
    /**
     * Entity is up-to-date but in the process of syncing .. Sync is not complete
     */
    SYNCING,
    /**
     * sync error
     */
    SYNC_FAILED;

    /**
     * Maps stored integers 0 to 3 to the states in declaration order. Any other value returns
     * null, so callers must check.
     */
    public static SyncState fromInteger(int x) {
        switch (x) {
		case 0:
			return UNSYNCED;
		case 1:
			return SYNCHED;
		case 2:
            return SYNCING;
		case 3:
			return SYNC_FAILED;
		}
		return null;
	}
}
