// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A time as UTCTime (universal tag 23) or GeneralizedTime (tag 24). Input accepts both.
 * The one-argument constructor uses UTCTime for the years 1950 to 2049 and GeneralizedTime
 * otherwise (the rule of RFC 5280 and RFC 5652 signingTime). GeneralizedTime is written
 * in UTC with the milliseconds as a fraction without trailing zeros; UTCTime drops the
 * milliseconds.
 */
public class ASN1Date implements ASN1Object
{
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private Date value;
    private int tag;
    private byte[] body;

    public ASN1Date(Date value)
    {
        this(value, !fitsUTCTime(value));
    }

    /**
     * @param generalizedTime true for GeneralizedTime, false for UTCTime
     */
    public ASN1Date(Date value, boolean generalizedTime)
    {
        this.value = value;
        this.tag = generalizedTime ? 24 : 23;
        this.body = format(value, generalizedTime).getBytes(StandardCharsets.US_ASCII);
    }

    public ASN1Date(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Reads one UTCTime or GeneralizedTime element and returns its time.
     */
    public static Date inputValue(InputStream is) throws IOException
    {
        return new ASN1Date(is).value;
    }

    public Date getValue()
    {
        return value;
    }

    private static boolean fitsUTCTime(Date d)
    {
        Calendar c = new GregorianCalendar(UTC);
        c.setTime(d);
        int y = c.get(Calendar.YEAR);
        return y >= 1950 && y <= 2049;
    }

    private static String two(int n)
    {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static String format(Date d, boolean generalized)
    {
        Calendar c = new GregorianCalendar(UTC);
        c.setTime(d);
        StringBuffer sb = new StringBuffer();
        int y = c.get(Calendar.YEAR);
        if (generalized) {
            sb.append(two(y / 100)).append(two(y % 100));
        } else {
            sb.append(two(y % 100));
        }
        sb.append(two(c.get(Calendar.MONTH) + 1)).append(two(c.get(Calendar.DAY_OF_MONTH)));
        sb.append(two(c.get(Calendar.HOUR_OF_DAY))).append(two(c.get(Calendar.MINUTE)));
        sb.append(two(c.get(Calendar.SECOND)));
        int ms = c.get(Calendar.MILLISECOND);
        if (generalized && ms != 0) {
            String f = String.valueOf(1000 + ms).substring(1);
            while (f.endsWith("0"))
                f = f.substring(0, f.length() - 1);
            sb.append('.').append(f);
        }
        return sb.append('Z').toString();
    }

    private static int digits(String s, int pos, int n) throws ASN1FormatException
    {
        if (pos + n > s.length())
            throw new ASN1FormatException("Time too short: " + s);
        int v = 0;
        for (int i = pos; i < pos + n; i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9')
                throw new ASN1FormatException("Bad time: " + s);
            v = v * 10 + (ch - '0');
        }
        return v;
    }

    private static boolean digitAt(String s, int pos)
    {
        return pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9';
    }

    private static Date parse(String s, boolean generalized) throws ASN1FormatException
    {
        int p = 0;
        int year;
        if (generalized) {
            year = digits(s, 0, 4);
            p = 4;
        } else {
            year = digits(s, 0, 2);
            year += year < 50 ? 2000 : 1900;
            p = 2;
        }
        int month = digits(s, p, 2);
        int day = digits(s, p + 2, 2);
        int hour = digits(s, p + 4, 2);
        p += 6;
        int minute = 0, second = 0, millis = 0;
        if (digitAt(s, p)) {
            minute = digits(s, p, 2);
            p += 2;
            if (digitAt(s, p)) {
                second = digits(s, p, 2);
                p += 2;
            }
        } else if (!generalized) {
            throw new ASN1FormatException("Bad UTCTime: " + s);
        }
        if (generalized && p < s.length() && (s.charAt(p) == '.' || s.charAt(p) == ',')) {
            p++;
            int start = p;
            while (digitAt(s, p))
                p++;
            if (p == start)
                throw new ASN1FormatException("Bad GeneralizedTime: " + s);
            String f = (s.substring(start, p) + "00").substring(0, 3);
            millis = Integer.parseInt(f);
        }
        TimeZone tz;
        if (p < s.length() && s.charAt(p) == 'Z') {
            tz = UTC;
            p++;
        } else if (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) {
            int off = digits(s, p + 1, 2) * 60 + digits(s, p + 3, 2);
            if (s.charAt(p) == '-')
                off = -off;
            tz = new java.util.SimpleTimeZone(off * 60000, "");
            p += 5;
        } else if (generalized && p == s.length()) {
            tz = TimeZone.getDefault();
        } else {
            throw new ASN1FormatException("Bad time zone in " + s);
        }
        if (p != s.length())
            throw new ASN1FormatException("Bad time: " + s);
        Calendar c = new GregorianCalendar(tz);
        c.setLenient(false);
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        try {
            return c.getTime();
        } catch (IllegalArgumentException ex) {
            throw new ASN1FormatException("Bad time: " + s);
        }
    }

    public String toString()
    {
        return new String(body, StandardCharsets.US_ASCII);
    }

    public void input(InputStream is) throws IOException
    {
        ASN1Header h = new ASN1Header(is);
        h.checkTagClass(0);
        if (h.getTag() != 23 && h.getTag() != 24)
            throw new ASN1FormatException("Expected UTCTime or GeneralizedTime but got tag "
                                          + h.getTag());
        tag = h.getTag();
        body = ASN1Header.readStringBody(is, h);
        value = parse(new String(body, StandardCharsets.US_ASCII), tag == 24);
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeTLV(os, 0, false, tag, body);
    }

    public int length()
    {
        return ASN1Header.headerLength(tag, body.length) + body.length;
    }
}
