/*
 * Appends text lines to a file inside a folder under external storage. The builder fixes the file
 * and folder names when the logger is built. Each writeLines call reopens the file in append mode,
 * writes the lines, flushes and closes it again. I/O errors are printed and not thrown.
 */
package de.syralio.assist.sensor;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Logs data to disk.
 */
public class FileLogger {
    protected File file = null;
    protected String fileName = "";
    protected String folderName = "";

    public FileLogger(Builder builder) {
        this.fileName = builder.fileNameValue;
        this.folderName = builder.folderNameValue;
    }

    /**
     * Returns null if the file can't be opened for appending. writeLines then writes nothing.
     */
    protected BufferedWriter openWriter(String fileName, String folderName) {
        BufferedWriter bufferedWriter = null;
        try {
            file = prepareFile(fileName, folderName);
            FileWriter fileWriter = new FileWriter(file, true);
            bufferedWriter = new BufferedWriter(fileWriter);
        } catch (IOException e) {
            e.printStackTrace();

        }
        return bufferedWriter;
    }

    /**
     * Creates the folder if it is missing. createNewFile leaves an existing file untouched, so
     * earlier content is kept. The File is returned even when creation fails.
     */
    private File prepareFile(String fileName, String folderName) {
        File storageDir = new File(Environment.getExternalStorageDirectory()
                .getAbsoluteFile(), folderName);
        File file = new File(storageDir, fileName);
        try {
            if (!storageDir.exists()) {
                storageDir.mkdirs();
                storageDir.setExecutable(true);
                storageDir.setReadable(true);
                storageDir.setWritable(true);
            }

            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    public void writeLines(ArrayList<String> lines) {
        try (BufferedWriter bufferedWriter = openWriter(fileName, folderName)) {
            if (bufferedWriter != null) {
                // Lines are written exactly as given, with no separator added, so callers must
                // include their own line breaks.
                for (int i = 0; i < lines.size(); i++) {
                    bufferedWriter.append(lines.get(i));
                }
                bufferedWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public float getSizeKb() {
        // file stays null until the first write, so this reports 0 before then. The long division
        // truncates, so 2047 bytes give 1.
        return file != null ? file.length() / 1024 : 0;
    }

    public static class Builder {
        private String prefix = "";
        private String fileNameValue = "";
        private String folderNameValue = "";

        public Builder setFileName(String fileName) {
            this.fileNameValue = fileName;
            return this;
        }

        public Builder setFolderName(String folderName) {
            this.folderNameValue = folderName;
            return this;
        }

        public FileLogger build() {
            return new FileLogger(this);
        }
    }
}
