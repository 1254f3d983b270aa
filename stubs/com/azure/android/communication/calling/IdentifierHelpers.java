// Stand-in for the calling SDK's IdentifierHelpers: converts identifiers to and from their raw (MRI)
// strings, e.g. "4:+15550100" for a phone number.
package com.azure.android.communication.calling;

import com.azure.android.communication.common.CommunicationIdentifier;

final class IdentifierHelpers {
    private IdentifierHelpers() {
    }

    /** The identifier's raw id. */
    static String toMRI(CommunicationIdentifier identifier) {
        return identifier.getRawId();
    }

    /** The identifier a raw id stands for; a "4:" id gives a PhoneNumberIdentifier. */
    static CommunicationIdentifier from(String mri) {
        return CommunicationIdentifier.fromRawId(mri);
    }
}
