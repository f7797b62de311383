/*
 * Stand-in of the platform's temporary file cache: each file is kept under its own name in a temporary
 * folder until its timeout, and is known by a url.
 */
package kd.bos.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TempFileCache {

    private static final String URL_PREFIX = "tempfile/download.do?id=";

    private static final class Entry {
        private final Path file;
        private final long expiresAt;

        private Entry(Path file, long expiresAt) {
            this.file = file;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    private Path folder;

    TempFileCache() {
    }

    /** Keeps the stream's content as a file of that name and gives its url. */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Path dir = Files.createDirectories(folder().resolve(id));
            Path file = dir.resolve(new File(fileName).getName());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            String url = URL_PREFIX + id;
            files.put(url, new Entry(file, System.currentTimeMillis() + timeoutSeconds * 1000L));
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the file is kept: false once removed or past its timeout. */
    public boolean exists(String url) {
        return url != null && entry(url) != null;
    }

    public InputStream getInputStream(String url) {
        Entry entry = entry(url);
        try {
            if (entry == null) {
                throw new FileNotFoundException("no cached file: " + url);
            }
            return Files.newInputStream(entry.file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        Entry entry = files.remove(url);
        if (entry != null) {
            delete(entry);
        }
    }

    /** Zips the cached files, each entry named by its file's name, in the given order, into a new cached file. */
    public String compress(String zipName, String[] urls, int timeoutSeconds) {
        try {
            Path zip = Files.createTempFile(folder(), "zip", ".tmp");
            try {
                try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
                    for (String url : urls) {
                        Entry entry = entry(url);
                        if (entry == null) {
                            throw new FileNotFoundException("no cached file: " + url);
                        }
                        zos.putNextEntry(new ZipEntry(entry.file.getFileName().toString()));
                        Files.copy(entry.file, zos);
                        zos.closeEntry();
                    }
                }
                try (InputStream in = Files.newInputStream(zip)) {
                    return saveAsUrl(zipName, in, timeoutSeconds);
                }
            } finally {
                Files.deleteIfExists(zip);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Entry entry(String url) {
        Entry entry = files.get(url);
        if (entry != null && entry.expiresAt <= System.currentTimeMillis()) {
            if (files.remove(url, entry)) {
                delete(entry);
            }
            return null;
        }
        return entry;
    }

    private static void delete(Entry entry) {
        try {
            Files.deleteIfExists(entry.file);
            Files.deleteIfExists(entry.file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized Path folder() throws IOException {
        if (folder == null) {
            Path dir = Files.createTempDirectory("kd-tempfilecache");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));
            folder = dir;
        }
        return folder;
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // the temporary folder is left behind
        }
    }
}
