/*
 * Wraps one private SharedPreferences file for string settings. Every getter and setter opens the
 * file named by the static PLKSharedPreferencesNamespace, so that name must be set before the
 * first call, and changing it later points all calls at another file. Writes go through commit,
 * which returns only after the write to disk finishes.
 */
package polka.database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores string values in the SharedPreferences file named by PLKSharedPreferencesNamespace.
 */
public class PLKSharedPreferences
{

    /* Public Constants
    -------------------------------------------------- */

    public static String PLKSharedPreferencesNamespace = "";


    private static SharedPreferences getPreferences( Context context )
    {

        return( context.getSharedPreferences( PLKSharedPreferencesNamespace, Context.MODE_PRIVATE ) );

    }

    /**
     * The stored string, or null when the key was never set.
     */
    public static String getValue( Context context, String key )
    {

        return( getPreferences( context ).getString( key, null ) );

    }

    public static Map<String, ?> getValue( Context context )
    {

        return( getPreferences( context ).getAll() );

    }

    public static void setValue( Context context, String key, String value )
    {

        getPreferences( context ).edit().putString( key, value ).commit();

    }

    public static void setValue( Context context, HashMap<String, String> values )
    {

        // One editor takes every entry and a single commit writes them together, so all values
        // land at once; an empty map commits no change.
        SharedPreferences.Editor editor = getPreferences( context ).edit();

        for( Map.Entry<String, String> entry : values.entrySet() )
        {

            editor.putString( entry.getKey(), entry.getValue() );

        }

        editor.commit();

    }

    public static void clear( Context context )
    {

        getPreferences( context ).edit().clear().commit();

    }

}
