/*
 * Builds the command line that starts an OpenVPN executable with its config read from stdin.
 * Before Android P, the binary comes from per-ABI assets, copied into the cache directory and
 * marked executable, with ABIs tried in order; from P on, it is taken from the native library
 * directory.
 */
package app.vpn

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream

class OpenVpnCommand(val context: Context) {

    fun buildCommandArgs(): Array<String> {
        val path = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            var abis: Array<out String?> = Build.SUPPORTED_ABIS
            // A null first entry reduces the list to a single null, which the next check then
            // replaces with x86.
            if (abis[0] == null) {
                abis = arrayOf(null)
            }
            if (abis.all { it == null }) {
                abis = arrayOf("x86")
            }
            findExecutablePath(abis)
        } else {
            File(context.applicationInfo.nativeLibraryDir, "libovpnexec.so").path
        }
        return arrayOf(path, "--config", "stdin")
    }

    private fun findExecutablePath(abis: Array<out String?>): String {
        // Stays empty if no ABI yields an executable, so the command would then begin with an
        // empty path.
        var path = ""
        for (abi in abis) {
            val file =
                File(
                    context.cacheDir,
                    "c_pie_openvpn.$abi",
                )
            // The asset is copied first; an executable left from an earlier copy still counts.
            if (copyAsset(
                    abi,
                    file,
                ) ||
                (file.exists() && file.canExecute())
            ) {
                path = file.path
                break
            }
        }
        return path
    }

    private fun copyAsset(
        abi: String?,
        file: File,
    ): Boolean {
        return runCatching {
            context.assets.open("pie_openvpn.$abi").use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(4096)
                    var read = input.read(buffer)
                    // A return of -1 at end of stream ends the loop; a zero-length read ends it
                    // too.
                    while (read > 0) {
                        output.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                }
            }
            // The result of setExecutable is what this method returns, while any exception from
            // opening or writing gives false.
            file.setExecutable(true)
        }.getOrDefault(false)
    }
}
