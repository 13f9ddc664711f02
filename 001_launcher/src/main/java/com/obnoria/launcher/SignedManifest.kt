package com.obnoria.launcher

import java.security.PrivateKey
import java.security.PublicKey
import java.util.Base64

/**
 * The signed manifest is the update's whole trust root: clients verify it offline against the
 * public key baked into the client, so even a fully compromised static host can serve a
 * launcher-healthy mix of old bytes but never bytes nobody signed. Rotation is client-driven:
 * a launcher whose baked key set lacks the signing key refuses, and says exactly which key
 * signed instead.
 */
object SignedManifest {
    /** The file name the launcher fetches from the host root. */
    const val FILE_NAME = "manifest.json"

    /** Larger than any honest manifest can be; larger than this is an attack on the client. */
    const val MAX_BYTES = 4 * 1024 * 1024

    /**
     * Validates and serializes [manifest], signs it with [key] and wraps it into the
     * distributable envelope. The signed bytes are exactly the manifest's canonical JSON -
     * every client compares those bytes, never a re-serialization.
     */
    fun sign(manifest: UpdateManifest, key: PrivateKey, publicKey: PublicKey): ByteArray {
        // The signature covers exactly these bytes, and clients verify and parse these same bytes.
        val payload = manifest.validate().toJson().toByteArray()
        val envelope = linkedMapOf<String, Any>(
            "format" to 1,
            "keyId" to UpdateKeys.keyId(publicKey),
            "payload" to Base64.getEncoder().encodeToString(payload),
            "signature" to Base64.getEncoder().encodeToString(UpdateKeys.sign(payload, key)),
        )
        // The trailing newline sits outside the signed payload, so it never affects verification.
        return (Json.write(envelope, true) + "\n").toByteArray()
    }

    /**
     * Verifies [envelope] against the baked [keys] and returns the trusted manifest. Throws a
     * plain-English [UpdateException] on anything that is not a manifest this build can trust.
     */
    fun open(envelope: ByteArray, keys: List<PublicKey>): VerifiedManifest {
        if (keys.isEmpty()) {
            throw UpdateException(
                "this launcher has no update key, so it can trust no game files",
            )
        }
        // The size is checked before parsing, so an oversized file is rejected without building
        // its JSON tree.
        if (envelope.size > MAX_BYTES) {
            throw UpdateException("manifest file is too large")
        }
        val root = try {
            Json.parse(String(envelope))
        } catch (e: Json.ParseException) {
            throw UpdateException("manifest file: ${e.message}", e)
        }
        val envelopeObject = root as? Map<*, *>
            ?: throw UpdateException("manifest file is not a JSON object")
        // Only format 1 is accepted. A missing or differently typed format fails here too.
        if (envelopeObject.long("format") != 1L) {
            throw UpdateException("manifest file: unsupported format ${envelopeObject["format"]}")
        }
        val decoder = Base64.getDecoder()
        val payload = runCatching { decoder.decode(envelopeObject.str("payload")) }
            .getOrElse { throw UpdateException("manifest file: payload is not base64") }
        val signature = runCatching { decoder.decode(envelopeObject.str("signature")) }
            .getOrElse { throw UpdateException("manifest file: signature is not base64") }

        // Every baked key is tried, so a build carrying both old and new keys accepts either
        // during rotation. The envelope's keyId never picks the key; it only appears in the error.
        val signer = keys.firstOrNull { UpdateKeys.verify(payload, signature, it) }
            ?: throw UpdateException(
                "manifest signature is not valid for this launcher's key " +
                    "(manifest key ${envelopeObject["keyId"]})",
            )
        // The manifest comes only from the verified payload bytes, never from unsigned envelope
        // fields.
        return VerifiedManifest(
            manifest = UpdateManifest.parse(payload),
            envelope = envelope,
            payloadSha256 = Hashes.sha256(payload),
            keyId = UpdateKeys.keyId(signer),
        )
    }
}
