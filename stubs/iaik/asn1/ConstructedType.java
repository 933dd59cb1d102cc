/* Stand-in for the toolkit's constructed ASN.1 type: an ordered list of components. */
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

public abstract class ConstructedType extends ASN1Object {
  List<ASN1Object> components = new ArrayList<>();

  public void addComponent(ASN1Object component) {
    components.add(component);
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (index < 0 || index >= components.size())
      throw new CodingException("No component at index " + index);
    return components.get(index);
  }

  public Object getValue() {
    return components.toArray(new ASN1Object[0]);
  }
}
