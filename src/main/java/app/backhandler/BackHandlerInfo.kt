/*
 * Pairs an owner object with a combined long key as a keyed record.
 */
package app.backhandler

import work.KeyedRecord

data class BackHandlerInfo(val owner: Any, val compositeKey: Long) : KeyedRecord()
