/*
 * Working replacement for libsu's SuFile, which no registry serves: a plain File. As root (the
 * only case in which the project reaches root paths) the process reads and writes them directly.
 */
package com.topjohnwu.superuser.io;

import java.io.File;

public class SuFile extends File {
    public SuFile(String parent, String child) {
        super(parent, child);
    }
}
