/*
 * Checks the desktop credential vault for this app's master key through the secret-tool command.
 * probeKeyVault tells a good key from a missing or malformed one, and on a first start stores a
 * new random 32-byte key as hex. The marker file tells a lost key from a first start;
 * acknowledgeKeyLost deletes it so that the next probe makes a new key.
 */
package app.model

import app.model.KeyVault.Status
import java.io.File
import java.security.SecureRandom
import java.util.HexFormat

val dataDir get() = File(System.getProperty("app.data", System.getProperty("user.home") + "/.brightnote")).apply { mkdirs() }

/** Made once this install stored a master key, to tell a lost key from a first start. */
private val keyMarker get() = File(dataDir, "master-key.made")

/** libsecret's `secret-tool` on the app's entry: exit code and output, errors included. */
internal fun secretTool(vararg args: String, input: String = ""): Pair<Int, String> {
    val process = ProcessBuilder("secret-tool", *args, "service", "brightnote").redirectErrorStream(true).start()
    process.outputStream.use { it.write(input.toByteArray()) }
    val output = process.inputStream.readBytes().decodeToString().trim()
    return process.waitFor() to output
}

fun isVaultReachable() = runCatching { secretTool("search").first == 0 }.getOrDefault(false)

object KeyVault {
    enum class Status { Usable, Lost, Unreadable }
}

fun probeKeyVault(): Status {
    // If secret-tool can't be launched, the code is -1, which probes as Unreadable.
    val (code, key) = runCatching { secretTool("lookup") }.getOrDefault(-1 to "")
    return when {
        code == 0 && key.matches(Regex("[0-9a-f]{64}")) -> Status.Usable
        // Only exit code 1 with empty output counts as no stored key.
        code != 1 || key.isNotEmpty() -> Status.Unreadable
        keyMarker.exists() -> Status.Lost
        secretTool("store", "--label=Brightnote", input = HexFormat.of().formatHex(ByteArray(32).also(SecureRandom()::nextBytes))).first == 0 &&
            keyMarker.createNewFile() -> Status.Usable
        else -> Status.Unreadable
    }
}

fun acknowledgeKeyLost() {
    keyMarker.delete()
}
