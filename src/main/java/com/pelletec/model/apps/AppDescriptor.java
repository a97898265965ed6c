/*
 * Describes one entry of an app list, made either from a resolved activity or from a display name
 * and icon, and orders such entries for sorted lists. Two descriptors are equal only when both
 * carry an activity and their package and class names both match. The comparators return 0 for
 * equal descriptors before they look at their own fields. The name, icon and timestamp are public
 * fields that callers fill in after construction.
 */
package com.pelletec.model.apps;

import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.Comparator;

public class AppDescriptor
{
    public String   id            = null;
    public String   displayName   = null;
    public Bitmap   icon          = null;
    public long     lastModified  = 0;
    public boolean  isFolder      = false;
    public boolean  isRemote      = false;

    public ResolveInfo resolveInfo = null;

    /**
     * Name and icon stay null until assigned; null input is rejected because getComponentName
     * reads the ResolveInfo without a check.
     */
    public AppDescriptor( ResolveInfo resolveInfo )
    {
      if( resolveInfo == null ) throw new IllegalArgumentException( "resolveInfo is null" );
      this.resolveInfo = resolveInfo;
    }

    public AppDescriptor( String displayName, Bitmap icon )
    {
      this.displayName = displayName;
      this.icon        = icon;
    }

    /**
     * Needs a descriptor built from a ResolveInfo; the name-and-icon constructor leaves it null.
     */
    public ComponentName getComponentName()
    {
      return new ComponentName( resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name );
    }

    public String getPackageName()
    {
      return ( resolveInfo == null || resolveInfo.activityInfo == null ) ? null :
             resolveInfo.activityInfo.packageName;
    }

    /**
     * Gives an empty string in place of null, so the alphabetical tie-break can call compareTo on
     * it.
     */
    public String getSafePackageName()
    {
      String s = getPackageName();

      if( s == null ) s = "";

      return s;
    }

    public String getClassName()
    {
      return ( resolveInfo == null || resolveInfo.activityInfo == null ) ? null :
             resolveInfo.activityInfo.name;
    }

    /**
     * A descriptor without activity names, e.g. one made from a name and icon, never compares
     * equal here.
     */
    @Override
    public boolean equals( Object o )
    {
      boolean result = false;

      if( o != null && o instanceof AppDescriptor )
      {
        AppDescriptor other = (AppDescriptor)o;

        String p1 = getPackageName(), p2 = other.getPackageName();

        if( p1 != null && p2 != null && p1.equals( p2 ) )
        {
          String c1 = getClassName(), c2 = other.getClassName();

          result = c1 != null && c2 != null && c1.equals( c2 );
        }
      }

      return result;
    }

    public static class DescendingComparator implements Comparator<AppDescriptor>
    {
      private Comparator<AppDescriptor> mAscendingComparator;

      public DescendingComparator( Comparator<AppDescriptor> ascendingComparator )
      {
        mAscendingComparator = ascendingComparator;
      }

      @Override
      public int compare( AppDescriptor left, AppDescriptor right )
      {
        // Reverses the wrapped order by negating its result, e.g. -1 becomes 1.
        return -mAscendingComparator.compare( left, right );
      }
    }

    public static class LastModifiedComparator implements Comparator<AppDescriptor>
    {
      @Override
      public int compare( AppDescriptor x, AppDescriptor y )
      {
        int result = 0;

        // Equal descriptors give 0; otherwise the older timestamp sorts first, and equal
        // timestamps give 1.
        if( y != x && !y.equals( x ) )
        {
          result = x.lastModified < y.lastModified ? -1 : 1;
        }

        return result;
      }
    }

    public static class AlphabeticalComparator implements Comparator<AppDescriptor>
    {
      @Override
      public int compare( AppDescriptor x, AppDescriptor y )
      {
        int result;

        // A null name sorts first (x's null name gives -1 even when y's is null too); names
        // compare ignoring case, and the package name breaks ties between two entries both named
        // Mail.
        if( y == x || y.equals( x ) )
        {
          result = 0;
        }
        else if( x.displayName == null )
        {
          result = -1;
        }
        else if( y.displayName == null )
        {
          result = 1;
        }
        else
        {
          result = x.displayName.compareToIgnoreCase( y.displayName );

          if( result == 0 ) result = x.getSafePackageName().compareTo( y.getSafePackageName() );
        }

        return result;
      }
    }

    public interface IAppDescriptorContainer
    {
      void addItem( AppDescriptor desc );
    }
}
