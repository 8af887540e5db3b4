package unnamed;

import java.util.Date;

/**
 * A validity date of a certificate.
 */
public class CertTime
{
    private final Date date;

    public CertTime(Date date)
    {
        this.date = date;
    }

    /** The date as text, for display. */
    public String getTime()
    {
        return date.toString();
    }
}
