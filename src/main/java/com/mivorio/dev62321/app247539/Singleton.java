/*
 * Keeps one instance in InstanceHolder, built when that holder class is first loaded; the private
 * constructor prevents any other instance.
 */
package com.mivorio.dev62321.app247539;

public final class Singleton
{
	private Singleton()
	{

	}

	static final class InstanceHolder
	{
		public static final Singleton instance = new Singleton();
	}
}
