package app.model

import java.io.File
import java.security.SecureRandom
import java.util.HexFormat

/** The `app.data` system property, else `.brightnote` in the home folder. */
val dataDir get() = File(System.getProperty("app.data") ?: (System.getProperty("user.home") + "/.brightnote")).apply { mkdirs() }

/** Made when this install stores a master key, to tell a key gone from the vault from a first start. */
private val keyMarker get() = File(dataDir, "master-key.made")

/** Runs libsecret's `secret-tool`: its exit code and its output, errors included. */
private fun secretTool(vararg args: String, input: String = ""): Pair<Int, String> {
    val process = ProcessBuilder("secret-tool", *args, "service", "brightnote").redirectErrorStream(true).start()
    process.outputStream.use { it.write(input.toByteArray()) }
    val output = process.inputStream.readBytes().decodeToString().trim()
    return process.waitFor() to output
}

fun isVaultReachable() = runCatching { secretTool("search").first == 0 }.getOrDefault(false)

object KeyVault {
    enum class Status { Usable, Lost, Unreadable }
}

fun probeKeyVault(): KeyVault.Status {
    val (code, key) = runCatching { secretTool("lookup") }.getOrDefault(-1 to "")
    return when {
        code == 0 && key.matches(Regex("[0-9a-f]{64}")) -> KeyVault.Status.Usable
        code != 1 || key.isNotEmpty() -> KeyVault.Status.Unreadable
        keyMarker.exists() -> KeyVault.Status.Lost
        secretTool("store", "--label=Brightnote", input = HexFormat.of().formatHex(ByteArray(32).also(SecureRandom()::nextBytes))).first == 0 &&
            keyMarker.createNewFile() -> KeyVault.Status.Usable
        else -> KeyVault.Status.Unreadable
    }
}

fun acknowledgeKeyLost() {
    keyMarker.delete()
}
