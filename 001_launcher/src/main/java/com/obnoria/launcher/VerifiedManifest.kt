package com.obnoria.launcher

/** A manifest with a valid signature from one of the trusted keys. */
class VerifiedManifest(
    val manifest: UpdateManifest,
    /** The original JSON-envelope bytes, stored in every version folder. */
    val envelope: ByteArray,
    /** SHA256 of the signed manifest-json, display and folder name input. */
    val payloadSha256: String,
    /** Identifies the key that signed the offer; used in logs. */
    val keyId: String
) {
    /** `<build>-<manifest-hash prefix>`. */
    val folderName: String
        get() = "${manifest.build}-${payloadSha256.take(12)}"
}
