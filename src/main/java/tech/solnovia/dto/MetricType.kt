/*
 * Lists the metric kinds, each flagged by whether toLegacyMetricsRequest keeps it.
 */
package tech.solnovia.dto

/**
 * Any entry given no argument defaults to non-legacy.
 */
enum class MetricType(val isLegacy: Boolean = false) {
    FULL_TIME(true),
    INIT_REQUEST_RESPONSE_TIME(true),
    NUM_OF_ATTEMPTS(true),
    AVERAGE_FORCE_RESULT_TIME(true),
    DEVICEINFO_COLLECTION_TIME(true),
    DEVICEINFO_SEND_TIME(true),
    GPS_COLLECTION_TIME(true),
    GPS_SEND_TIME(true),
    WIFI_COLLECTION_TIME(true),
    WIFI_SEND_TIME(true),
    CELL_COLLECTION_TIME(true),
    CELL_SEND_TIME(true),
    APP_COLLECTION_TIME(true),
    APP_SEND_TIME(true),
    PC_APP_COLLECTION_TIME(true),
    PC_APP_SEND_TIME(true),
    TIME_TO_FIRST_CHECK(true),
    /**
     * These three, unlike every entry above, are non-legacy and are dropped from legacy requests.
     */
    ROUTE_SEND_TIME,
    SYNC_CHECK_TIME,
    JURISDICTION_AREA_CHECK_TIME,
}
