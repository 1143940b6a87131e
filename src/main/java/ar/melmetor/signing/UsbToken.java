/*
 * Signs a PDF with the first key found on a PKCS#11 token. signPdf configures the SunPKCS11
 * provider from the stored library path and installs it process-wide. It then opens the token
 * keystore with the password and stamps the input file into the output file, using that key and
 * its certificate chain.
 */
package ar.melmetor.signing;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;

public class UsbToken {
    private final String libraryPath;

    public UsbToken(String libraryPath) {
        this.libraryPath = libraryPath;
    }

    public void signPdf(String inputPdf, String outputPdf, String password, String reason, String location) throws Exception {
        // A configuration argument starting with "--" is read as inline configuration text rather
        // than as a file path.
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=UsbToken\nlibrary=" + libraryPath);
        // OpenPDF signs with an installed provider, so this token's provider replaces an earlier one.
        Security.removeProvider(provider.getName());
        Security.addProvider(provider);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        keyStore.load(null, password.toCharArray());
        // Only the first alias is used; a token with no entries makes nextElement throw.
        String alias = keyStore.aliases().nextElement();
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());

        PdfReader reader = new PdfReader(inputPdf);
        try (OutputStream output = new FileOutputStream(outputPdf)) {
            // The '\0' version keeps the input file's PDF version.
            PdfStamper stamper = PdfStamper.createSignature(reader, output, '\0');
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            appearance.setCrypto(key, keyStore.getCertificateChain(alias), null, PdfSignatureAppearance.WINCER_SIGNED);
            appearance.setReason(reason);
            appearance.setLocation(location);
            // Closing the stamper is what computes and writes the signature, so the crypto, reason
            // and location must all be set before this call.
            stamper.close();
        }
    }
}
