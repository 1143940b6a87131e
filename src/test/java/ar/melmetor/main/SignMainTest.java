/*
 * Runs SignMain end to end against a real token. Each test writes small PDFs into a temporary
 * folder, calls SignMain.main and inspects the result. The single-file test checks the signature's
 * validity, reason and location. The folder test checks which inputs produce signed copies.
 */
package ar.melmetor.main;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

// Needs the token from stubs/token.sh.
public class SignMainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each file's paragraph is its own name, so the generated files differ in content.
     */
    private File pdf(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph(name));
        document.close();
        return file;
    }

    @Test
    public void signsOneFile() throws Exception {
        File output = new File(folder.getRoot(), "out.pdf");
        SignMain.main(new String[]{pdf(folder.getRoot(), "in.pdf").getPath(), output.getPath()});
        AcroFields fields = new PdfReader(output.getPath()).getAcroFields();
        // Expects exactly the field name the stamper gives a first unnamed signature.
        PdfPKCS7 signature = fields.verifySignature("Signature1");
        assertTrue(signature.verify());
        // No reason or location is passed on the command line, so these are the values SignMain
        // supplies itself.
        assertEquals("Semnat", signature.getReason());
        assertEquals("Drobeta Turnu Severin", signature.getLocation());
    }

    @Test
    public void signsEveryPdfOfFolder() throws Exception {
        File input = folder.newFolder("in");
        pdf(input, "a.pdf");
        pdf(input, "b.pdf");
        // An upper-case extension must still be picked up and comes out as a lower-case
        // "_signed.pdf" name.
        pdf(input, "c.PDF");
        // An unreadable PDF must yield no output without stopping the other files, and the text
        // file must be skipped.
        Files.writeString(new File(input, "broken.pdf").toPath(), "not a pdf");
        Files.writeString(new File(input, "notes.txt").toPath(), "text");
        // This folder does not exist yet, so SignMain has to create it, otherwise list returns
        // null.
        File output = new File(folder.getRoot(), "out");
        SignMain.main(new String[]{"-dir", input.getPath(), output.getPath()});
        String[] signed = output.list();
        // File.list gives no order, so the names are sorted before being compared.
        Arrays.sort(signed);
        assertArrayEquals(new String[]{"a_signed.pdf", "b_signed.pdf", "c_signed.pdf"}, signed);
    }
}
