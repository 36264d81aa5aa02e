package net.sylerio.zetr.zetr

import androidx.compose.runtime.saveable.listSaver

import net.sylerio.mp_tools.encodeToBase64Url

import selnero.GroupId

/**
 * Lets Compose save a nullable group id as a one-element base64url list; a null id saves as an
 * empty list and restores to null.
 */
internal val groupIdStateSaver = listSaver<GroupId?, String>(
    save = { value ->
        value?.value?.let { listOf(it.toByteArray().encodeToBase64Url()) } ?: emptyList()
    },
    restore = { restored -> restoreGroupId(restored) }
)
