/* Stand-in for the toolkit's PKCS#7 SignedData, which holds its content in memory. */
package iaik.pkcs.pkcs7;

public class SignedData extends SignedDataStream {
}
