/*
 * Keeps a static list of activities so they can all be closed at once: addActivity appends
 * non-null instances, removeActivity drops one, and finishAll calls finish on each entry without
 * clearing the list.
 */
package cn.talvizo.psychology.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityCollector {  
    private static List<Activity> activities = new LinkedList<Activity>();  
    public static void addActivity(Activity activity){  
    	if(activity!=null)
    	{
    		activities.add(activity);  
    	}
          
    }  
    public static void finishAll(){  
    	if(activities!=null && activities.size()>0)
    	{
    		for(Activity activity:activities){  
                activity.finish();  
            }  
    	}
    }  
    
    public static void removeActivity(Activity activity)
    {
    	if(activity==null)
    	{
    		return ;
    	}
    	if(activities.contains(activity))
    	{
    		activities.remove(activity);
    	}
    }
}
