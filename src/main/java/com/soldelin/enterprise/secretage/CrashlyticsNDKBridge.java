/*
 * Static pass-throughs with no state of their own: crash, log, user and key-value calls go to the
 * shared Crashlytics instance, and custom events go to the shared Answers instance.
 */
package com.soldelin.enterprise.secretage;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

class CrashlyticsNDKBridge
{
	public static void Crash()
	{
		Crashlytics.getInstance().crash();
	}

	public static void ThrowException()
	{
		// The unchecked exception goes straight up to the caller, since nothing here catches it.
		throw new RuntimeException("Runtime exception triggered by crashlytics ThrowException()");
	}

	public static void LogEvent( String eventName )
	{
		CustomEvent event = new CustomEvent( eventName );
		Answers.getInstance().logCustom( event );
	}

	public static void LogEventWithAttribute( String eventName, String attributeKey, String attributeValue )
	{
		CustomEvent event = new CustomEvent( eventName );
		event.putCustomAttribute( attributeKey, attributeValue );
		Answers.getInstance().logCustom( event );
	}

	public static void LogEventWithAttributes( String eventName, String[] attributeKeys, String[] attributeValues )
	{
		// If the arrays differ in length, the whole event is dropped without notice; for example,
		// two keys and one value log nothing.
		if ( attributeKeys.length != attributeValues.length )
			return;
		CustomEvent event = new CustomEvent( eventName );
		// Keys and values are paired by index, so key x gets value x.
		for ( int x = 0; x < attributeKeys.length; ++x )
			event.putCustomAttribute( attributeKeys[x], attributeValues[x] );
		Answers.getInstance().logCustom( event );
	}

	public static void SetUserIdentifier( String id )
	{
		Crashlytics.getInstance().setUserIdentifier( id );
	}

	public static void SetUserName( String name )
	{
		Crashlytics.getInstance().setUserName( name );
	}

	public static void SetUserEmail( String email )
	{
		Crashlytics.getInstance().setUserEmail( email );
	}

	public static void Log( String logText )
	{
		Crashlytics.getInstance().log( logText );
	}

	public static void LogWithTagAndPrio( int priority, String tag, String logText )
	{
		// The priority uses the android.util.Log level constants.
		Crashlytics.getInstance().log( priority, tag, logText );
	}

	public static void SetCustomKey( String key, String value )
	{
		Crashlytics.getInstance().setString( key, value );
	}
}
