/*
 * Returns a new random UUID from UUID.randomUUID on each next() call.
 */
package app.uuid

import java.util.UUID

/**
 * 完全随机 UUID（每次调用都不同）。
 */
object RandomUuidSource : NamedTag {
    override fun next(): UUID = UUID.randomUUID()
}
