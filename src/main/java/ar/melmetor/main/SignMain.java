/*
 * Signs PDF files with a hardware token, reading the token library path, the password and the
 * default input and output directories from ./resources/config.cnf. The arguments choose one of
 * three paths: sign a single file, sign a directory named on the command line, or sign the
 * directories from the config. Every path passes the same password, reason and location to
 * UsbToken.signPdf.
 */
package ar.melmetor.main;

import ar.melmetor.signing.UsbToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SignMain {
    public static void main(String[] args) {
        Properties config = new Properties();
        try (InputStream input = new FileInputStream("./resources/config.cnf")) {
            config.load(input);
        } catch (IOException e) {
            System.err.println("Failed to load config.cnf: " + e.getMessage());
            // Without the config there is no token library path, so no signing is attempted.
            return;
        }

        String tokenLibPath = config.getProperty("tokenLibPath");
        String tokenPassword = config.getProperty("tokenPassword");
        // These defaults are relative to the working directory.
        String inputDir = config.getProperty("inputDir", "pdfs");
        String outputDir = config.getProperty("outputDir", "signed_pdfs");

        UsbToken token = new UsbToken(tokenLibPath);
        try {
            // Usage: <input.pdf> <output.pdf> | -dir <inputDir> <outputDir> | no arguments (directories from config)
            if (args.length == 2 && !args[0].equals("-dir")) {
                // The -dir check keeps "-dir x" from being read as a single file. That case has
                // two arguments, matches neither branch, and falls to the configured directories.
                String inputPdf = args[0];
                String outputPdf = args[1];
                token.signPdf(inputPdf, outputPdf, tokenPassword, "Semnat", "Drobeta Turnu Severin");
                System.out.println("Signed file: " + outputPdf);
            } else if (args.length == 3 && args[0].equals("-dir")) {
                inputDir = args[1];
                outputDir = args[2];
                signDirectory(token, tokenPassword, inputDir, outputDir);
            } else {
                // Any other argument count, including none or more than three, uses the config
                // directories.
                signDirectory(token, tokenPassword, inputDir, outputDir);
            }
        } catch (Exception e) {
            System.err.println("Signing error: " + e.getMessage());
        }
    }

    private static void signDirectory(UsbToken token, String password, String inputDirPath, String outputDirPath) {
        File inputDirectory = new File(inputDirPath);
        File outputDirectory = new File(outputDirPath);

        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }

        // The name test lowercases first, so "Report.PDF" matches too. listFiles returns null when
        // the input path is missing or not a directory.
        File[] pdfFiles = inputDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
        if (pdfFiles == null || pdfFiles.length == 0) {
            System.out.println("No PDF files found in '" + inputDirPath + "'");
            return;
        }

        int totalFiles = pdfFiles.length;
        for (int i = 0; i < totalFiles; i++) {
            File inputPdf = pdfFiles[i];
            // For example, Report.PDF becomes Report_signed.pdf inside the output directory.
            String outputPdf = new File(outputDirectory, inputPdf.getName().replaceAll("(?i)\\.pdf$", "_signed.pdf")).getPath();
            // The int cast truncates, so with three files the first shows 33%.
            int progress = (int) (((double) (i + 1) / totalFiles) * 100);
            System.out.printf("Signing file %d of %d (%d%%): %s%n", i + 1, totalFiles, progress, inputPdf.getName());
            try {
                token.signPdf(inputPdf.getPath(), outputPdf, password, "Semnat", "Drobeta Turnu Severin");
            } catch (Exception e) {
                System.err.println("Failed to sign " + inputPdf.getName() + ": " + e.getMessage());
            }
        }
    }
}
