package app.quatalor.shariahmp3;

/**
 * The state of the PlaylistManager's last playlist operation.
 */
public enum PlaylistStatus {
	/**
	 * Values are grouped by operation: loading, expanding, then saving.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
