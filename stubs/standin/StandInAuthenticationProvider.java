/*
 * Part of the WebLogic stand-in: an authentication provider that holds user names and lists
 * them as WebLogic's UserReaderMBean does, through named server-side cursors: listUsers opens
 * one, haveCurrent, getCurrentName and advance walk it, close drops it.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;

import weblogic.security.providers.authentication.DefaultAuthenticatorMBean;

public class StandInAuthenticationProvider extends StandInMBean {
    private final List<String> users;
    private final Map<String, Cursor> cursors = new HashMap<String, Cursor>();
    private int opened;

    private static final class Cursor {
        final List<String> names;
        int position;

        Cursor(List<String> names) {
            this.names = names;
        }
    }

    /** A DefaultAuthenticator holding the given users, listed in this order. */
    public StandInAuthenticationProvider(String name, String... users) throws MalformedObjectNameException {
        super(name, DefaultAuthenticatorMBean.class);
        this.users = Arrays.asList(users);
    }

    /**
     * Opens a cursor over the user names that match wildcard ("*" all, a trailing "*" any suffix,
     * case ignored), at most maximumToReturn of them (0: no limit), and returns its name.
     */
    public synchronized String listUsers(String wildcard, int maximumToReturn) {
        List<String> names = new ArrayList<String>();
        for (String user : users) {
            if (maximumToReturn > 0 && names.size() == maximumToReturn) {
                break;
            }
            if (wildcard.endsWith("*") ? user.regionMatches(true, 0, wildcard, 0, wildcard.length() - 1)
                    : user.equalsIgnoreCase(wildcard)) {
                names.add(user);
            }
        }
        String cursor = "Cursor" + (++opened);
        cursors.put(cursor, new Cursor(names));
        return cursor;
    }

    public synchronized boolean haveCurrent(String cursor) {
        Cursor c = cursor(cursor);
        return c.position < c.names.size();
    }

    public synchronized String getCurrentName(String cursor) {
        Cursor c = cursor(cursor);
        return c.position < c.names.size() ? c.names.get(c.position) : null;
    }

    public synchronized void advance(String cursor) {
        cursor(cursor).position++;
    }

    public synchronized void close(String cursor) {
        cursors.remove(cursor);
    }

    private Cursor cursor(String cursor) {
        Cursor c = cursors.get(cursor);
        if (c == null) {
            throw new IllegalArgumentException("No open cursor " + cursor);
        }
        return c;
    }
}
