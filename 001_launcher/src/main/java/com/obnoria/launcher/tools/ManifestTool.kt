package com.obnoria.launcher.tools

import com.obnoria.launcher.UpdateException
import kotlin.system.exitProcess

/**
 * Thin main() over [ManifestTool]. It exits the process with the tool's code instead of
 * returning.
 */
fun main(args: Array<String>) {
    // Both expected failures exit with code 1. Any other exception propagates.
    val code = try {
        ManifestTool.run(args.toList(), ::println)
    } catch (e: UpdateException) {
        System.err.println("make-manifest: ${e.message}")
        1
    } catch (e: IllegalArgumentException) {
        System.err.println("make-manifest: ${e.message}")
        1
    }
    exitProcess(code)
}
