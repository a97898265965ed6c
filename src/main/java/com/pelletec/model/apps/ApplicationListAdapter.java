/*
 * Backs a filterable list of apps that handle a given intent. setIntent asks the package manager
 * for matching activities or receivers and fills mAllItems with unnamed entries. It then starts
 * ListItemsLoader, which loads each label in the background and hands the entry to addItem on the
 * UI thread. addItem inserts the entry into mVisibleItems at its sorted place. filter() empties
 * the visible list and lets ListFilter refill it with the entries from mAllItems whose names
 * match. mLock guards both lists across the UI thread, the loader and the filter worker. Rows load
 * their own icons on mExecutionQueue, which onResume starts and onPause stops.
 */
package com.pelletec.model.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelletec.R;
import com.pelletec.ui.DrawableCache;
import com.pelletec.utils.collections.FastExecutionQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ApplicationListAdapter extends BaseAdapter
                                    implements Filterable
                                             , AppDescriptor.IAppDescriptorContainer
{
  private static final String TAG = "ApplicationListAdapter";

  /**
   * Chooses whether setIntent resolves activities or broadcast receivers.
   */
  public  enum   IntentType                     { ACTIVITY_INTENT, BROADCAST_INTENT }

  private        Context                        mContext;
  private        PackageManager                 mPackageManager;
  /**
   * Every resolved entry, named or not; the filter searches this list.
   */
  private        ArrayList<AppDescriptor>       mAllItems = new ArrayList<AppDescriptor>();
  /**
   * The entries shown, kept in mComparator order.
   */
  private        ArrayList<AppDescriptor>       mVisibleItems = new ArrayList<AppDescriptor>();
  private        ListItemsLoader                mListLoader = null;
  private        Handler                        mHandler;
  /**
   * Guards both lists, which the UI thread, the label loader and the filter worker all touch.
   */
  private        Object                         mLock = new Object();
  private        ListFilter                     mFilter = new ListFilter();
  private        Bitmap                         mDefaultIcon = null;
  private        HashMap<String, String>        mIntentNameMap = new HashMap<String,String>();
  private        IFolderButtonListener          mFolderButtonListener = null;
  private        boolean                        mSelectionModeEnabled = false;
  private        Intent                         mBaseIntent;
  private        Comparator<AppDescriptor>      mComparator = new AppDescriptor.AlphabeticalComparator();
  private        FastExecutionQueue             mExecutionQueue;
  /**
   * Run on the UI thread when a label loader finishes without being cancelled.
   */
  private        Runnable                       mOnListLoadedRunnable = null;

  public ApplicationListAdapter( Context context )
  {
    mContext        = context;
    mPackageManager = context.getPackageManager();
    mHandler        = new Handler();
    mDefaultIcon    = BitmapFactory.decodeResource( context.getResources(), android.R.drawable.sym_def_app_icon );
    mExecutionQueue = new FastExecutionQueue( 100, "ApplicationListAdapter.ExecutionQueue" );
  }

  public void executeOnListLoaded( Runnable r )
  {
    mOnListLoadedRunnable = r;
  }

  public void setSelectionModeEnabled( boolean value )
  {
    mSelectionModeEnabled = value;
  }

  public void setFolderButtonListener( IFolderButtonListener listener )
  {
    mFolderButtonListener = listener;

    notifyDataSetChanged();
  }

  IFolderButtonListener getFolderButtonListener() { return mFolderButtonListener; }

  public void onResume()
  {
    mExecutionQueue.start();
  }

  public void onPause()
  {
    // Stopping also cancels the label loader; a later setIntent with the same intent then leaves
    // the list as it is and does not start a new loader.
    mExecutionQueue.stop();
    cancelListItemsLoader();
  }

  @Override
  public void addItem( AppDescriptor desc )
  {
    try
    {
      synchronized( mLock )
      {
        // binarySearch returns -(insertion point) - 1 when absent, so -pos - 1 is the insertion
        // index, e.g. pos -3 gives index 2. An entry already present, equal by the comparator, is
        // not added again, nor is one the loader names, which is in the list already while the
        // unnamed entries around it leave the list unsorted for the search.
        int pos = Collections.binarySearch( mAllItems, desc, mComparator );

        if( pos < 0 && !mAllItems.contains( desc ) ) mAllItems.add( -pos - 1, desc );

        // Only entries that already have a name reach the visible list, so this search runs on a
        // sorted list; a hit means the same activity is already shown.
        pos = Collections.binarySearch( mVisibleItems, desc, mComparator );

        if( pos < 0 ) mVisibleItems.add( -pos - 1, desc );
      }
    }
    catch( Exception e )
    {
      Log.e( TAG, e.toString() + " " + Log.getStackTraceString( e ) );
    }

    // Runs outside the lock; loader progress and filter results call addItem on the UI thread.
    notifyDataSetChanged();
  }

  public void setIntent( Intent intent )
  {
    setIntent( intent, IntentType.ACTIVITY_INTENT );
  }

  public void setIntent( Intent intent, IntentType intentType )
  {
    Log.d( TAG, "setIntent" );

    // An intent equal to the current one leaves the list and the loader as they are.
    if( !intent.equals( mBaseIntent ) )
    {
      // Stops the old loader before the list it reads is cleared below.
      cancelListItemsLoader();

      mBaseIntent = intent;

      List<ResolveInfo> list = intentType == IntentType.ACTIVITY_INTENT ?
        mPackageManager.queryIntentActivities( intent, 0 ) :
        mPackageManager.queryBroadcastReceivers( intent, 0 );

      synchronized( mLock )
      {
        notifyDataSetInvalidated();

        // Makes ListFilter drop results still in flight for the old list.
        mFilter.invalidateFilter();

        mVisibleItems.clear();
        mAllItems.clear();

        for( ResolveInfo ri : list )
        {
          // Entries start unnamed; the loader started below names them and moves them into the
          // visible list one at a time.
          mAllItems.add( new AppDescriptor( ri ) );
        }

        Collections.sort( mAllItems, mComparator );

        // The loader gets mAllItems itself, so it reads the same list this adapter keeps.
        mListLoader = new ListItemsLoader( mAllItems );
        mListLoader.execute();
      }
    }
  }

  private void cancelListItemsLoader()
  {
    if( mListLoader != null )
    {
      // cancel(false) lets a running step finish; later progress is dropped by the isCancelled
      // check in onProgressUpdate, and onPostExecute does not run for a cancelled task.
      mListLoader.cancel( false );
      mListLoader = null;
    }
  }

  public Intent getBaseIntent()
  {
    return mBaseIntent;
  }

  @Override
  public int getCount()
  {
    synchronized( mLock )
    {
      return mVisibleItems.size();
    }
  }

  @Override
  public Object getItem( int pos )
  {
    synchronized( mLock )
    {
      return mVisibleItems.get( pos );
    }
  }

  @Override
  public long getItemId( int pos )
  {
    // Position doubles as the id, so an entry's id changes when the list changes.
    return pos;
  }

  @Override
  public View getView( int pos, View convertView, ViewGroup parent )
  {
    // Recycled rows arrive as convertView; only a new row gets its checkbox visibility set, so a
    // change of selection mode shows on rows created afterwards.
    ApplicationListItem item = (ApplicationListItem)convertView;

    try
    {
      if( item == null )
      {
        item = new ApplicationListItem( this );

        item.findViewById( R.id.checkbox ).setVisibility( mSelectionModeEnabled ? View.VISIBLE : View.GONE );
      }

      synchronized( mLock )
      {
        AppDescriptor desc = mVisibleItems.get( pos );

        item.setLabel( desc.displayName );
        // Binds the descriptor; the row loads a missing icon itself and shows the default one
        // meanwhile.
        item.setInfo( desc, mDefaultIcon );
      }
    }
    catch( Exception e )
    {
      Log.e( TAG, e.toString() + " " + Log.getStackTraceString( e ) );
    }

    return item;
  }

  public void onFolderButtonClick( ApplicationListItem item )
  {
    if( mFolderButtonListener != null )
    {
      mFolderButtonListener.onFolderButtonClicked( item );
    }
  }

  public Context getContext() { return mContext; }

  public FastExecutionQueue getExecutionQueue() { return mExecutionQueue; }

  public Handler getHandler() { return mHandler; }

  public HashMap<String, String> getIntentNameMap() { return mIntentNameMap; }

  public DrawableCache getBitmapCache() { return DrawableCache.getInstance(); }

  @Override
  public Filter getFilter()
  {
    return mFilter;
  }

  public void filter( CharSequence text )
  {
    synchronized( mLock )
    {
      // With the loader cancelled, entries not yet named stay out of the results, since ListFilter
      // skips null names.
      cancelListItemsLoader();

      mFilter.invalidateFilter();

      notifyDataSetInvalidated();

      // The visible list stays empty until publishResults adds the matches.
      mVisibleItems.clear();

      // Queues the match on the Filter worker thread; results come back later through
      // publishResults.
      mFilter.filter( text );
    }

    notifyDataSetChanged();
  }

  public interface IFolderButtonListener
  {
    void onFolderButtonClicked( ApplicationListItem item );
  }

  public interface IApplicationListAdapterObserver
  {
    boolean isChecked( ApplicationListItem item );

    void    setChecked( ApplicationListItem item, boolean value );

    boolean allowCheckChange( ApplicationListItem item, boolean value );
  }

  private class ListItemsLoader extends AsyncTask<Void, AppDescriptor, Void>
  {
    private static final String TAG = "ApplicationListAdapter.ListItemsLoader";

    private ArrayList<AppDescriptor>   mItems;

    public ListItemsLoader( ArrayList<AppDescriptor> items )
    {
      mItems = items;
    }

    @Override
    protected Void doInBackground( Void... params )
    {
      try
      {
        AppDescriptor desc;
        PackageManager pm = getContext().getPackageManager();

        // The size is read outside the lock; if setIntent clears the list meanwhile, get throws
        // and the catch below cancels the task.
        for( int i = 0; i < mItems.size(); )
        {
          if( isCancelled() )
          {
            break;
          }
          else
          {
            try
            {
              synchronized( mLock )
              {
                desc = mItems.get( i++ );
              }

              if( desc != null && desc.resolveInfo != null )
              {
                CharSequence label = desc.resolveInfo.loadLabel( pm );

                // An empty name instead of null lets the filter and the comparator treat the entry
                // as named.
                desc.displayName   = label != null  ? label.toString() : "";

                // onProgressUpdate adds each named entry to the visible list on the UI thread.
                publishProgress( desc );
              }
            }
            catch( Throwable e )
            {
              Log.e( TAG, e.toString() + " Task probably cancelled " + Log.getStackTraceString( e ) );

              cancel( false );
            }
          }
        }
      }
      catch( Throwable e )
      {
        Log.e( TAG, e.toString() + " " + Log.getStackTraceString( e ) );
      }

      return null;
    }

    @Override
    protected void onProgressUpdate( AppDescriptor... values )
    {
      if( !isCancelled() ) addItem( values[0] );
    }

    @Override
    protected void onPostExecute( Void result )
    {
      // Runs on the UI thread only after a run that was not cancelled, so this is still the
      // current loader; a new one is only made after this one is cancelled.
      mListLoader = null;

      if( mOnListLoadedRunnable != null ) mOnListLoadedRunnable.run();
    }
  }

  private class ListFilter extends Filter
  {
    private boolean mFilterValid = false;

    @Override
    protected FilterResults performFiltering( CharSequence text )
    {
      ArrayList<AppDescriptor> filterResult = new ArrayList<AppDescriptor>();
      // Matching is a lowercase substring test, e.g. ma matches Gmail; empty text matches every
      // named entry.
      String filterText = text.toString().toLowerCase();

      synchronized( mLock )
      {
        // Marks this run as current; an invalidation after this point makes publishResults drop
        // its results.
        mFilterValid = true;

        for( AppDescriptor desc : mAllItems )
        {
          if( desc.displayName != null && desc.displayName.toLowerCase().contains( filterText ) )
          {
            filterResult.add( desc );
          }
        }
      }

      FilterResults filteredResults = new FilterResults();
      filteredResults.count  = filterResult.size();
      filteredResults.values = filterResult;

      return filteredResults;
    }

    public void invalidateFilter()
    {
      synchronized( mLock )
      {
        mFilterValid = false;
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults( CharSequence constraint, FilterResults results )
    {
      synchronized( mLock )
      {
        // results of a filter run started before the last invalidation are dropped
        if( !mFilterValid ) return;

        ArrayList<AppDescriptor> filteredItems = (ArrayList<AppDescriptor>)results.values;

        // addItem takes mLock again, which Java allows on the same thread, and skips entries
        // already shown.
        for( AppDescriptor desc : filteredItems )
        {
          addItem( desc );
        }
      }

      notifyDataSetChanged();
    }
  };
}
