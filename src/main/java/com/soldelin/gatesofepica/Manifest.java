package com.soldelin.gatesofepica;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission name prefixed with this package name, usable from code as a constant.
		 */
		public static final String C2D_MESSAGE="com.soldelin.gatesofepica.permission.C2D_MESSAGE";
	}
}
