package selnero

import kotlinx.serialization.Serializable

/** A two-party room ([DIRECT]) or a named group ([GROUP]). */
@Serializable
enum class GroupKind {
    DIRECT,
    GROUP,
}
