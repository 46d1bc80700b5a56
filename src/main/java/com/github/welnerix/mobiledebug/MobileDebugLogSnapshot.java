/*
 * Builds a text report for one run: its join-error.json, then, for each of the game, lua and
 * client channels, the newest non-empty .log under root/logs/<channel> that was absent when the
 * snapshot was built. The constructor records the names already present, so capture only picks
 * files created afterwards. Directories and files are compared by canonical path, so one that
 * resolves outside its expected folder is skipped. Each part is cut to its last 2048 bytes. The
 * joined text has the given secret and token-like values masked.
 */
package com.github.welnerix.mobiledebug;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Captures only bounded, sanitized output produced by one current run. */
final class MobileDebugLogSnapshot {
    private static final int TAIL_BYTES = 2048;
    private static final String[] CHANNELS = {"game", "lua", "client"};

    private final File root;
    private final File run;
    /**
     * Keys are "channel/name", for example "lua/old.log".
     */
    private final Set<String> previousFiles = new HashSet<String>();

    MobileDebugLogSnapshot(File root, File run) {
        this.root = root;
        this.run = run;
        for (String channel : CHANNELS) {
            File[] existing = files(channel);
            if (existing == null) continue;
            for (File file : existing) previousFiles.add(channel + "/" + file.getName());
        }
    }

    String capture(String secret) {
        StringBuilder text = new StringBuilder();
        // The failure file is checked against the run directory itself.
        append(text, "failure", run, new File(run, "join-error.json"));
        for (String channel : CHANNELS) {
            File newest = null;
            File[] candidates = files(channel);
            if (candidates != null) {
                for (File file : candidates) {
                    if (previousFiles.contains(channel + "/" + file.getName()) || file.length() == 0) continue;
                    // On equal modification times the greater name wins, so b.log beats a.log.
                    if (newest == null || file.lastModified() > newest.lastModified()
                            || (file.lastModified() == newest.lastModified()
                                && file.getName().compareTo(newest.getName()) > 0)) newest = file;
                }
            }
            if (newest != null) append(text, channel, new File(root, "logs/" + channel), newest);
        }
        String out = text.toString();
        if (secret != null && !secret.isEmpty()) out = out.replace(secret, "[redacted]");
        // Masks the value after "Bearer " or after a listed key plus ":" or "=", keeping the
        // prefix through $1. For example, access_token="abc" becomes access_token="[redacted]".
        return out.replaceAll("(?i)(Bearer\\s+|(?:device_token|trust_token|pair_code|pairing_code|auth_key|access_token|refresh_token)[\"']?\\s*[:=]\\s*[\"']?)[^\\s\"'&,;]+", "$1[redacted]");
    }

    private File[] files(String channel) {
        File dir = new File(root, "logs/" + channel);
        try {
            // A directory that resolves elsewhere yields null, which callers treat as having no
            // files.
            if (!dir.getCanonicalFile().equals(new File(root.getCanonicalFile(), "logs/" + channel))) return null;
        } catch (IOException error) { return null; }
        return dir.listFiles(file -> file.getName().endsWith(".log") && file.isFile());
    }

    private static void append(StringBuilder out, String channel, File dir, File file) {
        try {
            // The file must sit directly in dir once canonical paths are resolved.
            if (!file.isFile() || !file.getCanonicalFile().equals(new File(dir.getCanonicalFile(), file.getName()))) return;
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                long size = input.length();
                if (size == 0) return;
                // A 5000-byte file gives a start of 2952, so the last 2048 bytes are read.
                long start = Math.max(0, size - TAIL_BYTES);
                input.seek(start);
                byte[] bytes = new byte[(int) (size - start)];
                input.readFully(bytes);
                int offset = 0;
                while (offset < bytes.length && (bytes[offset] & 0xC0) == 0x80) offset++;
                out.append('[').append(channel).append("] ");
                // "(tail)" marks that the earlier part of the file was dropped.
                if (start > 0) out.append("(tail)");
                out.append('\n').append(new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8)).append('\n');
            }
        } catch (IOException ignored) {}
    }
}
