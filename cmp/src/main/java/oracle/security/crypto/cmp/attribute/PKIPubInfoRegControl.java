/*
 * Models a registration control whose value is a sequence: a publish or don't-publish action
 * integer, then, for the publish action only, an optional sequence of entries, each a method
 * integer and an optional GeneralName location. The content is held either as Java fields (action,
 * pubInfos, locTable) or as the encoded ASN.1 value kept by RegistrationControl, and the encoded
 * and decoded flags record which form is current. Getters call decodeValue first, so a value that
 * was read is turned into fields lazily, while output and length go through encodeValue, which
 * rebuilds the value from the fields. Entries can be added only once the action is PLEASE_PUBLISH.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

public class PKIPubInfoRegControl extends RegistrationControl
{

  /**
   * Constant for the action integer; the constructor is private, so only the two shared instances
   * exist and identity comparison, as in putPubInfo, is enough.
   */
  public static class Action
  {
    private Action(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }

    private int value;
    public static final Action DONT_PUBLISH = new Action(0);
    public static final Action PLEASE_PUBLISH = new Action(1);
  }

  /**
   * Publication-method constant; unlike Action it defines equals and hashCode from its integer,
   * which lets it act as a Hashtable key in locTable.
   */
  public static class Method
  {
    private Method(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }

    public boolean equals(Object obj)
    {
      if(obj == null)
        return false;
      if(this == obj)
        return true;
      else
        return value == ((Method)obj).value;
    }

    public int hashCode()
    {
      return BigInteger.valueOf(value).hashCode();
    }

    private int value;
    public static final Method DONT_CARE = new Method(0);
    public static final Method X500 = new Method(1);
    public static final Method WEB = new Method(2);
    public static final Method LDAP = new Method(3);
  }

  /**
   * One entry of a method and an optional location; the encoded sequence is cached in contents and
   * built on the first output or length call.
   */
  private static class SinglePubInfo
    implements ASN1Object
  {

    public SinglePubInfo(Method pubMethod)
    {
      this.pubMethod = pubMethod;
    }

    public SinglePubInfo(Method pubMethod, GeneralName pubLocation)
    {
      this.pubMethod = pubMethod;
      this.pubLocation = pubLocation;
    }

    public SinglePubInfo(InputStream is)
      throws IOException
    {
      input(is);
    }

    public Method getPubMethod()
    {
      return pubMethod;
    }

    public GeneralName getPubLocation()
    {
      return pubLocation;
    }

    public void input(InputStream is)
      throws IOException
    {
      ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
      // Maps the integer to one of the four shared Method instances; any other value, such as 4,
      // is rejected as a format error.
      int methodValue = ASN1Integer.inputValue(sis).intValue();
      switch(methodValue)
      {
        case 0:
          pubMethod = Method.DONT_CARE;
          break;

        case 1:
          pubMethod = Method.X500;
          break;

        case 2:
          pubMethod = Method.WEB;
          break;

        case 3:
          pubMethod = Method.LDAP;
          break;

        default:
          throw new ASN1FormatException(new StringBuffer("Unknown publication method: ").append(methodValue).toString());
      }
      // The location is optional, so it is read only when the sequence still has bytes left.
      if(sis.hasMoreData())
        pubLocation = new GeneralName(sis);
      sis.terminate();
      // Drops the cached encoding so the next toASN1 call rebuilds it from the fields just read.
      update();
    }

    public void output(OutputStream os)
      throws IOException
    {
      toASN1().output(os);
    }

    public int length()
    {
      return toASN1().length();
    }

    private Method pubMethod;
    private GeneralName pubLocation;
    private transient ASN1Object contents = null;

    /**
     * Builds a sequence of the method integer followed by the location when it is present, and
     * reuses that sequence on later calls until update clears it.
     */
    private ASN1Object toASN1()
    {
      if(contents == null)
      {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1Integer(pubMethod.getValue()));
        if(pubLocation != null)
          seq.addElement(pubLocation);
        contents = seq;
      }
      return contents;
    }

    private void update()
    {
      contents = null;
    }
  }


  /**
   * No value is stored and decoded is true because the fields are the content; action stays null
   * until another constructor or decodeValue sets it.
   */
  public PKIPubInfoRegControl()
  {
    super(TYPE, null);
    decoded = true;
  }

  public PKIPubInfoRegControl(Action action)
  {
    this();
    this.action = action;
  }

  /**
   * addPubInfo runs after the action is set, so passing DONT_PUBLISH here throws
   * IllegalArgumentException.
   */
  public PKIPubInfoRegControl(Action action, Method pubMethod, GeneralName pubLocation)
  {
    this(action);
    addPubInfo(pubMethod, pubLocation);
  }

  /**
   * input stores the value through RegistrationControl.input, which then calls decodeValue to fill
   * the fields.
   */
  public PKIPubInfoRegControl(InputStream is)
    throws IOException
  {
    this();
    input(is);
  }

  /**
   * Marks the encoding stale so the next output or length call rebuilds the value with the new
   * entry.
   */
  public void addPubInfo(Method pubMethod, GeneralName pubLocation)
  {
    putPubInfo(pubMethod, pubLocation);
    encoded = false;
  }

  /**
   * Appends to pubInfos in order and also indexes locations by method in locTable; both are
   * created together, so locTable is non-null whenever pubInfos is. A null location still
   * registers its method with an empty list: adding (WEB, null) then (WEB, loc) gives WEB -> [loc]
   * in locTable, while pubInfos holds two entries.
   */
  private void putPubInfo(Method pubMethod, GeneralName pubLocation)
  {
    if(action != Action.PLEASE_PUBLISH)
      throw new IllegalArgumentException("Action must be PLEASE_PUBLISH");
    if(pubInfos == null)
    {
      pubInfos = new Vector();
      locTable = new Hashtable();
    }
    pubInfos.addElement(new SinglePubInfo(pubMethod, pubLocation));
    Vector locations = (Vector)locTable.get(pubMethod);
    if(locations == null)
      locations = new Vector();
    if(pubLocation != null)
      locations.addElement(pubLocation);
    locTable.put(pubMethod, locations);
  }

  public Action getAction()
  {
    decodeValue();
    return action;
  }

  /**
   * Answers from locTable, so a method added only with null locations still counts as present.
   */
  public boolean hasPubMethod(Method pubMethod)
  {
    decodeValue();
    return locTable != null ? locTable.containsKey(pubMethod) : false;
  }

  /**
   * Returns null, not an empty enumeration, when no entry has ever been added.
   */
  public Enumeration pubMethods()
  {
    decodeValue();
    if(locTable != null)
      return locTable.keys();
    else
      return null;
  }

  /**
   * Returns the Vector stored in locTable itself, so changes to it show up in this object; returns
   * null for a method that was never added.
   */
  public Vector getPubLocations(Method pubMethod)
  {
    decodeValue();
    if(hasPubMethod(pubMethod))
      return (Vector)locTable.get(pubMethod);
    else
      return null;
  }

  /**
   * Empties the collections instead of discarding them; since pubInfos and locTable are created
   * together, checking one of them is enough.
   */
  private void clearTables()
  {
    if(pubInfos != null)
    {
      pubInfos.removeAllElements();
      locTable.clear();
    }
  }

  /**
   * Emits a sequence of the action integer followed by the inner sequence of entries, which is
   * left out when there are none. setValue clears decoded, so both flags are set after it to keep
   * the fields as the current form.
   */
  protected void encodeValue()
  {
    if(!encoded)
    {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(new ASN1Integer(action.getValue()));
      if(pubInfos != null && pubInfos.size() > 0)
        seq.addElement(new ASN1Sequence(pubInfos));
      setValue(seq);
      encoded = true;
      decoded = true;
    }
  }

  protected void decodeValue()
  {
    if(!decoded)
    {
      try
      {
        // Old entries are cleared first so that decoding does not add to entries from an earlier
        // value.
        clearTables();
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(Utils.toStream(getValue()));
        int actionValue = ASN1Integer.inputValue(sis).intValue();
        if(actionValue == 0)
        {
          // The action is assigned before entries are parsed because putPubInfo rejects entries
          // unless the action is PLEASE_PUBLISH.
          action = Action.DONT_PUBLISH;
          if(sis.hasMoreData())
            throw new ASN1FormatException("Publication info not allowed for action 'dontPublish'");
        } else
        if(actionValue == 1)
        {
          action = Action.PLEASE_PUBLISH;
          if(sis.hasMoreData())
          {
            ASN1SequenceInputStream pub = new ASN1SequenceInputStream(sis);
            while(pub.hasMoreData())
            {
              SinglePubInfo info = new SinglePubInfo(pub);
              putPubInfo(info.getPubMethod(), info.getPubLocation());
            }

            pub.terminate();
            // An inner sequence that is present but empty is rejected, while an absent one is
            // accepted.
            if(pubInfos == null || pubInfos.size() == 0)
              throw new ASN1FormatException("Invalid empty publication info list");
          }
        } else
        {
          throw new ASN1FormatException(new StringBuffer("Unknown publication action: ").append(actionValue).toString());
        }
        sis.terminate();
      }
      catch(IOException ex)
      {
        // The I/O failure is rethrown unchecked because decodeValue is called from getters that
        // declare no IOException.
        throw new StreamableInputException(ex.toString());
      }
      decoded = true;
    }
  }

  private Action action;
  private Vector pubInfos;
  private Hashtable locTable;
  private static final ASN1ObjectID TYPE;

  static 
  {
    TYPE = CMP.id_regCtrl_pkiPublicationInfo;
  }
}
