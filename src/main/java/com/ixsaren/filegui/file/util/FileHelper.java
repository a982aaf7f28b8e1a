package com.ixsaren.filegui.file.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileHelper {

    public static String readFile(String filePath) throws IOException {
        StringBuilder builder = new StringBuilder();

        // Every line, the last included, gets a "\n" appended, so line endings come back as "\n"
        // and an empty file gives "".
        try (BufferedReader buffer = new BufferedReader(new FileReader(filePath))) {
            String str;

            while ((str = buffer.readLine()) != null) {
                builder.append(str).append("\n");
            }
        }
        return builder.toString();
    }

    // Copies the file next to itself as name1.ext, name2.ext, ... using the first free number up to the limit
    public static String copyToNumberedFile(File originalFile, int limit) throws IOException {
        if (originalFile.isFile()) {
            File directory = originalFile.getParentFile();
            if (directory.isDirectory()) {
                // The last dot-separated part is the extension and the parts before it are joined
                // without dots, so "data.yml" yields "data" and ".yml"; a name without a dot is
                // all name.
                String[] split = originalFile.getName().split("\\.");
                int counter = 0, splitLength = split.length;
                String originalFileType = splitLength > 1 ? "." + split[splitLength - 1] : "";
                String directoryName = directory.getPath();
                StringBuilder originalFileName = new StringBuilder();

                for (String division : split) {
                    if (++counter < splitLength || splitLength == 1) {
                        originalFileName.append(division);
                    }
                }
                // "data.yml" is tried as data1.yml, data2.yml, and so on; a limit below 1 tries
                // nothing.
                for (int i = 1; i <= limit; i++) {
                    String newFileName = directoryName + "/" + originalFileName + i + originalFileType;

                    if (!new File(newFileName).exists()) {
                        // The exists() check picks the name, so replacing only matters if a file
                        // appears there before the copy.
                        Files.copy(originalFile.toPath(), Paths.get(newFileName), StandardCopyOption.REPLACE_EXISTING);
                        return newFileName;
                    }
                }
            }
        }
        // Null means the source is not a file, or every numbered name up to the limit is taken.
        return null;
    }
}
