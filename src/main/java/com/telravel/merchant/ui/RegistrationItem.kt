/*
 * Renders one registration row per index of a lazy list. When the caller gives no change flags for
 * the item scope or the index, the composer is asked for them. The row is then either drawn inside
 * a replaceable group or skipped to the group's end.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telravel.merchant.data.Registration

class RegistrationItem(
    private val items: List<Registration>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // 合并调用方未给出的参数变更标记
        var dirty = changed
        // With no caller flag for the scope, the composer records 4 if the scope changed and 2 if
        // it did not.
        if ((changed and 0xE) == 0) {
            dirty = changed or if (composer.changed(itemScope)) 4 else 2
        }
        // The index gets the same treatment, recording 32 if it changed and 16 if it did not.
        if ((changed and 0x70) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The row is drawn unless the dirty flags match the skippable pattern and the composer is
        // skipping.
        if (((dirty and 0x2DB) != 0x92) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            // items[index] throws if the lazy list asks for an index outside this list.
            val registration = items[index]
            // The row sits in its own replaceable group, started and ended as a pair, so the
            // composer can swap it out as a unit.
            composer.startReplaceableGroup(-620759136)
            RegistrationRow(registration, composer, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }
}
