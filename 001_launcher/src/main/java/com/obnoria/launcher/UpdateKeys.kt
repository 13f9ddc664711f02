package com.obnoria.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * The update signing keys: Ed25519, as the JDK provides it. A public key travels as base64 X.509 on
 * one line (keygen's public file, `updatePublicKeys`); a private key as a PKCS#8 PEM file.
 */
object UpdateKeys {
    private const val ALGORITHM = "Ed25519"
    private const val PEM_BEGIN = "-----BEGIN PRIVATE KEY-----"
    private const val PEM_END = "-----END PRIVATE KEY-----"

    fun generate(): KeyPair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair()

    /** A short id that stays the same for a key: the first 16 hex digits of its X.509 hash. */
    fun keyId(key: PublicKey): String = Hashes.sha256(key.encoded).take(16)

    fun sign(data: ByteArray, key: PrivateKey): ByteArray =
        Signature.getInstance(ALGORITHM).run {
            initSign(key)
            update(data)
            sign()
        }

    /** False for any signature that does not verify, malformed ones included; never throws. */
    fun verify(data: ByteArray, signature: ByteArray, key: PublicKey): Boolean =
        runCatching {
            Signature.getInstance(ALGORITHM).run {
                initVerify(key)
                update(data)
                verify(signature)
            }
        }.getOrDefault(false)

    fun privateKeyPem(key: PrivateKey): String =
        PEM_BEGIN + "\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(key.encoded) + "\n" + PEM_END + "\n"

    fun readPrivateKey(file: Path): PrivateKey {
        val body = Files.readString(file).substringAfter(PEM_BEGIN).substringBefore(PEM_END)
            .filterNot { it.isWhitespace() }
        return try {
            KeyFactory.getInstance(ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)))
        } catch (e: Exception) {
            throw UpdateException("$file holds no Ed25519 private key", e)
        }
    }

    fun publicKeyText(key: PublicKey): String = Base64.getEncoder().encodeToString(key.encoded)

    fun parsePublicKey(text: String): PublicKey =
        try {
            KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(text.trim())))
        } catch (e: Exception) {
            throw UpdateException("not an Ed25519 public key: ${text.take(16)}...", e)
        }

    /** The key lines of a public key file as keygen writes it; blank and `#` lines are skipped. */
    fun readPublicKeys(file: Path): List<PublicKey> =
        Files.readAllLines(file).map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map(::parsePublicKey)
}
