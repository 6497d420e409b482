package app.smack;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;

/**
 * A delay stamp that fails to parse yields the parse time instead of propagating ParseException.
 */
public class SafeDelayInformationProvider extends DelayInformationProvider {

    // Falls back to the current time when the delay stamp cannot be parsed.
    @Override
    protected Date parseDate(String string) {
        try {
            return super.parseDate(string);
        } catch (ParseException e) {
            return new Date();
        }
    }

}
