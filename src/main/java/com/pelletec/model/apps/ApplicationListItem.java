/*
 * Shows one app row with an icon, a label, a checkbox and a folder button. setInfo binds a
 * descriptor and uses its own icon, then the cached bitmap for the row's id, and otherwise shows
 * the default icon. On a cache miss it enqueues a BitmapLoader on the adapter's execution queue.
 * The loader loads and caches the icon off the UI thread, then posts an InfoSetter to the
 * adapter's handler to set it. Rebinding the row cancels the previous loader, and the item's lock
 * guards mBitmap between these threads.
 */
package com.pelletec.model.apps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelletec.R;
import com.pelletec.utils.GraphUtils;

public class ApplicationListItem extends LinearLayout
                                 implements View.OnClickListener
                                 , Checkable
{
  private static final String TAG = "ApplicationListItem";

                        private ApplicationListAdapter      mParent;
                        private ImageView                   mBitmapView;
                        private CheckBox                    mCheckBox;
                        private TextView                    mLabelTextView;
                        private ImageButton                 mFolderButton;
                        private AppDescriptor               mAppDescriptor = null;
                        private BitmapLoader                mBitmapLoader = null;
                        private Bitmap                      mBitmap = null;

public ApplicationListItem( ApplicationListAdapter parent )
{
  super( parent.getContext() );

  LayoutInflater inflater = LayoutInflater.from( parent.getContext() );

  inflater.inflate( R.layout.application_list_item, this, true );

  mParent     = parent;
  mBitmapView = (ImageView) findViewById( R.id.icon );

  mLabelTextView = (TextView) findViewById( R.id.text );
  mCheckBox      = (CheckBox) findViewById( R.id.checkbox );
  mFolderButton  = (ImageButton) findViewById( R.id.folder_button );

  mFolderButton.setOnClickListener( this );
  // Rows start checked.
  mCheckBox.setChecked( true );
}

public synchronized void setInfo( AppDescriptor desc, Bitmap defaultBitmap )
{
  try
  {
    // A recycled row cancels the loader for its old descriptor, so that icon is not shown for the
    // new one.
    if( mBitmapLoader != null )
    {
      mBitmapLoader.cancel();

      mBitmapLoader = null;
      mBitmap       = null;
    }

    mAppDescriptor = desc;

    if( mAppDescriptor.icon != null )
    {
      setIcon( mAppDescriptor.icon );
    }
    else
    {
      // The cache key comes from getItemId, e.g. com.example and com.example.Main give
      // com.examplecom.example.Main.
      String itemId = getItemId();

      mBitmap = mParent.getBitmapCache().get( itemId );
      setIcon( mBitmap != null ? mBitmap : defaultBitmap );

      // Only a cache miss starts a loader, which runs on the adapter's execution queue instead of
      // the UI thread.
      if( mBitmap == null )
      {
        mBitmapLoader = new BitmapLoader();
        mParent.getExecutionQueue().enqueue( mBitmapLoader );
      }
    }

    // The folder button shows only when a listener is set and the entry is not itself a folder.
    mFolderButton.setVisibility( mParent.getFolderButtonListener() != null && !mAppDescriptor.isFolder ?
        View.VISIBLE : View.GONE );
  }
  catch( Exception e )
  {
    Log.e( TAG, e.toString() + " " + Log.getStackTraceString( e ) );
  }
}

/**
 * An explicit id comes first; otherwise the package and class names are joined with no separator,
 * and null is returned when there is no activity info.
 */
public String getItemId()
{
  return mAppDescriptor.id != null ? mAppDescriptor.id :
    mAppDescriptor.resolveInfo.activityInfo == null ? null :
    mAppDescriptor.resolveInfo.activityInfo.packageName +
    mAppDescriptor.resolveInfo.activityInfo.name;
}

public ComponentName getComponentName()
{
  return new ComponentName( mAppDescriptor.resolveInfo.activityInfo.packageName,
                             mAppDescriptor.resolveInfo.activityInfo.name );
}

public ResolveInfo getInfo()
{
  return mAppDescriptor.resolveInfo;
}

public boolean isRemotePlugin()
{
  return mAppDescriptor.isRemote;
}

public boolean isFolder()
{
  return mAppDescriptor.isFolder;
}

public void setIcon(Bitmap bitmap)
{
  mBitmapView.setImageBitmap( bitmap );
}

public AppDescriptor getAppDescriptor() { return mAppDescriptor; }

public void setLabel( CharSequence label )
{
  mLabelTextView.setText( label );
}

public String getLabel()
{
  return mAppDescriptor.displayName;
}

@Override
public void onClick( View v )
{
  mParent.onFolderButtonClick( this );
}

public Intent getIntent(Intent baseIntent)
{
  Intent intent = new Intent(baseIntent);

  // The package comes from the application info, the class from the activity info.
  String packageName = mAppDescriptor.resolveInfo.activityInfo.applicationInfo.packageName;
  String className = mAppDescriptor.resolveInfo.activityInfo.name;

  if( packageName != null && className != null )
  {
    intent.setClassName(packageName, className);
  }
  else
  {
    // Without both names, the intent asks to create a shortcut named after the entry.
    intent.setAction( "android.intent.action.CREATE_SHORTCUT" );
    intent.putExtra( "android.intent.extra.shortcut.NAME", mAppDescriptor.displayName );
  }

  return intent;
}

/**
 * The Checkable state is the checkbox's own state.
 */
@Override
public boolean isChecked()
{
  return mCheckBox.isChecked();
}

@Override
public void setChecked( boolean checked )
{
  mCheckBox.setChecked( checked );
}

@Override
public void toggle()
{
  mCheckBox.toggle();
}

private class BitmapLoader implements Runnable
{
  private static final String TAG = "ApplicationListItem.BitmapLoader";

  /**
   * Set on the UI thread by setInfo and read on the queue thread and in InfoSetter.
   */
  private boolean mCancelled = false;

  // Taken when the loader is made, so a row rebound meanwhile cannot mix two descriptors.
  private final AppDescriptor mDescriptor = mAppDescriptor;
  private final String        mItemId     = getItemId();

  public BitmapLoader()
  {

  }

  public void cancel()
  {
    mCancelled = true;
  }

  @Override
  public void run()
  {
    if( !mCancelled )
    {
      try
      {
        PackageManager pm     = getContext().getPackageManager();
        Bitmap         bitmap = GraphUtils.drawableToBitmap( mDescriptor.resolveInfo.loadIcon( pm ) );

        // A null bitmap is not cached, and InfoSetter skips it, so the default icon stays.
        if( bitmap != null ) mParent.getBitmapCache().put( mItemId, bitmap );

        // Writes mBitmap under the item's lock, which setInfo also holds while it resets the
        // field.
        synchronized( ApplicationListItem.this )
        {
          mBitmap = bitmap;

          // Sets the icon through the adapter's handler, on the thread that created the adapter,
          // because views are changed there.
          mParent.getHandler().post( new InfoSetter() );
        }
      }
      catch( Throwable e )
      {
        Log.e( TAG, e.toString() + " " + Log.getStackTraceString( e ) );
      }
    }
  }

  private class InfoSetter implements Runnable
  {
    @Override
    public void run()
    {
      synchronized( ApplicationListItem.this )
      {
        // Checks cancellation again, since setInfo may have rebound the row after the post.
        if( !mCancelled && mBitmap != null ) setIcon( mBitmap );
      }
    }
  }
}

}
