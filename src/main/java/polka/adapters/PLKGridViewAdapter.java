/*
 * Adapts a list of arbitrary objects to a GridView, inflating one layout resource per cell and
 * letting a Listener fill each cell in. The adapter keeps its own items list, which getItem and
 * getCount read. add and remove update both that list and the base ArrayAdapter's storage, and the
 * base call also notifies the grid of the change. getView reports freshly inflated cells through
 * onAdapterCreateView and every cell, new or recycled, through onAdapterCreatedView, so per-item
 * binding belongs in the second callback.
 */
package polka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;

public class PLKGridViewAdapter extends ArrayAdapter<Object>
{

    public interface Listener
    {

        public void onAdapterCreateView( 	int position, View view, Object object );
        public void onAdapterCreatedView( 	int position, View view, Object object );

    }

/* Private Properties
-------------------------------------------------- */

    private int                                 resourceId;
    /**
     * Backing list for getItem and getCount. When a constructor receives a list, the adapter holds
     * that same list, so later changes the caller makes to it show through here.
     */
    private ArrayList<Object>                   items;
    private Listener                            listener      = null;


/* Constructor
-------------------------------------------------- */

    public PLKGridViewAdapter( Context context, int resource )
    {

        super( context, resource );

        this.resourceId       = resource;
        this.items            = new ArrayList<Object>();
        this.listener         = null;

    }
    public PLKGridViewAdapter( Context context, int resource, ArrayList<Object> items )
    {

        super( context, resource );

        this.resourceId       = resource;
        this.items            = items;
        this.listener         = null;

    }
    public PLKGridViewAdapter( Context context, int resource, Listener listener )
    {

        super( context, resource );

        this.resourceId       = resource;
        this.items            = new ArrayList<Object>();
        this.listener         = listener;

    }
    public PLKGridViewAdapter( Context context, int resource, ArrayList<Object> items, Listener listener )
    {

        super( context, resource );

        this.resourceId       = resource;
        this.items            = items;
        this.listener         = listener;

    }

    public void setListener( Listener _listener )
    {

        listener = _listener;

    }

    /**
     * Maps an adapter position to the on-screen child by subtracting the first visible position:
     * with cell 10 first on screen, position 12 gives child 2. A position scrolled off screen
     * gives null, because the grid only holds children for visible cells.
     */
    public View getViewByPosition( GridView gridview, int position )
    {

        final int firstPosition = gridview.getFirstVisiblePosition();
        final int wantedChild = position - firstPosition;

        if( wantedChild < 0 || wantedChild >= gridview.getChildCount() )
        {

            return( null );

        }

        return( gridview.getChildAt( wantedChild ) );

    }

    @Override
    public Object getItem( int i )
    {

        return( items.get( i ) );

    }

    @Override
    public int getCount()
    {

        return( items.size() );

    }

    @Override
    public void add( Object object )
    {

        // The object goes into both the adapter's own list and the base class's storage; getCount
        // reads only the own list.
        items.add( object );

        super.add( object );

    }

    @Override
    public void remove( Object object )
    {

        items.remove( object );

        super.remove( object );

    }

    @Override
    public View getView( int pos, View inView, ViewGroup parent )
    {

    	Object object;
        View    view;

        object = getItem( pos );

        view = inView;

        // A null inView means no recycled cell is available, so a new one is inflated without
        // attaching it to the parent, which the grid does itself.
        if( view == null )
        {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            view = inflater.inflate( resourceId, parent, false );

            if( listener != null )
            {

                listener.onAdapterCreateView( pos, view, object );

            }

        }

        // This runs for recycled and new cells alike, after the create callback. Any state left
        // from an earlier item must therefore be overwritten here.
        if( listener != null )
        {

            listener.onAdapterCreatedView( pos, view, object );

        }

        return( view );

    }

}
