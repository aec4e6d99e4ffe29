package net.veldemex.nwm.finder

/**
 * Error list.
 */
enum class FinderError {
    NONE,
    /**
     * Reported by FinderConnection, never set by FinderService itself.
     */
    NO_FINDER_SERVICE,           // FinderService service not started.
    INVALID_STATE_TRANSITION,    // State transition error
    LOCATION_DISABLED,           // Location is disabled
    BTDISCOVERY_START_ERROR,     // Failed to start BTDiscovery
    BTSCANNER_START_ERROR,       // Failed to start BTScanner
    BTSCANNER_ERROR,             // BTScanner Error
}
