package pluto.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Cal {
    /**
     * @return the current time as yyyyMMddHHmmss
     */
    public static String getSerialDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
