/* Stand-in for the toolkit's time choice: the current time as UTCTime. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import java.util.Date;

import org.bouncycastle.asn1.cms.Time;

public class ChoiceOfTime {
  Date date = new Date();

  public ASN1Object toASN1Object() {
    return ASN1Object.of(new Time(date));
  }
}
