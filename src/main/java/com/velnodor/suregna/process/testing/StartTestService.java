/*
 * Holds the given Context in a private field and defines no methods.
 */
package com.velnodor.suregna.process.testing;

import android.content.Context;

/**
 * 
 * 起始页逻辑服务类 .
 * 
 */
public class StartTestService {

	private Context context;

	public StartTestService(Context context) {
		this.context = context;

	}

}
