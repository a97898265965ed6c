/*
 * Fills in missing icons for a list of descriptors on a background thread and refreshes an adapter
 * as each one arrives. Each entry whose icon is null or the given default is looked up in the
 * shared DrawableCache. On a miss, its icon is loaded from the package manager, turned into a
 * bitmap and cached. After each icon, publishProgress makes onProgressUpdate call
 * notifyDataSetChanged on the UI thread. When the task ends or is cancelled, its references are
 * cleared.
 */
package com.pelletec.model.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import com.pelletec.ui.DrawableCache;
import com.pelletec.utils.GraphUtils;

import java.util.ArrayList;

public class AppIconsLoaderTask extends AsyncTask<Void, Void, Void>
{
  private static final String TAG = "AppIconsLoaderTask";

                      private ArrayList<AppDescriptor> mAppList;
                      private Context                  mContext;
                      private BaseAdapter              mAdapter;
                      private Bitmap                   mDefaultIcon;

  public AppIconsLoaderTask( Context context, ArrayList<AppDescriptor> list, BaseAdapter adapter, Bitmap defaultIcon )
  {
    mAppList     = list;
    mContext     = context;
    mAdapter     = adapter;
    mDefaultIcon = defaultIcon;
  }

  @Override
  protected Void doInBackground( Void... params )
  {
    try
    {
      Bitmap         bitmap;
      DrawableCache  cache = DrawableCache.getInstance();
      PackageManager pm    = mContext.getPackageManager();
      String         key;

      for( AppDescriptor desc : mAppList )
      {
        if( isCancelled() )
        {
          break;
        }
        else
        {
          try
          {
            // Entries that already hold a real icon are skipped.
            if( desc.icon != mDefaultIcon && desc.icon != null ) continue;

            // The key is package/class, e.g. com.example/com.example.Main; the cache is shared, so
            // an icon loaded once is reused by later runs.
            key    = getKey( desc.resolveInfo );
            bitmap = cache.get( key );

            if( bitmap == null )
            {
              // Any drawable type (bitmap, vector, adaptive) becomes a bitmap.
              bitmap = GraphUtils.drawableToBitmap( desc.resolveInfo.loadIcon( pm ) );

              cache.put( key, bitmap );
            }

            desc.icon = bitmap;

            publishProgress();
          }
          catch( Throwable e )
          {
            // A failing entry, e.g. one without a ResolveInfo, is logged and the loop goes on to
            // the next.
            Log.e( TAG, e.toString() );
          }
        }
      }
    }
    catch( Exception e )
    {
      Log.e( TAG, e.toString() + " " + Log.getStackTraceString( e ) );
    }

    return null;
  }

  @Override
  protected void onPostExecute( Void result )
  {
    cleanup();
  }

  @Override
  protected void onCancelled()
  {
    super.onCancelled();

    cleanup();
  }

  /**
   * Drops the context, list and adapter once the task has finished or been cancelled;
   * onProgressUpdate checks the adapter for null.
   */
  private void cleanup()
  {
    mAppList     = null;
    mContext     = null;
    mAdapter     = null;
    mDefaultIcon = null;
  }

  private String getKey( ResolveInfo ri )
  {
    return ri.activityInfo.packageName + "/" + ri.activityInfo.name;
  }

  @Override
  protected void onProgressUpdate( Void... values )
  {
    if( mAdapter != null )
    {
      mAdapter.notifyDataSetChanged();
    }
  }
}
