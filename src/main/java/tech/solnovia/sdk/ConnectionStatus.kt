package tech.solnovia.sdk

enum class ConnectionStatus {
    CONNECTED,
    ERROR,
    FORBIDDEN,
    ;

    companion object {
        /**
         * Returns null for states not listed, so callers must handle a missing status.
         */
        fun fromState(state: SdkState) =
            when(state) {
                SdkState.ALLOWED ->
                    CONNECTED
                SdkState.DENIED ->
                    FORBIDDEN
                SdkState.LOGGED_CONNECTED ->
                    CONNECTED
                SdkState.SLEEP_CONNECTED ->
                    CONNECTED
                SdkState.LOGGED_ERROR ->
                    ERROR
                SdkState.SLEEP_ERROR ->
                    ERROR
                else -> null
            }

    }
}
