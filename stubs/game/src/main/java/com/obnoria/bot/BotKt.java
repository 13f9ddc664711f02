/*
 * Prints its client build, arguments and ns99.launcher properties; then, if a launcher folder sits
 * two levels above its own jar, loads its jars in a separate class loader and calls
 * SelfInstall.install with that version folder, app path and running version.
 */
package com.obnoria.bot;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A stand-in for the game client, which is another program. It prints one line with its build,
 * its arguments and the launcher properties it was given, does the game's part of a launcher
 * update (a version folder with launcher/ jars installs that launcher), and returns.
 */
public final class BotKt {
    private BotKt() {
    }

    public static void main(String[] args) throws Exception {
        Properties profile = new Properties();
        try (InputStream in = BotKt.class.getResourceAsStream("/ns99/client-profile.properties")) {
            if (in != null) profile.load(in);
        }
        System.out.println("stand-in game build " + profile.getProperty("clientBuild")
            + " args " + Arrays.asList(args)
            + " ns99.launcher.version=" + System.getProperty("ns99.launcher.version")
            + " ns99.launcher.relaunch=" + System.getProperty("ns99.launcher.relaunch")
            + " ns99.launcher.manifestUrl=" + System.getProperty("ns99.launcher.manifestUrl"));

        // The client jar sits in <version folder>/lib; a build that ships a launcher lists its jars
        // under <version folder>/launcher.
        Path versionDir = Paths.get(BotKt.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .getParent().getParent();
        Path launcherDir = versionDir.resolve("launcher");
        if (!Files.isDirectory(launcherDir)) return;
        List<Path> jars;
        try (Stream<Path> listing = Files.list(launcherDir)) {
            jars = listing.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList());
        }
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = jars.get(i).toUri().toURL();
        // The shipped launcher gets a class loader of its own, apart from the game and the running
        // launcher.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Method install = loader.loadClass("com.obnoria.launcher.SelfInstall").getMethod("install", String[].class);
            String[] installArgs = {
                "--version-dir=" + versionDir,
                "--app-path=" + System.getProperty("jpackage.app-path", ""),
                "--running=" + System.getProperty("ns99.launcher.version", ""),
            };
            System.out.println("launcher update: " + install.invoke(null, (Object) installArgs));
        } catch (Exception e) {
            System.out.println("launcher update failed: " + e);
        }
    }
}
