/*
 * Thin wrapper over android.util.Log that uses the given name as the tag. Each getLogger call
 * makes a new instance, and write formats its arguments with String.format before logging at debug
 * level.
 */
package com.talnolix.ivrjack.log;

import android.util.Log;

public class Logger
{
	private final String name;

	private Logger( String name )
	{
		this.name = name;
	}

	public static Logger getLogger( String name )
	{
		return new Logger( name );
	}

	public void debug( String message )
	{
		Log.d( name, message );
	}

	public void error( String message )
	{
		Log.e( name, message );
	}

	public void write( String format, Object... args )
	{
		Log.d( name, String.format( format, args ) );
	}
}
