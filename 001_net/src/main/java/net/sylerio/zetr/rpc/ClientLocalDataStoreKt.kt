package net.sylerio.zetr.rpc

import selnero.Group
import selnero.directPeerDisplayNameHint
import selnero.isDirectRoom
import selnero.withDirectPeerDisplayNameHint

/**
 * For direct rooms lacking a peer display name hint, takes the hint from the local copy of the group.
 */
internal fun Group.withLocalDirectPeerDisplayNameHintFrom(localGroup: Group?): Group {
    if (!isDirectRoom()) return this
    // A hint already on this group wins over the local one. With no local group, null is passed
    // on.
    if (directPeerDisplayNameHint() != null) return this
    return withDirectPeerDisplayNameHint(localGroup?.directPeerDisplayNameHint())
}
