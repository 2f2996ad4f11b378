/*
 * Items of one collected data type, with optional collection errors.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.DataCollectionErrors
import tech.solnovia.dto.Item

interface CollectedDataSlice<T : Item> {
    val errors: DataCollectionErrors?
    val items: Set<T>
}
