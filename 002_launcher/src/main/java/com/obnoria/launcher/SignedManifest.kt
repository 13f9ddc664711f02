package com.obnoria.launcher

import java.security.PrivateKey
import java.security.PublicKey
import java.util.Base64

/**
 * Manifest trust. A manifest is stored as an envelope: the manifest payload (base64), its
 * signature, and the id of the signing key. Opening an envelope verifies the signature against
 * the launcher's trusted keys and rejects anything that does not verify.
 */
object SignedManifest {
    /** On-disk file name for a signed manifest inside the data directory. */
    const val FILE_NAME = "manifest.json"

    /** Upper bound on the size of a manifest file the launcher will read. */
    const val MAX_BYTES = 4 * 1024 * 1024

    /** Sign [manifest] with [key]. */
    fun sign(manifest: UpdateManifest, key: PrivateKey, publicKey: PublicKey): ByteArray {
        // Validation runs before signing, so only a manifest that passes validate() gets a
        // signature.
        val payload = manifest.validate().toJson().toByteArray(Charsets.UTF_8)
        // A linked map keeps the fields in this order in the written JSON.
        val envelope = linkedMapOf(
            "format" to 1,
            "keyId" to UpdateKeys.keyId(publicKey),
            "payload" to Base64.getEncoder().encodeToString(payload),
            "signature" to Base64.getEncoder().encodeToString(UpdateKeys.sign(payload, key)),
        )
        // Pretty-printed; the signed payload is base64, so formatting does not affect the signature.
        return (Json.write(envelope, true) + "\n").toByteArray(Charsets.UTF_8)
    }

    /** Verify [envelope] against the trust set and open it. Fail closed always. */
    fun open(envelope: ByteArray, keys: List<PublicKey>): VerifiedManifest {
        if (keys.isEmpty()) {
            throw UpdateException("this launcher has no update key, so it can trust no game files")
        }
        // The size is checked before parsing, so an oversized file is never decoded.
        if (envelope.size > MAX_BYTES) throw UpdateException("manifest file is too large")
        val root = try {
            Json.parse(envelope.toString(Charsets.UTF_8)) as? Map<*, *>
                ?: throw UpdateException("manifest file is not a JSON object")
        } catch (e: Json.ParseException) {
            throw UpdateException("manifest file: ${e.message}", e)
        }
        if (root.long("format") != 1L) {
            throw UpdateException("manifest file: unsupported format ${root["format"]}")
        }
        // Catching Throwable turns any decode or missing-field error into UpdateException; the
        // cause is not attached.
        val payload = try { PureBase64.decode(root.str("payload")) } catch (e: Throwable) {
            throw UpdateException("manifest file: payload is not base64")
        }
        val signature = try { PureBase64.decode(root.str("signature")) } catch (e: Throwable) {
            throw UpdateException("manifest file: signature is not base64")
        }
        // Every trusted key is tried. The envelope's keyId is not used to pick one and only
        // appears in the error message.
        val signer = keys.firstOrNull { UpdateKeys.verify(payload, signature, it) }
            ?: throw UpdateException(
                "manifest signature is not valid for this launcher's key (manifest key ${root["keyId"]})"
            )
        // The payload is parsed only after a signature verifies. The hash is over the decoded
        // payload, not the envelope bytes.
        return VerifiedManifest(
            UpdateManifest.parse(payload),
            envelope,
            Hashes.sha256(payload),
            UpdateKeys.keyId(signer),
        )
    }
}
