package com.soldelin.androidpayment.controller;

import com.soldelin.androidpayment.Api;

/**
 * Whether the store app is installed, as far as a check has told.
 */
@Api
public enum InstallationStatus {
	@Api UNKNOWN,
	@Api INSTALLED,
	@Api UNINSTALLED
}
