package iaik.security.smime;

/**
 * Implements a utility class for setting S/Mime parameters influencing object
 * encoding.<br>
 * The following attributes (flags) can be set:
 * <ul>
 * <LI>new.content.types	- Use new content types.
 * </ul>
 */
public class SMimeParameters {

	static boolean newContentTypes;
	static String encryptedContentType = "x-pkcs7-mime";
	static String signatureContentType = "application/x-pkcs7-signature";


	/**
	 * Switch for usage of new content-types
	 * for signature and encrypted content. If this switch is set to true, we will
	 * use content types like:
	 * 		<li>	<code>application/pkcs7-signature</code>.</li>
	 *
	 * Otherwise the following content types will be used:
	 *		<li>	<code>application/x-pkcs7-signature</code>  (Default)</li>
	 */
	public static void useNewContentTypes(boolean newContentTypes_)
	{
		newContentTypes = newContentTypes_;
		if (newContentTypes_) {
			encryptedContentType = "pkcs7-mime";
			signatureContentType = "application/pkcs7-signature";
		}
		else {
			encryptedContentType = "x-pkcs7-mime";
			signatureContentType = "application/x-pkcs7-signature";
		}
	} // useNewContentTypes


	/**
	 * Return the state of the new-content-type-switch.
	 *
	 * @return true if new content-types will be used, false else (default: false)
	 */
	public static boolean getNewContentTypes()
	{
		return newContentTypes;
	}

} // SMimeParameters
