/*
 * Working replacement for libsu's Shell (com.topjohnwu.superuser), which no registry serves.
 * Only the members this project calls. Commands run for real through /system/bin/sh when it
 * exists, else /bin/sh; the shell counts as root when this process runs as uid 0.
 */
package com.topjohnwu.superuser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Shell {
    private static final Shell SHELL = new Shell();

    private Shell() {
    }

    public static Shell getShell() {
        return SHELL;
    }

    public boolean isRoot() {
        try {
            Process p = new ProcessBuilder("id", "-u").redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line = r.readLine();
                p.waitFor();
                return line != null && line.trim().equals("0");
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static Job cmd(String... commands) {
        return new Job(commands);
    }

    public static final class Job {
        private final String[] commands;

        Job(String[] commands) {
            this.commands = commands;
        }

        /** Runs the commands in one shell, one per line; stderr is not collected, as in libsu. */
        public Result exec() {
            List<String> out = new ArrayList<>();
            int code;
            try {
                String sh = new File("/system/bin/sh").canExecute() ? "/system/bin/sh" : "/bin/sh";
                Process p = new ProcessBuilder(sh, "-c", String.join("\n", commands))
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                p.getOutputStream().close();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) out.add(line);
                }
                code = p.waitFor();
            } catch (Exception e) {
                code = 1;
            }
            return new Result(out, code);
        }
    }

    public static final class Result {
        private final List<String> out;
        private final int code;

        Result(List<String> out, int code) {
            this.out = out;
            this.code = code;
        }

        public List<String> getOut() {
            return out;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }
}
