/*
 * Static string helpers: an emptiness check where null counts as empty, an email shape check
 * through Android's EMAIL_ADDRESS pattern, and thousands grouping with dots.
 */
package polka.utils;

import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class PLKString
{

    public static boolean isEmpty( String string )
    {

        return( string == null || string.length() == 0 );

    }

    public static boolean isValidEmail( String email )
    {

        // The isEmpty check keeps null from reaching the matcher, so both null and "" give false.
        return( !isEmpty( email ) && Patterns.EMAIL_ADDRESS.matcher( email ).matches() );

    }

    /**
     * Groups thousands with dots, as a cédula is written: 1234567 gives 1.234.567.
     */
    public static String numberFormat( int number )
    {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator( '.' );

        return( new DecimalFormat( "#,###", symbols ).format( number ) );

    }

}
