package polka.ui.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Message dialogs with one button that closes them, and one shared modal loader.
 */
public class PLKAlert
{

    /* Private Properties
    -------------------------------------------------- */

    private static ProgressDialog loader = null;


    public static void alertViewErrorWithMessage( Context context, String message )
    {

        alertViewWithTitle( context, "Error", message );

    }

    public static void alertViewWithTitle( Context context, String title, String message )
    {

        new AlertDialog.Builder( context )
            .setTitle( title )
            .setMessage( message )
            .setPositiveButton( "Aceptar", null )
            .show();

    }

    /**
     * A loader still shown from an earlier call is replaced, so only one is ever on screen.
     */
    public static void loaderShow( Context context )
    {

        loaderHide();

        loader = ProgressDialog.show( context, null, "Cargando...", true, false );

    }

    public static void loaderHide()
    {

        if( loader != null && loader.isShowing() )
        {

            loader.dismiss();

        }

        loader = null;

    }

}
