/*
 * Creates the demo key store: for each entry an RSA key pair of its own size and a
 * self-signed certificate with its own subject name, valid for ten years.
 */
package demo.keystore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SetupKeyStore
  implements KeyStoreConstants
{
  public static void start()
    throws IOException
  {
    try {
      KeyStore keyStore = KeyStore.getInstance("JCEKS");
      // Loading with null creates an empty store; a KeyStore must be loaded before entries can be
      // set.
      keyStore.load(null, null);
      for (int entry = 0; entry < KS_ALIASES[0].length; entry++) {
        String alias = KS_ALIASES[0][entry];
        System.out.println("Creating " + alias + "...");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The size grows by 512 bits per entry: entry 0 gets 1024, 1 gets 1536 and 2 gets 2048,
        // matching the aliases.
        generator.initialize(1024 + 512 * entry);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=S/MIME Demo " + alias + ", O=Demo");
        long now = System.currentTimeMillis();
        // Issuer and subject are the same name and the key signs its own certificate; adding the
        // entry index to the time keeps serial numbers apart when entries are made in the same
        // millisecond, and validity runs from one minute before now to 3650 days later.
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now + entry),
                new Date(now - 60000L), new Date(now + 3650L * 24 * 3600 * 1000), subject,
                keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), KS_PASSWORD,
                             new Certificate[] { certificate });
      }
      try (OutputStream out = new FileOutputStream(KS_FILENAME)) {
        keyStore.store(out, KS_PASSWORD);
      }
      // Drops IaikKeyStore's cached store so later reads load the file just written.
      IaikKeyStore.keyStore = null;
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException("Unable to create the key store: " + ex);
    }
  }
}
