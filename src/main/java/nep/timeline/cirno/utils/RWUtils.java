package nep.timeline.cirno.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File reads and writes for the config and runtime files. The app passes SuFile (libsu) paths and
 * runs as root; the module runs in system_server. Both use the files directly.
 */
public class RWUtils {

    /** The whole file as UTF-8, or null when it is missing or unreadable. */
    public static String readConfig(File file) {
        if (file == null || !file.exists()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeStringToFile(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
    }

    /**
     * Writes a temp file beside the target and renames it over the target, so readers never see a
     * half-written file. Throws when the folder or the rename fails.
     */
    public static void writeStringToFileSUAtomic(File file, String content) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("无法创建目录 " + parent);
        }
        File tmp = new File(parent, file.getName() + ".tmp");
        writeStringToFile(tmp, content);
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("无法写入 " + file);
        }
    }
}
