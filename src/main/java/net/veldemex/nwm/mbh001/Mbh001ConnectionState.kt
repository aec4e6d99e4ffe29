/*
 * Enumerates the connection states, each carrying an integer code, and maps a raw code back to its
 * state.
 */
package net.veldemex.nwm.mbh001

/**********************************************************************************************************************
 * Mbh001ConnectionState
*/
enum class Mbh001ConnectionState(val value: Int) {
    INVALID_STATE(0),
    WAITING_CONNECTABLE(1001),
    CONNECTING(1011),
    CONNECTED(1012),
    DISCONNECTING(1021),
    DISCONNECTED(1022),
    CONNECTION_ERROR(1031),
    INITIALIZATION_FAILED(1032);

    companion object {
        /**
         * Unlike the enum's valueOf(String), an unknown code yields INVALID_STATE rather than null
         * or an exception: 1012 gives CONNECTED, while 5 gives INVALID_STATE.
         */
        fun valueOf(value: Int): Mbh001ConnectionState {
            entries.forEach {
                if (it.value == value) {
                    return it
                }
            }
            return INVALID_STATE
        }
    }
}
