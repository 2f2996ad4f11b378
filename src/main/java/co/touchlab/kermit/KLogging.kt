package co.touchlab.kermit

/**
 * Base for companion objects: gives the owning class a logger tagged with its name, so its lines
 * go through KotlinLogging's filter and writers.
 */
open class KLogging {
    /**
     * The tag comes from this::class, the runtime class, so each subclass or companion object gets
     * a tag of its own.
     */
    val logger: Logger = KotlinLogging.logger(getTagForClass(this::class))
}
