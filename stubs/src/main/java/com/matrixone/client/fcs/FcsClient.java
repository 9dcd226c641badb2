package com.matrixone.client.fcs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the file server client: writes the bytes of each file of a checkout ticket. The
 * action URL is the store folder; a folder goes as a zip whose entry names are its relative paths.
 */
public class FcsClient {

    public static void checkout(String exportString, String actionURL, String proxyURL, String cookies, OutputStreamSource_2 target, String connectString, String options) throws IOException {
        for (String file : exportString.split("\n")) {
            Path path = new File(actionURL, file).toPath();
            OutputStream out = target.getNextOutputStream(file, true);
            if (Files.isDirectory(path)) {
                ZipOutputStream zip = new ZipOutputStream(out);
                List<Path> entries;
                try (Stream<Path> walk = Files.walk(path)) {
                    entries = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                }
                for (Path entry : entries) {
                    zip.putNextEntry(new ZipEntry(path.relativize(entry).toString().replace(File.separatorChar, '/')));
                    Files.copy(entry, zip);
                    zip.closeEntry();
                }
                zip.finish();
            } else {
                Files.copy(path, out);
            }
        }
    }
}
