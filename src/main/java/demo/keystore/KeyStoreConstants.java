/*
 * What the demo key store's reader and writer share: the file in the working directory, its
 * password, and the names of the entries, indexed by key type (0: RSA) and entry.
 */
package demo.keystore;

public interface KeyStoreConstants
{
  String KS_FILENAME = "jce.keystore";

  char[] KS_PASSWORD = "topSecret".toCharArray();

  String[][] KS_ALIASES = { { "RSA-1024", "RSA-1536", "RSA-2048" } };
}
