package `fun`.willow.twofish.player

import java.security.MessageDigest

private const val ResourceDownloadConcurrency = 2
private val ResourceHashPattern = Regex("[a-f0-9]{64}")

/**
 * Produces 64 lowercase hex characters, the form ResourceHashPattern matches.
 */
internal fun resourceHash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
