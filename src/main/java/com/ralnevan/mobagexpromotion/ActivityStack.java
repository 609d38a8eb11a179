/*
 * Keeps one shared stack of activities with the newest on top; peek and getRoot return null
 * instead of throwing when it is empty, and popIfMe pops only when the given activity is on top.
 */
package com.ralnevan.mobagexpromotion;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack extends Stack<Activity>{
	private static final long serialVersionUID = 2612941112363283507L;
	
	private static ActivityStack sInstance =  null;
	private ActivityStack(){
		
	}
	
	public static ActivityStack getInstance(){
		if(sInstance == null){
			sInstance = new ActivityStack();
        }
        return sInstance;
	}
	
	public void popIfMe(Activity activity) {
        if (size() > 0 && peek().equals(activity)) {
            pop();
        }
    }
	@Override
	public Activity peek() {
		return isEmpty() ? null : super.peek();
	}

	public Activity getRoot() {
		return empty() ? null : get(0);
	}

}
